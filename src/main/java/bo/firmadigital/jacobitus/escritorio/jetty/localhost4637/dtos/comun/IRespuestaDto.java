package bo.firmadigital.jacobitus.escritorio.jetty.localhost4637.dtos.comun;

/**
 * Every answer of FirmadorServicio, success or error.
 */
public interface IRespuestaDto {
}
