/*
 * Starts the program in two stages. First an embedded Jetty server sends every path through a
 * Jersey container that holds FirmadorRest, behind a CORS filter that lets browser pages POST to
 * it. Then the JavaFX runtime starts. The server runs on its own threads, so it serves requests
 * even while no window is open, and JavaFX stays alive so request threads can later open dialogs
 * on it. The main window is built only without the background argument; its checkbox shows and
 * toggles automatic start at login, and closing it exits the whole process.
 */
package bo.firmadigital.jacobitus.escritorio;

import bo.firmadigital.jacobitus.comun.JacobitusException;
import bo.firmadigital.jacobitus.escritorio.formularios.IconosVentana;
import bo.firmadigital.jacobitus.escritorio.jetty.localhost4637.FirmadorRest;
import bo.firmadigital.jacobitus.escritorio.utilidades.AutoInicioHelper;

import com.sun.jersey.api.core.DefaultResourceConfig;
import com.sun.jersey.api.core.ResourceConfig;
import com.sun.jersey.spi.container.servlet.ServletContainer;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.EnumSet;

import javax.servlet.DispatcherType;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.CheckBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.servlets.CrossOriginFilter;

/**
 * Starts the program: the REST server for web pages on 127.0.0.1:4637, then JavaFX and the main
 * window, which is left out with --segundo-plano.
 */
public final class JacobitusEscritorio {

    private JacobitusEscritorio() {
    }

    public static void main(String[] args) throws Exception {
        ServletContextHandler contexto = new ServletContextHandler();
        // Registered by class: Jersey 1's package scanning cannot read Java 17 classes.
        DefaultResourceConfig recursos = new DefaultResourceConfig(FirmadorRest.class);
        // WADL needs a JAXB implementation, which the program does not carry.
        recursos.getFeatures().put(ResourceConfig.FEATURE_DISABLE_WADL, true);
        // Every path goes to the Jersey container, so the paths declared by FirmadorRest decide
        // which requests exist.
        contexto.addServlet(new ServletHolder(new ServletContainer(recursos)), "/*");
        // The filter applies to REQUEST dispatches only, and both the preflight and the POST
        // arrive that way. With "*" allowed, the filter echoes the page's own Origin back, as the
        // test checks.
        FilterHolder cors = contexto.addFilter(CrossOriginFilter.class, "/*",
                EnumSet.of(DispatcherType.REQUEST));
        cors.setInitParameter(CrossOriginFilter.ALLOWED_ORIGINS_PARAM, "*");
        // A page sending an application/json body triggers a preflight that these lists must
        // cover: only POST and the Content-Type header are let through.
        cors.setInitParameter(CrossOriginFilter.ALLOWED_METHODS_PARAM, "POST");
        cors.setInitParameter(CrossOriginFilter.ALLOWED_HEADERS_PARAM, "Content-Type");
        // The filter answers the preflight itself.
        cors.setInitParameter(CrossOriginFilter.CHAIN_PREFLIGHT_PARAM, "false");
        // Bound to the loopback address, so only processes on this machine can connect. If port
        // 4637 is already taken, start() throws and main ends before JavaFX starts.
        Server servidor = new Server(new InetSocketAddress("127.0.0.1", 4637));
        servidor.setHandler(contexto);
        servidor.start();

        // JavaFX stays up with no window open, for the PIN dialog of later requests.
        Platform.setImplicitExit(false);
        // The flag is matched as a whole argument, in any position.
        boolean segundoPlano = Arrays.asList(args).contains(AutoInicioHelper.ARGUMENTO_SEGUNDO_PLANO);
        // Platform.startup may run only once per JVM, which is why the test helper guards its call
        // to main. The runnable runs on the JavaFX thread.
        Platform.startup(() -> {
            if (!segundoPlano) {
                mostrarVentanaPrincipal();
            }
        });
    }

    /**
     * Must run on the JavaFX thread, as it does from the startup runnable.
     */
    private static void mostrarVentanaPrincipal() {
        CheckBox autoInicio = new CheckBox("Iniciar automáticamente al iniciar sesión");
        autoInicio.setSelected(AutoInicioHelper.estaActivado());
        // Greyed out where the helper reports no support, so the user cannot toggle it there.
        autoInicio.setDisable(!AutoInicioHelper.estaSoportado());
        autoInicio.setOnAction(event -> {
            try {
                if (autoInicio.isSelected()) {
                    AutoInicioHelper.activar();
                } else {
                    AutoInicioHelper.desactivar();
                }
            } catch (JacobitusException ex) {
                // The helper's message is shown as written, and the dialog blocks until it is
                // dismissed, before the box is resynced below.
                Alert alert = new Alert(Alert.AlertType.ERROR, ex.getMessage());
                alert.setTitle("Jacobitus");
                IconosVentana.aplicarModal(alert);
                alert.showAndWait();
            }
            // Re-read after either outcome, so a failed activar or desactivar leaves the box
            // showing the real state rather than the click.
            autoInicio.setSelected(AutoInicioHelper.estaActivado());
        });
        VBox contenido = new VBox(autoInicio);
        contenido.setPadding(new Insets(20));

        Stage stage = new Stage();
        stage.setTitle("Jacobitus");
        IconosVentana.aplicarAplicacion(stage);
        stage.setScene(new Scene(contenido, 420, 100));
        // Closing the main window ends the program, server included.
        stage.setOnHidden(event -> System.exit(0));
        stage.show();
    }
}
