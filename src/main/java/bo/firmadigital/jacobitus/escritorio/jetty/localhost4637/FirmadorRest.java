/*
 * Serves two JSON POST endpoints, /sign and /sign-hash. Each one parses the body into a request
 * DTO with its own Jackson 1 ObjectMapper, hands it to a fresh FirmadorServicio, and passes the
 * returned IRespuestaDto through respuestaServicio. That method answers 200 only for the expected
 * success type when it carries no error text; every other outcome becomes a 500 built by
 * respuestaError. No state is shared between requests.
 */
package bo.firmadigital.jacobitus.escritorio.jetty.localhost4637;

import bo.firmadigital.jacobitus.escritorio.jetty.localhost4637.dtos.ErrorRespuestaDto;
import bo.firmadigital.jacobitus.escritorio.jetty.localhost4637.dtos.FirmaHashCancelacionRespuestaDto;
import bo.firmadigital.jacobitus.escritorio.jetty.localhost4637.dtos.FirmaHashModoSeguroDto;
import bo.firmadigital.jacobitus.escritorio.jetty.localhost4637.dtos.FirmaHashModoSeguroRespuestaDto;
import bo.firmadigital.jacobitus.escritorio.jetty.localhost4637.dtos.FirmaModoSeguroDto;
import bo.firmadigital.jacobitus.escritorio.jetty.localhost4637.dtos.FirmaModoSeguroRespuestaDto;
import bo.firmadigital.jacobitus.escritorio.jetty.localhost4637.dtos.comun.IRespuestaDto;
import bo.firmadigital.jacobitus.escritorio.jetty.localhost4637.servicios.FirmadorServicio;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;

@Path("/")
public class FirmadorRest {

    /**
     * Fallback text that respuestaError puts into message or error whenever either one is null.
     */
    private static final String ERROR_GENERICO = "No se pudo completar la solicitud de firma.";
    /**
     * Error body built by concatenation so it can still be sent when Jackson fails to serialize
     * the error DTO; the generic text holds no quotes or backslashes, so the result stays valid
     * JSON.
     */
    private static final String ERROR_RESPUESTA_FALLIDA_JSON = "{\"message\":\""
            + ERROR_GENERICO + "\",\"error\":\"" + ERROR_GENERICO + "\"}";

    @POST
    @Path("/sign")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response sign(String body) {

        FirmadorServicio servicio = new FirmadorServicio();

        ObjectMapper om = new ObjectMapper();

        try {
            // The default mapper fails on unknown properties, unlike the one in signHash, so an
            // extra field in the body ends up in the catch below.
            FirmaModoSeguroDto objetoDto = om.readValue(body, FirmaModoSeguroDto.class);
            IRespuestaDto respuesta = servicio.firmarModoSeguro(objetoDto);
            return respuestaServicio(om, respuesta, FirmaModoSeguroRespuestaDto.class);
        } catch (Exception e) {
            // Failures from reading, signing or serializing all land here; the exception message
            // becomes the error field, or the generic text if it has none.
            return errorInterno(om, "No se pudo firmar el documento", obtenerDetalleError(e));
        }

    }

    /**
     * Null or an unexpected type gives a generic 500; an ErrorRespuestaDto, or a success type with
     * non-null error text, gives a 500 carrying that text; anything else is sent as 200.
     * Serialization exceptions propagate to the endpoint's catch.
     */
    Response respuestaServicio(ObjectMapper om, IRespuestaDto respuesta,
            Class<?> tipoRespuestaExitosa) throws Exception {
        if (respuesta == null) {
            return errorInterno(om, null, null);
        }

        // On the sign-hash path a FirmaHashCancelacionRespuestaDto is accepted as well, so a
        // cancellation can reach the 200 branch when its error is null.
        boolean respuestaEsperada = tipoRespuestaExitosa.isInstance(respuesta)
                || (tipoRespuestaExitosa == FirmaHashModoSeguroRespuestaDto.class
                && respuesta instanceof FirmaHashCancelacionRespuestaDto);

        if (!(respuesta instanceof ErrorRespuestaDto) && !respuestaEsperada) {
            return errorInterno(om, null, null);
        }

        if (respuesta instanceof ErrorRespuestaDto) {
            ErrorRespuestaDto errorDto = (ErrorRespuestaDto) respuesta;
            // With no error text only the message is kept, and respuestaError fills error with
            // ERROR_GENERICO.
            if (errorDto.getError() == null) {
                return errorInterno(om, errorDto.getMessage(), null);
            }
            return respuestaError(om, errorDto);
        }

        // A non-null error still turns a success type into a 500 that carries only message and
        // error, so files is not sent. Example: a cancellation with message null and error "e"
        // gives message ERROR_GENERICO and error "e".
        String error = obtenerError(respuesta);
        if (error != null) {
            ErrorRespuestaDto errorDto = new ErrorRespuestaDto();
            errorDto.setMessage(obtenerMensaje(respuesta));
            errorDto.setError(error);
            return respuestaError(om, errorDto);
        }

        String json = om.writeValueAsString(respuesta);
        return Response.ok(json).type(MediaType.APPLICATION_JSON).build();
    }

