/*
 * Shows the modal JavaFX dialogs used when a PDF's structure is checked and repaired. Each public
 * method builds an Alert owned by the given stage and blocks in showAndWait until the user closes
 * it, so it must run on the JavaFX application thread. Long text goes through configurarContenido,
 * which places it in a read-only, wrapping TextArea with an optional footer label below. The
 * repair confirmation uses mostrarConCountdown, which keeps its confirm button disabled for
 * COUNTDOWN_SEGUNDOS seconds and turns the user's choice into a Resultado.
 */
package bo.firmadigital.jacobitus.escritorio.formularios;

import java.util.List;
import java.util.Optional;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Duration;

/** Alertas para validacion de estructura y reparacion de PDF. */
public final class AlertaEstructuraPdf {

    /**
     * Seconds the confirm button stays disabled. The same value is the Timeline's cycle count and
     * the first label suffix.
     */
    private static final int COUNTDOWN_SEGUNDOS = 5;

    private AlertaEstructuraPdf() {
    }

    public static void mostrarBloqueoFirma(Stage owner, String detalleAdvertencias) {
        Alert a = new Alert(Alert.AlertType.WARNING);
        a.initOwner(owner);
        // Application modality blocks input to the application's other windows until the alert
        // closes.
        a.initModality(Modality.APPLICATION_MODAL);
        a.setTitle("Jacobitus");
        a.setHeaderText("No se puede firmar este documento");
        // The content text is cleared because configurarContenido replaces the pane's content with
        // its own nodes.
        a.setContentText(null);
        configurarContenido(a, detalleAdvertencias,
                "• Use Archivo → Reparar PDF y vuelva a intentar.");
        // Replaces the default buttons with a single OK whose result is not read.
        a.getButtonTypes().setAll(ButtonType.OK);
        a.showAndWait();
    }

    public static void mostrarSinProblemas(Stage owner) {
        Alert a = new Alert(Alert.AlertType.INFORMATION);
        a.initOwner(owner);
        a.initModality(Modality.APPLICATION_MODAL);
        a.setTitle("Jacobitus");
        a.setHeaderText(null);
        a.setContentText("El documento está en condiciones de firmarse.");
        a.getButtonTypes().setAll(ButtonType.OK);
        a.showAndWait();
    }

    /** Analizar: advertencias + confirmacion de reparar (OK tras 5 s). */
    public static Resultado mostrarAnalizarReparar(Stage owner, String detalleAdvertencias) {
        StringBuilder pie = new StringBuilder();
        pie.append("• Solo se repararán los documentos listados en «Requieren reparación».\n");
        pie.append("• Se creará una copia nombre.reparado.pdf en la carpeta que elija.\n");
        pie.append("• El archivo original no se modifica.");
        // Only the Reparar button, once enabled, gives true. Cancelar, closing the window or any
        // other outcome maps to CANCELAR.
        boolean reparar = mostrarConCountdown(owner,
                "¿Reparar el documento?",
                detalleAdvertencias,
                pie.toString(),
                "Reparar");
        return reparar ? Resultado.REPARAR : Resultado.CANCELAR;
    }

    public enum Resultado {
        CANCELAR, REPARAR
    }

    public static void mostrarFalloReparacion(Stage owner, String detalleFallos) {
        Alert a = new Alert(Alert.AlertType.WARNING);
        a.initOwner(owner);
        a.initModality(Modality.APPLICATION_MODAL);
        a.setTitle("Jacobitus");
        a.setHeaderText("No se pudo reparar");
        a.setContentText(null);
        configurarContenido(a, detalleFallos,
                "• Obtenga una copia nueva del documento e intente de nuevo.");
        a.getButtonTypes().setAll(ButtonType.OK);
        a.showAndWait();
    }

    public static void mostrarResultadoReparacion(Stage owner,
                                                  List<String> exitos,
                                                  List<String> fallos) {
        StringBuilder detalle = new StringBuilder();
        // Null and empty lists are handled the same way, so either list may be left out.
        if (exitos != null && !exitos.isEmpty()) {
            detalle.append("Reparados correctamente (").append(exitos.size()).append("):\n\n");
            detalle.append(String.join("\n", exitos));
        }
        if (fallos != null && !fallos.isEmpty()) {
            if (detalle.length() > 0) {
                detalle.append("\n\n");
            }
            detalle.append("No se pudo reparar (").append(fallos.size()).append("):\n\n");
            detalle.append(String.join("\n", fallos));
        }
        // For example, 2 successes and 0 failures give INFORMATION with "Reparación completada".
        // No successes and 1 failure give WARNING with "No se pudo reparar", and both non-empty
        // give WARNING with "Reparación completada con advertencias".
        Alert.AlertType tipo = (fallos != null && !fallos.isEmpty())
                ? Alert.AlertType.WARNING : Alert.AlertType.INFORMATION;
        String encabezado = (fallos == null || fallos.isEmpty())
                ? "Reparación completada"
                : (exitos == null || exitos.isEmpty()
                ? "No se pudo reparar" : "Reparación completada con advertencias");
        String pie = (fallos == null || fallos.isEmpty())
                ? "• Ya puede firmar los documentos reparados."
                : "• Los documentos reparados están listos para firmar.\n"
                + "• Obtenga una copia nueva de los que fallaron e intente de nuevo.";

        Alert a = new Alert(tipo);
        a.initOwner(owner);
        a.initModality(Modality.APPLICATION_MODAL);
        a.setTitle("Jacobitus");
        a.setHeaderText(encabezado);
        a.setContentText(null);
        // Trimming drops surrounding whitespace. When both lists are empty the area is shown blank
        // under the success header.
        configurarContenido(a, detalle.toString().trim(), pie);
        a.getButtonTypes().setAll(ButtonType.OK);
        a.showAndWait();
    }

