/*
 * Holds one file whose signing went wrong: its path, an error category and an optional diagnostic
 * code, fixed at construction.
 */
package bo.firmadigital.jacobitus.escritorio.formularios;

import bo.firmadigital.jacobitus.comun.CategoriaErrorFirma;

final class IncidenciaFirmaArchivo {

    final String ruta;
    final CategoriaErrorFirma categoria;
    final String codigoDiagnostico;

    IncidenciaFirmaArchivo(String ruta, CategoriaErrorFirma categoria) {
        this(ruta, categoria, null);
    }

    IncidenciaFirmaArchivo(String ruta, CategoriaErrorFirma categoria,
            String codigoDiagnostico) {
        // Null path becomes "" and null category becomes OTRO, so readers need not null-check
        // these two fields; codigoDiagnostico may still be null.
        this.ruta = ruta == null ? "" : ruta;
        this.categoria = categoria == null ? CategoriaErrorFirma.OTRO : categoria;
        this.codigoDiagnostico = codigoDiagnostico;
    }
}
