/*
 * One hash entry of a sign-hash request, built by FirmaHashItemListDeserializer from each element
 * of archivo, or from the single object given there.
 */
package bo.firmadigital.jacobitus.escritorio.jetty.localhost4637.dtos;

import org.codehaus.jackson.map.annotate.JsonDeserialize;

public class FirmaHashItemDto {

    /**
     * Stays null when the element has no id; otherwise the value is read through
     * StringOrNumberDeserializer, while base64 and date go through StrictStringDeserializer.
     */
    @JsonDeserialize(using = StringOrNumberDeserializer.class)
    private String id = null;

    @JsonDeserialize(using = StrictStringDeserializer.class)
    private String base64;

    @JsonDeserialize(using = StrictStringDeserializer.class)
    private String date;

    public String getId() {
        return id;
    }

    public String getBase64() {
        return base64;
    }

    public String getDate() {
        return date;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setBase64(String base64) {
        this.base64 = base64;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public FirmaHashItemDto() {
    }

    public FirmaHashItemDto(String id, String base64, String date) {
        this.id = id;
        this.base64 = base64;
        this.date = date;
    }

}
