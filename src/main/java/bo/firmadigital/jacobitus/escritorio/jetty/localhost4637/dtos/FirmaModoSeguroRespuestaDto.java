/*
 * Result of the sign endpoint with message, error and per-file results. In FirmadorRest a non-null
 * error sends only message and error as a 500, while a null error sends the whole object as a 200
 * JSON body.
 */
package bo.firmadigital.jacobitus.escritorio.jetty.localhost4637.dtos;

import bo.firmadigital.jacobitus.escritorio.jetty.localhost4637.dtos.comun.IRespuestaDto;

import java.util.List;

public class FirmaModoSeguroRespuestaDto implements IRespuestaDto {

    private String message;
    private String error;
    private List<FirmaPdfItemRespuestaDto> files;

    public String getMessage() {
        return message;
    }

    public String getError() {
        return error;
    }

    public List<FirmaPdfItemRespuestaDto> getFiles() {
        return files;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setError(String error) {
        this.error = error;
    }

    public void setFiles(List<FirmaPdfItemRespuestaDto> files) {
        this.files = files;
    }

    public FirmaModoSeguroRespuestaDto() {
    }

    public FirmaModoSeguroRespuestaDto(String message, String error,
            List<FirmaPdfItemRespuestaDto> files) {
        this.message = message;
        this.error = error;
        this.files = files;
    }

}
