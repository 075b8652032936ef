/*
 * Request body of the sign-hash endpoint, filled by FirmadorRest.signHash with a mapper that
 * ignores unknown properties. Each string field is read through StrictStringDeserializer, and
 * archivo through FirmaHashItemListDeserializer, so a single object and an array of items both
 * arrive here as a list. A mapping failure in any of these fields shows up in signHash as a field
 * path such as archivo.[1].base64.
 */
package bo.firmadigital.jacobitus.escritorio.jetty.localhost4637.dtos;

import java.util.List;

import org.codehaus.jackson.map.annotate.JsonDeserialize;

public class FirmaHashModoSeguroDto {

    @JsonDeserialize(using = StrictStringDeserializer.class)
    private String ci;

    @JsonDeserialize(using = StrictStringDeserializer.class)
    private String format;

    @JsonDeserialize(using = StrictStringDeserializer.class)
    private String language;

    @JsonDeserialize(using = StrictStringDeserializer.class)
    private String digest;

    @JsonDeserialize(using = StrictStringDeserializer.class)
    private String pin;

    @JsonDeserialize(using = StrictStringDeserializer.class)
    private String alias;

    /**
     * Holds an immutable one-element list when the JSON gave a single object and an ArrayList,
     * possibly empty, when it gave an array; it stays null when the property is absent.
     */
    @JsonDeserialize(using = FirmaHashItemListDeserializer.class)
    private List<FirmaHashItemDto> archivo;

    public String getCi() {
        return ci;
    }

    public String getFormat() {
        return format;
    }

    public String getLanguage() {
        return language;
    }

    public String getDigest() {
        return digest;
    }

    public String getPin() {
        return pin;
    }

    public String getAlias() {
        return alias;
    }

    public List<FirmaHashItemDto> getArchivo() {
        return archivo;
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

    public void setDigest(String digest) {
        this.digest = digest;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public void setArchivo(List<FirmaHashItemDto> archivo) {
        this.archivo = archivo;
    }

    public FirmaHashModoSeguroDto() {
    }

    public FirmaHashModoSeguroDto(String ci, String format, String language, String digest, String pin, String alias,
            List<FirmaHashItemDto> archivo) {
        this.ci = ci;
        this.format = format;
        this.language = language;
        this.digest = digest;
        this.pin = pin;
        this.alias = alias;
        this.archivo = archivo;
    }

}