    public static void mostrarReparacionExitosa(Stage owner) {
        Alert a = new Alert(Alert.AlertType.INFORMATION);
        a.initOwner(owner);
        a.initModality(Modality.APPLICATION_MODAL);
        a.setTitle("Jacobitus");
        a.setHeaderText(null);
        a.setContentText("Listo. Ya puede firmar el documento reparado.");
        a.getButtonTypes().setAll(ButtonType.OK);
        a.showAndWait();
    }

    private static void configurarContenido(Alert a, String detalle, String textoPie) {
        TextArea areaDetalle = new TextArea(detalle);
        areaDetalle.setEditable(false);
        areaDetalle.setWrapText(true);
        // Limit -1 keeps trailing empty strings, so "a\nb\n" counts as 3 lines. detalle must not
        // be null because split is called on it.
        int lineas = detalle.split("\n", -1).length;
        // Rows are clamped to 3..16: a single line still gets 3 rows, while 40 lines get 16 and
        // scroll.
        areaDetalle.setPrefRowCount(Math.min(16, Math.max(3, lineas)));
        areaDetalle.setPrefColumnCount(72);
        areaDetalle.setMaxWidth(520);

        Label pie = new Label(textoPie);
        pie.setWrapText(true);
        pie.setMaxWidth(Double.MAX_VALUE);

        // A null or empty footer leaves only the text area, with no empty label or gap below it.
        if (textoPie == null || textoPie.isEmpty()) {
            a.getDialogPane().setContent(areaDetalle);
        } else {
            // Leaves 12 pixels of vertical spacing between the detail area and the footer.
            a.getDialogPane().setContent(new VBox(12, areaDetalle, pie));
        }
    }

    private static boolean mostrarConCountdown(Stage owner,
                                               String headerText,
                                               String detalle,
                                               String textoPie,
                                               String textoBotonPrincipal) {
        Alert a = new Alert(Alert.AlertType.WARNING);
        a.initOwner(owner);
        a.initModality(Modality.APPLICATION_MODAL);
        a.setTitle("Jacobitus");
        a.setHeaderText(headerText);
        a.setContentText(null);
        configurarContenido(a, detalle, textoPie);

        DialogPane pane = a.getDialogPane();
        ButtonType cancelar = new ButtonType("Cancelar", ButtonBar.ButtonData.CANCEL_CLOSE);
        // The label starts with the full count, for example "Reparar (5s)", and the Timeline
        // rewrites it every second.
        ButtonType botonPrincipalTipo = new ButtonType(textoBotonPrincipal + " (" + COUNTDOWN_SEGUNDOS + "s)", ButtonBar.ButtonData.OK_DONE);
        pane.getButtonTypes().setAll(cancelar, botonPrincipalTipo);

        // The lookup finds the button only because its type was installed on the pane just before.
        Button botonPrincipal = (Button) pane.lookupButton(botonPrincipalTipo);
        botonPrincipal.setDisable(true);

        // A one-element array lets the KeyFrame lambda decrement a value captured from this
        // method.
        int[] segundosRestantes = {COUNTDOWN_SEGUNDOS};
        Timeline countdown = new Timeline(
                new KeyFrame(Duration.seconds(1), e -> {
                    // With 5 seconds, the ticks at 1 to 4 s show "(4s)" down to "(1s)". The fifth
                    // tick reaches 0, enables the button and drops the suffix.
                    segundosRestantes[0]--;
                    if (segundosRestantes[0] <= 0) {
                        botonPrincipal.setDisable(false);
                        botonPrincipal.setText(textoBotonPrincipal);
                    } else {
                        botonPrincipal.setText(textoBotonPrincipal + " (" + segundosRestantes[0] + "s)");
                    }
                })
        );
        // Exactly COUNTDOWN_SEGUNDOS ticks, so the timeline ends on the same tick that enables the
        // button.
        countdown.setCycleCount(COUNTDOWN_SEGUNDOS);
        // Starting on shown, not here, makes the delay count from when the dialog is visible.
        a.setOnShown(e -> countdown.play());
        a.setOnHidden(e -> countdown.stop());

        Optional<ButtonType> resultado = a.showAndWait();
        // Stops the timeline once the dialog has returned; stopping one that is already stopped
        // has no effect.
        countdown.stop();
        // Requires both the confirm type and an enabled button, so a confirm result before the
        // countdown ends is still treated as a refusal.
        return resultado.isPresent()
                && resultado.get() == botonPrincipalTipo
                && !botonPrincipal.isDisable();
    }
}
