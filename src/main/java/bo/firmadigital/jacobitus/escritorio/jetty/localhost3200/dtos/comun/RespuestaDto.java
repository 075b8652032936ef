/*
 * Generic reply holder that pairs a completion flag and a text message with a payload of type T,
 * through plain getters and setters. It can be built empty, which leaves finalizado false and the
 * other fields null, or with all three values at once.
 */
package bo.firmadigital.jacobitus.escritorio.jetty.localhost3200.dtos.comun;

public class RespuestaDto<T> {
    private boolean finalizado;
    private String mensaje;
    private T datos;

    public boolean isFinalizado() {
        return finalizado;
    }

    public String getMensaje() {
        return mensaje;
    }

    public T getDatos() {
        return datos;
    }

    public void setFinalizado(boolean finalizado) {
        this.finalizado = finalizado;
    }

    public void setMensaje(String mensaje) {
        this.mensaje = mensaje;
    }

    public void setDatos(T datos) {
        this.datos = datos;
    }

    public RespuestaDto() {
    }

    public RespuestaDto(boolean finalizado, String mensaje, T datos) {
        this.finalizado = finalizado;
        this.mensaje = mensaje;
        this.datos = datos;
    }

}