    private String obtenerError(IRespuestaDto respuesta) {
        if (respuesta instanceof ErrorRespuestaDto) {
            return ((ErrorRespuestaDto) respuesta).getError();
        }
        if (respuesta instanceof FirmaModoSeguroRespuestaDto) {
            return ((FirmaModoSeguroRespuestaDto) respuesta).getError();
        }
        if (respuesta instanceof FirmaHashCancelacionRespuestaDto) {
            return ((FirmaHashCancelacionRespuestaDto) respuesta).getError();
        }
        return null;
    }

    private String obtenerMensaje(IRespuestaDto respuesta) {
        if (respuesta instanceof FirmaModoSeguroRespuestaDto) {
            return ((FirmaModoSeguroRespuestaDto) respuesta).getMessage();
        }
        if (respuesta instanceof FirmaHashCancelacionRespuestaDto) {
            return ((FirmaHashCancelacionRespuestaDto) respuesta).getMessage();
        }
        return null;
    }

    private Response errorInterno(ObjectMapper om, String message, String error) {
        ErrorRespuestaDto errorDto = new ErrorRespuestaDto();
        errorDto.setMessage(message);
        errorDto.setError(error);
        return respuestaError(om, errorDto);
    }

    /**
     * Always answers 500 with JSON. It first fills a null message or error with ERROR_GENERICO,
     * which changes the DTO passed in.
     */
    private Response respuestaError(ObjectMapper om, ErrorRespuestaDto errorDto) {
        if (errorDto.getMessage() == null) {
            errorDto.setMessage(ERROR_GENERICO);
        }
        if (errorDto.getError() == null) {
            errorDto.setError(ERROR_GENERICO);
        }
        try {
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                    .type(MediaType.APPLICATION_JSON)
                    .entity(om.writeValueAsString(errorDto)).build();
        } catch (Exception e) {
            // If Jackson cannot write the DTO, the constant body is sent instead, and any specific
            // message or error is lost.
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                    .type(MediaType.APPLICATION_JSON)
                    .entity(ERROR_RESPUESTA_FALLIDA_JSON).build();
        }
    }

    /**
     * Returns only the throwable's own message, not its cause's; a null result is later replaced
     * by the generic text.
     */
    private String obtenerDetalleError(Throwable error) {
        if (error == null) {
            return null;
        }
        return error.getMessage();
    }

    @POST
    @Path("/sign-hash")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response signHash(String body) {

        FirmadorServicio servicio = new FirmadorServicio();

        ObjectMapper om = new ObjectMapper();
        // Unknown properties are ignored here, so extra fields in a sign-hash body do not fail the
        // request; type problems in known fields still do.
        om.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        try {
            FirmaHashModoSeguroDto objetoDto = om.readValue(body, FirmaHashModoSeguroDto.class);
            IRespuestaDto respuesta = servicio.firmarHashModoSeguro(objetoDto);
            return respuestaServicio(om, respuesta, FirmaHashModoSeguroRespuestaDto.class);
        } catch (Exception e) {
            // Builds a dotted path from every JsonMappingException in the cause chain, using field
            // names and [index] for list positions. For example, a badly typed date in the third
            // archivo item gives archivo.[2].date.
            StringBuilder ruta = new StringBuilder();
            Throwable causa = e;
            while (causa != null) {
                if (causa instanceof JsonMappingException) {
                    JsonMappingException jme = (JsonMappingException) causa;
                    for (JsonMappingException.Reference ref : jme.getPath()) {
                        if (ruta.length() > 0) {
                            ruta.append(".");
                        }
                        if (ref.getFieldName() != null) {
                            ruta.append(ref.getFieldName());
                        } else {
                            ruta.append("[").append(ref.getIndex()).append("]");
                        }
                    }
                }
                causa = causa.getCause();
            }
            // A non-empty path names the offending field instead of echoing the raw exception
            // text.
            if (ruta.length() > 0) {
                return errorInterno(om, "Error en la petición",
                        "El campo '" + ruta + "' tiene un valor con formato incorrecto.");
            }
            // Service and serialization failures also arrive here and are reported as request
            // errors with the exception's message.
            return errorInterno(om, "Error en la petición", obtenerDetalleError(e));
        }

    }
}
