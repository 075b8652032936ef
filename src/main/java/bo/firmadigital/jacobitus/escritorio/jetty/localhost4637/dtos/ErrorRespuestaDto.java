/*
 * Bean with a short message and a detailed error, serialized through its getters as the JSON
 * fields message and error, which the test reads from a failed /sign.
 */
package bo.firmadigital.jacobitus.escritorio.jetty.localhost4637.dtos;

import bo.firmadigital.jacobitus.escritorio.jetty.localhost4637.dtos.comun.IRespuestaDto;

/**
 * Failure answer of both endpoints; FirmadorRest sends it with 500.
 */
public class ErrorRespuestaDto implements IRespuestaDto {

    private String message;
    private String error;

    public String getMessage() {
        return message;
    }

    public String getError() {
        return error;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setError(String error) {
        this.error = error;
    }

    /**
     * No-argument constructor for JSON binding; FirmadorServicio uses the two-argument one.
     */
    public ErrorRespuestaDto() {
    }

    public ErrorRespuestaDto(String message, String error) {
        this.message = message;
        this.error = error;
    }

}
