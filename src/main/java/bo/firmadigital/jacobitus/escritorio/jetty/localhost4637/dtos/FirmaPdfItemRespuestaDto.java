/*
 * Answer bean for one PDF: the request's id and the base64 of the complete signed file, which is
 * the original bytes followed by an incremental update holding the signature.
 */
package bo.firmadigital.jacobitus.escritorio.jetty.localhost4637.dtos;

/**
 * One signed PDF of a /sign answer, base64-encoded, under the id of the request.
 */
public class FirmaPdfItemRespuestaDto {

    private String id;
    private String base64;

    public String getId() {
        return id;
    }

    public String getBase64() {
        return base64;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setBase64(String base64) {
        this.base64 = base64;
    }

    public FirmaPdfItemRespuestaDto() {
    }

    public FirmaPdfItemRespuestaDto(String id, String base64) {
        this.id = id;
        this.base64 = base64;
    }

}
