/*
 * Calls FirmadorRest directly, without HTTP, and reads the JSON it returns in the entity. The
 * tests cover how malformed request fields are reported, how the DTOs accept a single file object
 * and numeric ids, and how respuestaServicio maps service results to status codes. The error
 * helper asserts status 500 and pulls out the error text, so every error check also checks the
 * status.
 */
package bo.firmadigital.jacobitus.escritorio.jetty.localhost4637;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bo.firmadigital.jacobitus.escritorio.jetty.localhost4637.dtos.FirmaHashCancelacionRespuestaDto;
import bo.firmadigital.jacobitus.escritorio.jetty.localhost4637.dtos.FirmaHashModoSeguroDto;
import bo.firmadigital.jacobitus.escritorio.jetty.localhost4637.dtos.FirmaHashModoSeguroRespuestaDto;
import bo.firmadigital.jacobitus.escritorio.jetty.localhost4637.dtos.FirmaModoSeguroRespuestaDto;

import java.util.ArrayList;

import javax.ws.rs.core.Response;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.jupiter.api.Test;

class FirmadorRestTest {

    private final FirmadorRest rest = new FirmadorRest();
    /**
     * Jackson mapper used both to parse response entities and to bind DTOs directly.
     */
    private final ObjectMapper om = new ObjectMapper();

    private String error(Response respuesta) throws Exception {
        assertEquals(500, respuesta.getStatus());
        // The entity is expected to be a JSON string with a top-level "error" text field.
        return om.readTree((String) respuesta.getEntity()).get("error").getTextValue();
    }

    @Test
    void camposConFormatoIncorrectoSeNombran() throws Exception {
        // A number where a text PIN is expected must name the field 'pin'.
        assertEquals("El campo 'pin' tiene un valor con formato incorrecto.",
                error(rest.signHash("{\"pin\": 1234, \"archivo\": []}")));
        assertEquals("El campo 'archivo' tiene un valor con formato incorrecto.",
                error(rest.signHash("{\"archivo\": \"hash\"}")));
        // Nested fields are named by their path, here index 0 of archivo and then base64.
        assertEquals("El campo 'archivo.[0].base64' tiene un valor con formato incorrecto.",
                error(rest.signHash("{\"archivo\": [{\"id\": \"1\", \"base64\": 5}]}")));
        // An unknown property must be mentioned by name in the error.
        assertTrue(error(rest.sign("{\"ci\": \"1\", \"otro\": true}")).contains("otro"));
    }

    @Test
    void archivoUnicoEIdNumerico() throws Exception {
        FirmaHashModoSeguroDto dto = om.readValue(
                "{\"pin\": null, \"archivo\": {\"id\": 7, \"base64\": \"AA==\"}}", FirmaHashModoSeguroDto.class);
        assertNull(dto.getPin());
        assertEquals(1, dto.getArchivo().size());
        // The numeric id 7 must come out as the string "7".
        assertEquals("7", dto.getArchivo().get(0).getId());
    }

    @Test
    void respuestaDelServicio() throws Exception {
        // A null service result is answered with 500.
        assertEquals(500, rest.respuestaServicio(om, null, FirmaModoSeguroRespuestaDto.class).getStatus());
        // A result whose second constructor argument is "falló" must have that text reported as
        // the error.
        assertEquals("falló", error(rest.respuestaServicio(om,
                new FirmaModoSeguroRespuestaDto("m", "falló", new ArrayList<>()), FirmaModoSeguroRespuestaDto.class)));
        // A cancellation DTO is answered with 200 even when FirmaHashModoSeguroRespuestaDto.class
        // is the expected type.
        assertEquals(200, rest.respuestaServicio(om, new FirmaHashCancelacionRespuestaDto("cancelado", null,
                new ArrayList<>()), FirmaHashModoSeguroRespuestaDto.class).getStatus());
    }
}
