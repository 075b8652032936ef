/*
 * Builds a label warning that Caps Lock is on while typing into the given password fields. A
 * single flag, seeded from the system through AWT's Toolkit, is flipped on each Caps key press in
 * any field and re-read from the system whenever a field gains focus. Each change only toggles the
 * label's visibility.
 */
package bo.firmadigital.jacobitus.escritorio.formularios;

import java.awt.Toolkit;

import javafx.application.Platform;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

public final class IndicadorTeclado {

    private IndicadorTeclado() {
    }

    public static Label crearIndicadorBloqMayus(PasswordField... campos) {
        Label indicador = new Label("Bloq Mayús activado");
        indicador.setStyle("-fx-font-size: 11px; -fx-text-fill: #9a3412;");
        indicador.setMinHeight(16);
        indicador.setVisible(false);
        // A managed but invisible label still takes its layout space, so showing it does not shift
        // neighbouring controls.
        indicador.setManaged(true);

        // Estado compartido entre todos los campos y sus manejadores
        boolean[] activado = { leerEstadoBloqMayus() };

        // With no fields passed, the label shows the state at creation and never changes
        // afterwards.
        for (PasswordField campo : campos) {
            campo.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
                if (event.getCode() == KeyCode.CAPS) {
                    // The cached flag is flipped rather than queried: off becomes on at the first
                    // press and off again at the second.
                    activado[0] = !activado[0];
                    actualizar(indicador, activado[0]);
                }
            });
            campo.focusedProperty().addListener((observable, anterior, enfocado) -> {
                if (enfocado) {
                    // The system is read on a later FX pulse, and the label is touched only if
                    // that reading disagrees with the flag.
                    Platform.runLater(() -> {
                        boolean estadoSistema = leerEstadoBloqMayus();
                        if (estadoSistema != activado[0]) {
                            activado[0] = estadoSistema;
                            actualizar(indicador, activado[0]);
                        }
                    });
                }
            });
        }

        actualizar(indicador, activado[0]);
        return indicador;
    }

    private static boolean leerEstadoBloqMayus() {
        try {
            return Toolkit.getDefaultToolkit()
                    .getLockingKeyState(java.awt.event.KeyEvent.VK_CAPS_LOCK);
        } catch (UnsupportedOperationException ex) {
            return false;
        }
    }

    private static void actualizar(Label indicador, boolean activado) {
        indicador.setVisible(activado);
    }
}
