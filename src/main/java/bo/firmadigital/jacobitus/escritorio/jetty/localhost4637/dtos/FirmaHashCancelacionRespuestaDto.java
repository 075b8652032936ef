/*
 * Sign-hash result that carries message, error and per-file results. FirmadorRest accepts it where
 * FirmaHashModoSeguroRespuestaDto is expected: with a null error it is sent whole as a 200 body,
 * and with a non-null error only message and error go out, as a 500.
 */
package bo.firmadigital.jacobitus.escritorio.jetty.localhost4637.dtos;

import bo.firmadigital.jacobitus.escritorio.jetty.localhost4637.dtos.comun.IRespuestaDto;

import java.util.List;

public class FirmaHashCancelacionRespuestaDto implements IRespuestaDto {

    private String message;
    private String error;
    private List<FirmaHashItemRespuestaDto> files;

    public String getMessage() {
        return message;
    }

    public String getError() {
        return error;
    }

    public List<FirmaHashItemRespuestaDto> getFiles() {
        return files;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setError(String error) {
        this.error = error;
    }

    public void setFiles(List<FirmaHashItemRespuestaDto> files) {
        this.files = files;
    }

    public FirmaHashCancelacionRespuestaDto() {
    }

    public FirmaHashCancelacionRespuestaDto(String message, String error,
            List<FirmaHashItemRespuestaDto> files) {
        this.message = message;
        this.error = error;
        this.files = files;
    }
}
