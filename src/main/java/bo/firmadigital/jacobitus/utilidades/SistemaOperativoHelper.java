/*
 * Classifies the running operating system from the lower-cased os.name, read once when the class
 * loads.
 */
package bo.firmadigital.jacobitus.utilidades;

import java.util.Locale;

/**
 * Tells the operating system apart from os.name. Unix means Linux and the other Unix systems, not
 * macOS.
 */
public final class SistemaOperativoHelper {

    /**
     * An absent os.name becomes empty, and then all three checks are false.
     */
    private static final String SISTEMA = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);

    private SistemaOperativoHelper() {
    }

    public static boolean esWindows() {
        return SISTEMA.startsWith("windows");
    }

    public static boolean esMacOS() {
        return SISTEMA.startsWith("mac");
    }

    public static boolean esUnix() {
        // Substring tests: "linux" matches "nux" and "freebsd" matches "bsd", while "mac os x"
        // matches none of them, which keeps macOS out.
        return SISTEMA.contains("nux") || SISTEMA.contains("nix") || SISTEMA.contains("bsd")
                || SISTEMA.contains("sunos") || SISTEMA.contains("aix");
    }
}
