/*
 * Enum with a single constant, OTRO, and no fields or methods.
 */
package bo.firmadigital.jacobitus.comun;

public enum CategoriaErrorFirma {
    OTRO
}
