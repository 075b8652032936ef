/*
 * Holds one snapshot of the properties file per instance, loaded in the constructor. Callers such
 * as FirmadorServicio take a new instance per request and read the token library or certificate
 * path from it.
 */
package bo.firmadigital.jacobitus.escritorio.comun;

import bo.firmadigital.jacobitus.comun.JacobitusException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

/**
 * Settings of ~/.jacobitus.properties, read again on each getInstance() so that an edit counts
 * without a restart. An absent file or key means the default.
 */
public final class Config {

    private final Properties propiedades = new Properties();

    private Config() {
        Path archivo = Paths.get(System.getProperty("user.home"), ".jacobitus.properties");
        // A missing file is not an error, and every getter then returns its default. A file that
        // exists but cannot be read throws, naming the path.
        if (Files.exists(archivo)) {
            try (InputStream entrada = Files.newInputStream(archivo)) {
                propiedades.load(entrada);
            } catch (IOException ex) {
                throw new JacobitusException("No se pudo leer la configuración " + archivo + ".");
            }
        }
    }

    public static Config getInstance() {
        return new Config();
    }

    public boolean isTrayIconEnabled() {
        // parseBoolean ignores case and gives false for anything but "true", so "yes" or "1" leave
        // the icon off.
        return Boolean.parseBoolean(propiedades.getProperty("trayIconEnabled", "false"));
    }

    /** Driver library (PKCS#11) of the token, or null. */
    public String getLibreriaToken() {
        // Returned as written, blank included. FirmadorServicio treats a blank value like an
        // absent one.
        return propiedades.getProperty("libreriaToken");
    }

    /** PKCS#12 file of the software certificate, or null. */
    public String getCertificadoSoftware() {
        return propiedades.getProperty("certificadoSoftware");
    }
}
