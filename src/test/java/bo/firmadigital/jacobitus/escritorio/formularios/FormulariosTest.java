/*
 * Checks window and dialog helpers on a live JavaFX toolkit, with each test doing its UI work
 * inside blocks handed to Programa.enFx and asserting on what they return. Dialogs that block
 * until answered are opened with Platform.runLater and complete a CompletableFuture, so the test
 * thread stays free to find the window through Programa.ventana, press buttons and wait. The
 * window-activation test starts an external openbox process, which needs a display where it can
 * run.
 */
package bo.firmadigital.jacobitus.escritorio.formularios;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bo.firmadigital.jacobitus.escritorio.Programa;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CompletableFuture;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class FormulariosTest {

    /**
     * Runs once before any test because every test needs the toolkit started by Programa.iniciar.
     */
    @BeforeAll
    static void iniciar() throws Exception {
        Programa.iniciar();
    }

    @Test
    void iconoYEstilosUnaSolaVez() throws Exception {
        // The profile property is set before the stage is built so that the prerelease theme class
        // is expected on the root; the finally block clears it so later tests see no profile.
        System.setProperty("jacobitus.profile", "beta");
        try {
            Scene escena = Programa.enFx(() -> {
                Stage stage = new Stage();
                stage.setScene(new Scene(new StackPane(), 100, 100));
                IconosVentana.aplicarAplicacion(stage);
                // Showing and hiding twice checks that repeated show events add no second icon,
                // stylesheet or style class, which the counts of exactly 1 below assert.
                stage.show();
                stage.hide();
                stage.show();
                stage.hide();
                assertEquals(1, stage.getIcons().size());
                return stage.getScene();
            });
            assertEquals(1, escena.getStylesheets().size());
            assertTrue(escena.getStylesheets().get(0).endsWith("jacobitus.css"));
            assertEquals(1, escena.getRoot().getStyleClass().stream().filter("prerelease-theme"::equals).count());
        } finally {
            System.clearProperty("jacobitus.profile");
        }
    }

    @Test
    void indicadorSigueLaTeclaBloqMayus() throws Exception {
        Programa.enFx(() -> {
            PasswordField campo = new PasswordField();
            Label indicador = IndicadorTeclado.crearIndicadorBloqMayus(campo);
            assertFalse(indicador.isVisible());
            // A KEY_PRESSED event for CAPS with empty character and text; firing the same event
            // twice checks that the indicator toggles rather than just switching on.
            KeyEvent caps = new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.CAPS, false, false, false, false);
            campo.fireEvent(caps);
            assertTrue(indicador.isVisible());
            campo.fireEvent(caps);
            assertFalse(indicador.isVisible());
            return null;
        });
    }

    @Test
    void repararSeHabilitaTrasLaCuentaAtras() throws Exception {
        CompletableFuture<AlertaEstructuraPdf.Resultado> resultado = new CompletableFuture<>();
        // mostrarAnalizarReparar returns only once the dialog is answered, so it runs on the FX
        // thread through runLater while this thread locates the dialog by its header text.
        Platform.runLater(() -> resultado.complete(AlertaEstructuraPdf.mostrarAnalizarReparar(null, "a.pdf")));
        DialogPane panel = (DialogPane) Programa.ventana(v -> v.getScene().getRoot() instanceof DialogPane
                && "¿Reparar el documento?".equals(((DialogPane) v.getScene().getRoot()).getHeaderText()))
                .getScene().getRoot();
        // The button for the second button type is taken as the repair button, and is looked up on
        // the FX thread.
        Button reparar = (Button) Programa.enFx(() -> panel.lookupButton(panel.getButtonTypes().get(1)));
        assertTrue(reparar.isDisable());
        assertEquals("Reparar (5s)", reparar.getText());
        // Sleeps on the test thread for half a second past the five seconds shown in the label,
        // leaving the FX thread free to run the countdown; a shorter wait would find the button
        // still disabled.
        Thread.sleep(5500);
        assertFalse(reparar.isDisable());
        assertEquals("Reparar", reparar.getText());
        Programa.enFx(() -> {
            reparar.fire();
            return null;
        });
        // get() blocks until the dialog closes; firing the enabled button must produce REPARAR.
        assertEquals(AlertaEstructuraPdf.Resultado.REPARAR, resultado.get());

        CompletableFuture<AlertaEstructuraPdf.Resultado> cancelado = new CompletableFuture<>();
        Platform.runLater(() -> cancelado.complete(AlertaEstructuraPdf.mostrarAnalizarReparar(null, "b.pdf")));
        // A second dialog answered through Programa.pulsar with a null button type is expected to
        // give CANCELAR.
        Programa.pulsar("Jacobitus", null);
        assertEquals(AlertaEstructuraPdf.Resultado.CANCELAR, cancelado.get());
    }

    @Test
    void resultadoMixtoDeReparacion() throws Exception {
        // Two names in the first list and one in the second must produce the warning header rather
        // than a plain success one.
        Platform.runLater(() -> AlertaEstructuraPdf.mostrarResultadoReparacion(null,
                Arrays.asList("a.pdf", "b.pdf"), Collections.singletonList("c.pdf")));
        DialogPane panel = Programa.pulsar("Jacobitus", ButtonType.OK);
        assertEquals("Reparación completada con advertencias", panel.getHeaderText());
    }

    @Test
    void activaLaVentanaPropiaPorTitulo() throws Exception {
        // inheritIO lets the window manager's output show in the test log; the 1.5 s sleep gives
        // it time to start before the stage appears.
        Process openbox = new ProcessBuilder("openbox").inheritIO().start();
        try {
            Thread.sleep(1500);
            Programa.enFx(() -> {
                Stage stage = new Stage();
                stage.setTitle("Prueba activación 7391");
                stage.setScene(new Scene(new StackPane(), 200, 100));
                stage.show();
                return null;
            });
            boolean activada = false;
            // Polls up to 50 times with 100 ms pauses, about five seconds in all, because the
            // window may not be mapped yet when the stage returns from show.
            for (int i = 0; i < 50 && !activada; i++) {
                activada = ActivadorVentanaX11.activarPorTitulo("Prueba activación 7391");
                Thread.sleep(100);
            }
            assertTrue(activada);
            // A title with no matching window must return false rather than activate some other
            // window.
            assertFalse(ActivadorVentanaX11.activarPorTitulo("Ventana inexistente 7391"));
        } finally {
            // The window manager is destroyed even when an assertion fails, so no process outlives
            // the test.
            openbox.destroy();
        }
    }
}
