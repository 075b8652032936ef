/*
 * Holds three strings (aplicacion, version and tipoActualizacion), each with a plain getter and
 * setter and no validation. Every field stays null until its setter is called.
 */
package bo.firmadigital.jacobitus.escritorio.comun.actualizaciones;

public class VersionResponse {

    private String aplicacion;

    private String version;

    private String tipoActualizacion;

    public String getAplicacion() {
        return aplicacion;
    }

    public String getVersion() {
        return version;
    }

    public String getTipoActualizacion() {
        return tipoActualizacion;
    }

    public void setAplicacion(String aplicacion) {
        this.aplicacion = aplicacion;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setTipoActualizacion(String tipoActualizacion) {
        this.tipoActualizacion = tipoActualizacion;
    }

}
