/*
 * Test helper that starts the program in-process once, then drives it from the test thread.
 * Everything that touches JavaFX goes through enFx, which runs a task on the JavaFX thread and
 * waits for its result. ventana polls the open windows until one matches; pulsar and responderPin
 * build on it to press dialog buttons, while enviar talks to the REST server over HTTP.
 */
package bo.firmadigital.jacobitus.escritorio;

import bo.firmadigital.jacobitus.escritorio.formularios.DialogoPin;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.PasswordField;
import javafx.stage.Stage;
import javafx.stage.Window;

/** Starts the program once for all tests, as its launcher does, and drives its windows. */
public final class Programa {

    /**
     * Read and set only inside the synchronized iniciar, so concurrent callers start the program
     * once.
     */
    private static boolean iniciado;

    private Programa() {
    }

    public static synchronized void iniciar() throws Exception {
        if (!iniciado) {
            // No arguments, as in a normal launch, so the main window opens. main returns once
            // JavaFX is up, and the wait below makes callers see the window before they continue.
            JacobitusEscritorio.main(new String[0]);
            iniciado = true;
            ventana(v -> "Jacobitus".equals(v.getTitle()));
        }
    }

    /**
     * Must not be called on the JavaFX thread, or it waits the full 30 seconds and fails with a
     * TimeoutException. Anything the task throws, errors included, comes back wrapped in an
     * ExecutionException.
     */
    public static <T> T enFx(Callable<T> accion) throws Exception {
        CompletableFuture<T> resultado = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                resultado.complete(accion.call());
            } catch (Throwable ex) {
                resultado.completeExceptionally(ex);
            }
        });
        return resultado.get(30, TimeUnit.SECONDS);
    }

    /** Waits for a showing window that matches. */
    public static Stage ventana(Predicate<Stage> condicion) throws Exception {
        // 150 polls 100 ms apart give a window about 15 seconds to appear before the
        // AssertionError.
        for (int i = 0; i < 150; i++) {
            Optional<Window> ventana = enFx(() -> Window.getWindows().stream().filter(v -> v.isShowing()
                    && v instanceof Stage && condicion.test((Stage) v)).findFirst());
            if (ventana.isPresent()) {
                return (Stage) ventana.get();
            }
            Thread.sleep(100);
        }
        throw new AssertionError("No se mostró la ventana esperada");
    }

    /** Waits for a dialog with this title and presses the button; null for the first button. */
    public static DialogPane pulsar(String titulo, ButtonType boton) throws Exception {
        DialogPane panel = (DialogPane) ventana(v -> titulo.equals(v.getTitle())
                && v.getScene().getRoot() instanceof DialogPane).getScene().getRoot();
        // A null button presses whichever type comes first in the dialog's list, such as OK in a
        // dialog set to OK and Cancel.
        enFx(() -> {
            ((Button) panel.lookupButton(boton != null ? boton : panel.getButtonTypes().get(0))).fire();
            return null;
        });
        return panel;
    }

    /** Types the PIN in the PIN dialog and presses OK; null presses Cancel. */
    public static void responderPin(String pin) throws Exception {
        DialogPane panel = (DialogPane) ventana(v -> DialogoPin.TITULO.equals(v.getTitle())).getScene().getRoot();
        enFx(() -> {
            // The field is found by its CSS class. Setting its text enables OK, which stays
            // disabled while the field is empty.
            if (pin != null) {
                ((PasswordField) panel.lookup(".password-field")).setText(pin);
            }
            ((Button) panel.lookupButton(pin != null ? ButtonType.OK : ButtonType.CANCEL)).fire();
            return null;
        });
    }

    public static HttpResponse<String> enviar(String metodo, String ruta, String json, String... cabeceras)
            throws Exception {
        HttpRequest.Builder pedido = HttpRequest.newBuilder(URI.create("http://127.0.0.1:4637" + ruta))
                .method(metodo, json == null ? HttpRequest.BodyPublishers.noBody()
                        : HttpRequest.BodyPublishers.ofString(json));
        // Headers come as name and value pairs. headers() throws on zero or an odd number of
        // strings, so the check keeps a request without headers valid.
        if (cabeceras.length > 0) {
            pedido.headers(cabeceras);
        }
        // A new client per call; send blocks until the whole body has been read as a string.
        return HttpClient.newHttpClient().send(pedido.build(), HttpResponse.BodyHandlers.ofString());
    }
}
