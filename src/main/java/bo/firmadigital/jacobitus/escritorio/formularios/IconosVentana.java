/*
 * Puts the application icon and the shared stylesheet on JavaFX windows. Both stage entry points
 * lead to aplicar, which loads the icon once through cargar, sets it at once, and registers a
 * WINDOW_SHOWING handler that sets it again and calls aplicarEstilos each time the stage is about
 * to show. Alerts are handled by wrapping their onShowing handler and reaching the dialog's stage
 * through its pane's scene. aplicarEstilos adds the stylesheet and style class only when missing,
 * so repeated calls leave a single copy.
 */
package bo.firmadigital.jacobitus.escritorio.formularios;

import java.io.IOException;
import java.io.InputStream;

import javafx.event.EventHandler;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.DialogEvent;
import javafx.scene.image.Image;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

public final class IconosVentana {

    private static final String ICONO_APLICACION = "icon.png";

    private IconosVentana() {
    }

    public static void aplicarAplicacion(Stage stage) {
        aplicar(stage, ICONO_APLICACION);
    }

    /**
     * Configuration windows get the same icon as the main application window.
     */
    public static void aplicarConfiguracion(Stage stage) {
        aplicarAplicacion(stage);
    }

    public static void aplicarModal(Alert alert) {
        // setOnShowing replaces the handler, so the existing one is captured and run first to keep
        // it working.
        EventHandler<DialogEvent> onShowing = alert.getOnShowing();
        alert.setOnShowing(event -> {
            if (onShowing != null) {
                onShowing.handle(event);
            }
            Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
            aplicarAplicacion(stage);
            aplicarEstilos(stage.getScene());
        });
    }

    private static void aplicar(Stage stage, String recurso) {
        Image icono = cargar(recurso);
        if (icono != null) {
            // Setting it now covers a stage that is already showing; the handler repeats it on
            // later shows.
            stage.getIcons().setAll(icono);
            stage.addEventHandler(WindowEvent.WINDOW_SHOWING, event -> {
                stage.getIcons().setAll(icono);
                aplicarEstilos(stage.getScene());
            });
        } else {
            // Without an icon, styles are still applied on each show.
            stage.addEventHandler(WindowEvent.WINDOW_SHOWING,
                    event -> aplicarEstilos(stage.getScene()));
        }
    }

    private static void aplicarEstilos(Scene scene) {
        if (scene == null) {
            return;
        }
        String hojaEstilos = IconosVentana.class.getClassLoader()
                .getResource("jacobitus.css").toExternalForm();
        if (!scene.getStylesheets().contains(hojaEstilos)) {
            scene.getStylesheets().add(hojaEstilos);
        }
        // A jacobitus.profile value such as " x " adds prerelease-theme to the root, while a
        // missing or whitespace-only value does not.
        if (!System.getProperty("jacobitus.profile", "").trim().isEmpty()
                && !scene.getRoot().getStyleClass().contains("prerelease-theme")) {
            scene.getRoot().getStyleClass().add("prerelease-theme");
        }
    }

    /**
     * Null when the resource is absent or cannot be read; the stream is closed once read.
     */
    private static Image cargar(String recurso) {
        // The class loader resolves the name from the classpath root, so "icon.png" must sit
        // there.
        try (InputStream stream = IconosVentana.class.getClassLoader().getResourceAsStream(recurso)) {
            if (stream == null) {
                return null;
            }
            return new Image(stream);
        } catch (IOException e) {
            return null;
        }
    }
}
