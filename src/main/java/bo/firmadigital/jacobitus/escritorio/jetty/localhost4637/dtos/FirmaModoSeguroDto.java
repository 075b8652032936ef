/*
 * Request body of the sign endpoint, read by FirmadorRest.sign with a default mapper, so any JSON
 * property that matches none of these fields fails the request.
 */
package bo.firmadigital.jacobitus.escritorio.jetty.localhost4637.dtos;

import java.util.List;

public class FirmaModoSeguroDto {

    /**
     * Initializers act only as defaults when the JSON omits the property, leaving software false
     * and getcertificate true; an explicit JSON null replaces them with null.
     */
    private Boolean software = false;
    private String ci;
    private String format;
    private String language;
    /**
     * Because the getter is named getGetcertificate, the JSON property name is getcertificate.
     */
    private Boolean getcertificate = true;
    private List<FirmaPdfItemDto> archivo;

    public Boolean getSoftware() {
        return software;
    }

    public String getCi() {
        return ci;
    }

    public String getFormat() {
        return format;
    }

    public String getLanguage() {
        return language;
    }

    public Boolean getGetcertificate() {
        return getcertificate;
    }

    public List<FirmaPdfItemDto> getArchivo() {
        return archivo;
    }

    public void setSoftware(Boolean software) {
        this.software = software;
    }

    public void setCi(String ci) {
        this.ci = ci;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setGetcertificate(Boolean getcertificate) {
        this.getcertificate = getcertificate;
    }

    public void setArchivo(List<FirmaPdfItemDto> archivo) {
        this.archivo = archivo;
    }

    public FirmaModoSeguroDto() {
    }

    public FirmaModoSeguroDto(Boolean software, String ci, String format, String language,
            Boolean getcertificate, List<FirmaPdfItemDto> archivo) {
        this.software = software;
        this.ci = ci;
        this.format = format;
        this.language = language;
        this.getcertificate = getcertificate;
        this.archivo = archivo;
    }

}
