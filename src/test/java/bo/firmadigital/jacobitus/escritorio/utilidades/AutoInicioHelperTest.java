/*
 * Checks the autostart desktop entry in the user config directory, reached both through the main
 * window's check box and through AutoInicioHelper directly. Both directories come from environment
 * variables, so each test writes only under them and removes what it creates.
 */
package bo.firmadigital.jacobitus.escritorio.utilidades;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bo.firmadigital.jacobitus.escritorio.Programa;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javafx.scene.control.CheckBox;

import org.junit.jupiter.api.Test;

/** XDG_CONFIG_HOME and XDG_CONFIG_DIRS point into target/xdg (see the pom). */
class AutoInicioHelperTest {

    /**
     * User-level autostart entry that activating writes and deactivating removes or hides.
     */
    private static final Path USUARIO = Paths.get(System.getenv("XDG_CONFIG_HOME"), "autostart",
            "jacobitus-escritorio.desktop");
    /**
     * System-level entry that the second test creates so deactivation has to hide it instead of
     * deleting it.
     */
    private static final Path SISTEMA = Paths.get(System.getenv("XDG_CONFIG_DIRS"), "autostart",
            "jacobitus-escritorio.desktop");

    @Test
    void casillaDeLaVentanaPrincipalActivaYDesactiva() throws Exception {
        Programa.iniciar();
        // The first node with the check-box style class in the titled main window is taken as the
        // autostart check box.
        CheckBox casilla = (CheckBox) Programa.ventana(v -> "Jacobitus".equals(v.getTitle()))
                .getScene().lookup(".check-box");
        Programa.enFx(() -> {
            casilla.fire();
            return null;
        });
        String ejecutable = ProcessHandle.current().info().command().get();
        // The Exec line must quote the command of the running JVM process.
        assertTrue(Files.readAllLines(USUARIO).contains("Exec=\"" + ejecutable + "\""));
        assertTrue(AutoInicioHelper.estaActivado() && casilla.isSelected());

        Programa.enFx(() -> {
            casilla.fire();
            return null;
        });
        // With no system entry present, deactivating deletes the user file outright.
        assertFalse(Files.exists(USUARIO));
        // The check box and estaActivado must both go back to off.
        assertFalse(AutoInicioHelper.estaActivado() || casilla.isSelected());
    }

    @Test
    void entradaDelSistemaSeOcultaAlDesactivar() throws Exception {
        Files.createDirectories(SISTEMA.getParent());
        // A system entry with another Exec must not be touched; the user file has to override it.
        Files.write(SISTEMA, "[Desktop Entry]\nType=Application\nExec=otro\n".getBytes());
        try {
            AutoInicioHelper.activar();
            AutoInicioHelper.desactivar();
            // With a system entry present, deactivating writes Hidden=true in the user file so the
            // system entry stays off.
            assertTrue(Files.readAllLines(USUARIO).contains("Hidden=true"));
            assertFalse(AutoInicioHelper.estaActivado());
        } finally {
            // Both files are removed even if an assertion fails, so the other test starts with
            // neither entry.
            Files.delete(SISTEMA);
            Files.deleteIfExists(USUARIO);
        }
    }
}
