/*
 * Starts the real program through Programa and checks, over HTTP on port 4637, that the main
 * window, the JSON error path and the CORS preflight all work together.
 */
package bo.firmadigital.jacobitus.escritorio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.net.http.HttpResponse;

import javafx.scene.control.CheckBox;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.jupiter.api.Test;

class JacobitusEscritorioTest {

    @Test
    void arrancaServidorYVentanaPrincipal() throws Exception {
        // The server and JavaFX can start only once per JVM, and port 4637 must be free.
        Programa.iniciar();
        CheckBox autoInicio = (CheckBox) Programa.ventana(v -> "Jacobitus".equals(v.getTitle()))
                .getScene().lookup(".check-box");
        assertEquals("Iniciar automáticamente al iniciar sesión", autoInicio.getText());

        // A truncated JSON body must still yield a 500 whose body has both message and error, the
        // shape of ErrorRespuestaDto.
        HttpResponse<String> respuesta = Programa.enviar("POST", "/sign", "{",
                "Content-Type", "application/json");
        assertEquals(500, respuesta.statusCode());
        JsonNode cuerpo = new ObjectMapper().readTree(respuesta.body());
        assertNotNull(cuerpo.get("message").getTextValue());
        assertNotNull(cuerpo.get("error").getTextValue());

        // A browser-style preflight: with any origin allowed, the filter answers 200 and echoes
        // this origin rather than "*".
        HttpResponse<String> previa = Programa.enviar("OPTIONS", "/sign", null,
                "Origin", "http://pagina.test", "Access-Control-Request-Method", "POST",
                "Access-Control-Request-Headers", "Content-Type");
        assertEquals(200, previa.statusCode());
        assertEquals("http://pagina.test", previa.headers().firstValue("Access-Control-Allow-Origin").get());
    }
}
