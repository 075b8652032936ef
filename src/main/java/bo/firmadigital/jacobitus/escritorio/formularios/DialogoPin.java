/*
 * Collects the PIN through a modal JavaFX confirmation dialog and can be called from any thread
 * other than the JavaFX one, such as a request thread. solicitar posts the dialog to the JavaFX
 * thread and blocks on a future until it is answered. mostrar builds the dialog, stating the CI
 * and what will be signed. Once the dialog shows, a daemon thread keeps asking ActivadorVentanaX11
 * to raise it by its title.
 */
package bo.firmadigital.jacobitus.escritorio.formularios;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.layout.VBox;

/**
 * Asks the signer for the PIN in the program's own window, so that it never passes through the
 * browser.
 */
public final class DialogoPin {

    /** Unique to this dialog, so ActivadorVentanaX11 finds it. */
    public static final String TITULO = "Jacobitus - PIN de firma";

    private DialogoPin() {
    }

    /**
     * Shows the dialog on the JavaFX thread and waits for it. Null when the signer cancels.
     */
    public static String solicitar(String ci, String queSeFirma) {
        // Completed on the JavaFX thread with the PIN, with null, or with the exception mostrar
        // threw, which join rethrows wrapped in a CompletionException.
        CompletableFuture<String> pin = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                pin.complete(mostrar(ci, queSeFirma));
            } catch (RuntimeException ex) {
                pin.completeExceptionally(ex);
            }
        });
        // Blocks the caller until the dialog closes. Called on the JavaFX thread itself, it would
        // wait forever, since the queued runnable could never run.
        return pin.join();
    }

    private static String mostrar(String ci, String queSeFirma) {
        PasswordField campo = new PasswordField();
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle(TITULO);
        alert.setHeaderText("Se firmarán " + queSeFirma + " con el certificado del CI " + ci + ".");
        alert.getDialogPane().setContent(new VBox(6, new Label("PIN:"), campo,
                IndicadorTeclado.crearIndicadorBloqMayus(campo)));
        alert.getButtonTypes().setAll(ButtonType.OK, ButtonType.CANCEL);
        // OK stays disabled while the field is empty, so a non-null result is never an empty
        // string.
        alert.getDialogPane().lookupButton(ButtonType.OK).disableProperty()
                .bind(campo.textProperty().isEmpty());
        IconosVentana.aplicarModal(alert);
        alert.setOnShown(event -> {
            campo.requestFocus();
            // The window manager lists the window a moment after it shows.
            Thread activador = new Thread(() -> {
                // Stops at the first success or after 10 tries 200 ms apart, about two seconds.
                // The daemon flag keeps the thread from holding the JVM open.
                for (int i = 0; i < 10 && !ActivadorVentanaX11.activarPorTitulo(TITULO); i++) {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException ex) {
                        return;
                    }
                }
            });
            activador.setDaemon(true);
            activador.start();
        });
        Optional<ButtonType> resultado = alert.showAndWait();
        // Cancel and closing the window both give a result other than OK, hence null.
        return resultado.isPresent() && resultado.get() == ButtonType.OK ? campo.getText() : null;
    }
}
