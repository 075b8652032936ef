/*
 * Registers, checks and removes the desktop app's automatic start at login on Windows, Unix
 * desktops that follow the XDG autostart layout, and macOS. The public methods check the platform
 * in the order Windows, Unix, macOS and hand off to that platform's helpers. Windows uses the reg
 * command on the Run and StartupApproved keys, Unix writes a .desktop file, and macOS writes a
 * LaunchAgent plist and calls launchctl. The same command builders, based on the running process's
 * executable plus the background flag when the tray icon is enabled, produce both the entry that
 * is written and the value that registered entries are compared against. External commands run
 * through the process helpers, which return the exit code and captured output in ResultadoProceso.
 */
package bo.firmadigital.jacobitus.escritorio.utilidades;

import bo.firmadigital.jacobitus.comun.JacobitusException;
import bo.firmadigital.jacobitus.escritorio.comun.Config;
import bo.firmadigital.jacobitus.utilidades.SistemaOperativoHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Optional;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class AutoInicioHelper {

	private static final Logger LOGGER = Logger.getLogger(AutoInicioHelper.class.getName());

	/**
	 * Added after the executable on every platform when the tray icon is enabled. The normalizers
	 * remove it, so a registered entry still matches whether or not it carries the flag.
	 */
	public static final String ARGUMENTO_SEGUNDO_PLANO = "--segundo-plano";

	/**
	 * The Run value holds the start command. The StartupApproved value holds a binary state that
	 * estaDesactivadoPorWindows reads and that desactivar removes.
	 */
	private static final String WINDOWS_RUN_KEY = "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Run";
	private static final String WINDOWS_STARTUP_APPROVED_RUN_KEY = "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Explorer\\StartupApproved\\Run";
	private static final String WINDOWS_VALUE_NAME = "Jacobitus Escritorio";
	/**
	 * These are compared against the first byte, taken as two uppercase hex characters. Any other
	 * first byte, or a missing value, counts as not disabled.
	 */
	private static final String WINDOWS_STARTUP_APPROVED_DISABLED_BY_USER = "01";
	private static final String WINDOWS_STARTUP_APPROVED_DISABLED = "03";
	private static final String WINDOWS_STARTUP_APPROVED_DISABLED_FORCED = "09";
	private static final String LINUX_DESKTOP_FILE_NAME = "jacobitus-escritorio.desktop";
	/**
	 * Serves as the plist Label, the base of the plist file name, and the service name under
	 * gui/<uid>/ in launchctl calls.
	 */
	private static final String MACOS_LAUNCH_AGENT_LABEL = "bo.firmadigital.jacobitus.escritorio";
	private static final String MACOS_LAUNCH_AGENT_FILE_NAME = MACOS_LAUNCH_AGENT_LABEL + ".plist";

	private AutoInicioHelper() {
	}

	public static boolean estaSoportado() {
		return SistemaOperativoHelper.esWindows() || SistemaOperativoHelper.esUnix() || SistemaOperativoHelper.esMacOS();
	}

	/**
	 * A RuntimeException from any platform check is logged and turned into false, so the caller
	 * gets a plain yes or no.
	 */
	public static boolean estaActivado() {
		if (!estaSoportado()) {
			return false;
		}
		try {
			if (SistemaOperativoHelper.esWindows()) {
				return estaActivadoWindows();
			}
			if (SistemaOperativoHelper.esUnix()) {
				return estaActivadoLinux();
			}
			if (!SistemaOperativoHelper.esMacOS()) {
				return false;
			}
			return estaActivadoMacOS();
		} catch (RuntimeException ex) {
			LOGGER.log(Level.WARNING, "No se pudo consultar el inicio automatico", ex);
			return false;
		}
	}

	/**
	 * Throws JacobitusException on an unsupported system, on a reg failure (with its stderr, or
	 * stdout when stderr is blank), or when a file cannot be written.
	 */
	public static void activar() {
		if (!estaSoportado()) {
			throw new JacobitusException("El inicio automático aún no está disponible para este sistema operativo.");
		}
		if (SistemaOperativoHelper.esWindows()) {
			// With /f, reg overwrites an existing value without prompting. Inner quotes are
			// backslash-escaped because the command starts with a quoted path, e.g. "C:\A\j.exe"
			// --segundo-plano becomes \"C:\A\j.exe\" --segundo-plano.
			ejecutarWindows("reg", "add", WINDOWS_RUN_KEY, "/v", WINDOWS_VALUE_NAME, "/t", "REG_SZ", "/d",
					escaparDatoRegAddWindows(obtenerComandoInicioWindows()), "/f");
		} else if (SistemaOperativoHelper.esUnix()) {
			activarLinux();
		} else if (SistemaOperativoHelper.esMacOS()) {
			activarMacOS();
		}
	}

	/**
	 * On Windows, the Run value is deleted only when a query finds it as REG_SZ, because the
	 * varargs-only ejecutarWindows throws on any nonzero exit code.
	 */
	public static void desactivar() {
		if (!estaSoportado()) {
			throw new JacobitusException("El inicio automático aún no está disponible para este sistema operativo.");
		}
		if (SistemaOperativoHelper.esWindows()) {
			Optional<String> comandoRegistrado = obtenerComandoRegistradoWindows();
			if (comandoRegistrado.isPresent()) {
				ejecutarWindows("reg", "delete", WINDOWS_RUN_KEY, "/v", WINDOWS_VALUE_NAME, "/f");
			}
			// Runs even when no Run value was found. Its exit code is ignored, so a missing
			// StartupApproved value is not an error.
			borrarValorRegistroWindowsSiExiste(WINDOWS_STARTUP_APPROVED_RUN_KEY, WINDOWS_VALUE_NAME);
		} else if (SistemaOperativoHelper.esUnix()) {
			desactivarLinux();
		} else if (SistemaOperativoHelper.esMacOS()) {
			desactivarMacOS();
		}
	}

	/**
	 * Enabled means StartupApproved does not mark the entry disabled and the Run value normalizes
	 * to the command this process would register now. For example, "C:/Apps/J.exe" --segundo-plano
	 * and "C:\Apps\j.exe" both become c:\apps\j.exe.
	 */
	private static boolean estaActivadoWindows() {
		if (estaDesactivadoPorWindows()) {
			return false;
		}
		return obtenerComandoRegistradoWindows()
				.map(comando -> normalizarComandoWindows(comando).equals(normalizarComandoWindows(obtenerComandoInicioWindows())))
				.orElse(false);
	}

	/**
	 * Reads the user file, or else the first system file found. Hidden=true,
	 * X-GNOME-Autostart-enabled=false, a desktop filter that excludes the current session, or an
	 * unavailable TryExec each count as disabled. Only after these checks is Exec compared with
	 * the current command.
	 */
	private static boolean estaActivadoLinux() {
		File desktopFile = obtenerArchivoAutoinicioLinuxEfectivo();
		if (!desktopFile.exists()) {
			return false;
		}
		Properties propiedades = leerDesktopFile(desktopFile);
		if ("true".equalsIgnoreCase(propiedades.getProperty("Hidden"))) {
			return false;
		}
		if ("false".equalsIgnoreCase(propiedades.getProperty("X-GNOME-Autostart-enabled"))) {
			return false;
		}
		if (!estaPermitidoEnEscritorioLinux(propiedades)) {
			return false;
		}
		if (!tryExecDisponibleLinux(propiedades.getProperty("TryExec"))) {
			return false;
		}
		String exec = propiedades.getProperty("Exec");
		// Only the flag and the outer quotes are stripped, not the backslash escapes. A file
		// written by activarLinux matches because the same formatting is applied to both sides,
		// e.g. "/opt/j/jacobitus" --segundo-plano and "/opt/j/jacobitus" both become
		// /opt/j/jacobitus.
		return exec != null && normalizarComandoUnix(exec).equals(normalizarComandoUnix(obtenerComandoInicioUnix()));
	}

	/**
	 * Requires the plist to exist, launchctl not to list the label as disabled, RunAtLoad to be
	 * true, and the XML-escaped executable path to appear as a string element. The background flag
	 * is not checked.
	 */
	private static boolean estaActivadoMacOS() {
		File launchAgent = obtenerArchivoLaunchAgentMacOS();
		if (!launchAgent.exists() || estaDesactivadoPorMacOS()) {
			return false;
		}
		try {
			String contenido = new String(Files.readAllBytes(launchAgent.toPath()), StandardCharsets.UTF_8);
			if (!runAtLoadActivadoMacOS(contenido)) {
				return false;
			}
			// Plain substring search over the whole file with the exact path, so a path that
			// differs only in case does not match.
			return contenido.contains("<string>" + escaparXml(obtenerEjecutableActual().getAbsolutePath()) + "</string>");
		} catch (IOException ex) {
			throw new JacobitusException("No se pudo leer la configuración de inicio automático.");
		}
	}

	/**
	 * The path is quoted so that spaces in it survive being stored in the registry and run at
	 * login.
	 */
	private static String obtenerComandoInicioWindows() {
		File ejecutable = obtenerEjecutableActual();
		String comando = "\"" + ejecutable.getAbsolutePath() + "\"";
		if (Config.getInstance().isTrayIconEnabled()) {
			comando += " " + ARGUMENTO_SEGUNDO_PLANO;
		}
		// The whole command, quotes and flag included, must fit in 260 characters. A longer one
		// throws before the registry is touched.
		if (comando.length() > 260) {
			throw new JacobitusException("La ruta del ejecutable es demasiado larga para el inicio automático de Windows.");
		}
		return comando;
	}

	/**
	 * The path is escaped and quoted with formatearArgumentoDesktop so that it forms a single
	 * argument of the Exec line.
	 */
	private static String obtenerComandoInicioUnix() {
		File ejecutable = obtenerEjecutableActual();
		String comando = formatearArgumentoDesktop(ejecutable.getAbsolutePath());
		if (Config.getInstance().isTrayIconEnabled()) {
			comando += " " + ARGUMENTO_SEGUNDO_PLANO;
		}
		return comando;
	}

	/**
	 * Uses the executable path that ProcessHandle reports for the current process; when the app is
	 * started through java, that is the JVM launcher. Throws when no path is reported or it is not
	 * an existing regular file.
	 */
	private static File obtenerEjecutableActual() {
		Optional<String> comando = ProcessHandle.current().info().command();
		if (comando.isPresent()) {
			File ejecutable = new File(comando.get());
			if (ejecutable.exists() && ejecutable.isFile()) {
				return ejecutable;
			}
		}
		throw new JacobitusException("No se pudo obtener la ruta del ejecutable de Jacobitus.");
	}

	/**
	 * A nonzero exit, such as when the value does not exist, yields empty. Otherwise the trimmed
	 * line starting with the value name, matched case-insensitively, is cut after its REG_SZ
	 * token.
	 */
	private static Optional<String> obtenerComandoRegistradoWindows() {
		ResultadoProceso resultado = ejecutarWindows(false, "reg", "query", WINDOWS_RUN_KEY, "/v",
				WINDOWS_VALUE_NAME);
		if (resultado.codigoSalida != 0) {
			return Optional.empty();
		}
		String[] lineas = resultado.salida.split("\\R");
		for (String linea : lineas) {
			String lineaLimpia = linea.trim();
			if (lineaLimpia.toLowerCase(Locale.ROOT).startsWith(WINDOWS_VALUE_NAME.toLowerCase(Locale.ROOT))) {
				Optional<String> valor = extraerDatoRegistroWindows(lineaLimpia, "REG_SZ");
				if (valor.isPresent()) {
					return valor;
				}
			}
		}
		return Optional.empty();
	}

	// El primer byte del valor en StartupApproved indica si el usuario o el sistema deshabilitó la entrada.
	private static boolean estaDesactivadoPorWindows() {
		// A missing or unreadable StartupApproved value leaves the entry treated as enabled.
		Optional<String> estado = obtenerEstadoStartupApprovedWindows();
		if (!estado.isPresent()) {
			return false;
		}
		String primerByte = estado.get();
		return WINDOWS_STARTUP_APPROVED_DISABLED_BY_USER.equals(primerByte)
				|| WINDOWS_STARTUP_APPROVED_DISABLED.equals(primerByte)
				|| WINDOWS_STARTUP_APPROVED_DISABLED_FORCED.equals(primerByte);
	}

	/**
	 * Same lookup as for the Run value, but for REG_BINARY data. Only the first byte is kept, e.g.
	 * data 030000... yields "03", which equals WINDOWS_STARTUP_APPROVED_DISABLED.
	 */
	private static Optional<String> obtenerEstadoStartupApprovedWindows() {
		ResultadoProceso resultado = ejecutarWindows(false, "reg", "query", WINDOWS_STARTUP_APPROVED_RUN_KEY, "/v",
				WINDOWS_VALUE_NAME);
		if (resultado.codigoSalida != 0) {
			return Optional.empty();
		}
		String[] lineas = resultado.salida.split("\\R");
		for (String linea : lineas) {
			String lineaLimpia = linea.trim();
			if (lineaLimpia.toLowerCase(Locale.ROOT).startsWith(WINDOWS_VALUE_NAME.toLowerCase(Locale.ROOT))) {
				Optional<String> dato = extraerDatoRegistroWindows(lineaLimpia, "REG_BINARY");
				if (dato.isPresent()) {
					// Removes every non-hex character, so spaces or other separators cannot shift
					// which characters form the first byte.
					String valor = dato.get().replaceAll("[^0-9A-Fa-f]", "").toUpperCase(Locale.ROOT);
					if (valor.length() >= 2) {
						return Optional.of(valor.substring(0, 2));
					}
				}
			}
		}
		return Optional.empty();
	}

	/**
	 * Tabs become spaces, and the type is matched with a space on each side so it is found only as
	 * a whole token. The data keeps its case because it is cut from the line before uppercasing,
	 * e.g. Jacobitus Escritorio  REG_SZ  "C:\a.exe" yields "C:\a.exe".
	 */
	private static Optional<String> extraerDatoRegistroWindows(String linea, String tipoRegistro) {
		String tipo = " " + tipoRegistro.toUpperCase(Locale.ROOT) + " ";
		String lineaNormalizada = linea.replace('\t', ' ');
		String lineaMayuscula = lineaNormalizada.toUpperCase(Locale.ROOT);
		int indiceTipo = lineaMayuscula.indexOf(tipo);
		if (indiceTipo < 0) {
			return Optional.empty();
		}
		return Optional.of(lineaNormalizada.substring(indiceTipo + tipo.length()).trim());
	}

	private static String escaparDatoRegAddWindows(String valor) {
		return valor.replace("\"", "\\\"");
	}

	/**
	 * Uses the overload that returns the exit code instead of throwing, so a missing value is
	 * ignored. A failure to start reg still throws.
	 */
	private static void borrarValorRegistroWindowsSiExiste(String clave, String nombre) {
		ejecutarWindows(false, "reg", "delete", clave, "/v", nombre, "/f");
	}

	/**
	 * Steps run in order: trim, remove the flag, turn / into \, strip one leading and one trailing
	 * quote, then lowercase.
	 */
	private static String normalizarComandoWindows(String comando) {
		return comando.trim().replace(" " + ARGUMENTO_SEGUNDO_PLANO, "").replace('/', '\\').replaceAll("^\"|\"$", "").toLowerCase(Locale.ROOT);
	}

	/**
	 * Unlike the Windows form, this keeps case and slashes and only removes the flag and the outer
	 * quotes.
	 */
	private static String normalizarComandoUnix(String comando) {
		return comando.trim().replace(" " + ARGUMENTO_SEGUNDO_PLANO, "").replaceAll("^\"|\"$", "");
	}

	/**
	 * Always writes the user-level file, replacing any Hidden=true override left by
	 * desactivarLinux. The new file has no Hidden key, so estaActivadoLinux can accept it.
	 */
	private static void activarLinux() {
		File desktopFile = obtenerArchivoAutoinicioLinux();
		File parent = desktopFile.getParentFile();
		if (!parent.exists() && !parent.mkdirs()) {
			throw new JacobitusException("No se pudo crear el directorio de inicio automático.");
		}
		String contenido = "[Desktop Entry]\n"
				+ "Type=Application\n"
				+ "Name=Jacobitus Escritorio\n"
				+ "Comment=Inicia Jacobitus Escritorio al iniciar sesión\n"
				+ "Exec=" + obtenerComandoInicioUnix() + "\n"
				+ "Terminal=false\n";
		try {
			Files.write(desktopFile.toPath(), contenido.getBytes(StandardCharsets.UTF_8));
		} catch (IOException ex) {
			throw new JacobitusException("No se pudo configurar el inicio automático.");
		}
	}

	private static void desactivarLinux() {
		File desktopFile = obtenerArchivoAutoinicioLinux();
		// Si existe una entrada del sistema, una entrada oculta del usuario la anula.
		if (!desktopFile.exists()) {
			// A system-wide entry would still apply when no user file exists, so a hidden user
			// file is written to override it.
			if (obtenerArchivoAutoinicioLinuxSistema().exists()) {
				escribirArchivoAutoinicioLinuxOculto(desktopFile);
			}
			return;
		}
		try {
			// The user file is deleted first; the hidden override is written in its place only
			// when a system entry exists.
			Files.delete(desktopFile.toPath());
			if (obtenerArchivoAutoinicioLinuxSistema().exists()) {
				escribirArchivoAutoinicioLinuxOculto(desktopFile);
			}
		} catch (IOException ex) {
			throw new JacobitusException("No se pudo desactivar el inicio automático.");
		}
	}

	/**
	 * Blank or unset XDG_CONFIG_HOME falls back to ~/.config, giving
	 * ~/.config/autostart/jacobitus-escritorio.desktop.
	 */
	private static File obtenerArchivoAutoinicioLinux() {
		String configHome = System.getenv("XDG_CONFIG_HOME");
		File base = configHome == null || configHome.trim().equals("") ? new File(System.getProperty("user.home"), ".config") : new File(configHome);
		return new File(new File(base, "autostart"), LINUX_DESKTOP_FILE_NAME);
	}

	/**
	 * A user file, even a hidden one, takes precedence over any system file.
	 */
	private static File obtenerArchivoAutoinicioLinuxEfectivo() {
		File archivoUsuario = obtenerArchivoAutoinicioLinux();
		if (archivoUsuario.exists()) {
			return archivoUsuario;
		}
		return obtenerArchivoAutoinicioLinuxSistema();
	}

	/**
	 * Walks XDG_CONFIG_DIRS in order, e.g. /usr/local/etc/xdg:/etc/xdg, and returns the first
	 * existing file. When none exists, it returns the /etc/xdg path anyway, and callers check
	 * exists() on it.
	 */
	private static File obtenerArchivoAutoinicioLinuxSistema() {
		String configDirs = System.getenv("XDG_CONFIG_DIRS");
		if (configDirs == null || configDirs.trim().equals("")) {
			configDirs = "/etc/xdg";
		}
		for (String configDir : configDirs.split(File.pathSeparator)) {
			if (!configDir.trim().equals("")) {
				File archivo = new File(new File(configDir, "autostart"), LINUX_DESKTOP_FILE_NAME);
				if (archivo.exists()) {
					return archivo;
				}
			}
		}
		return new File(new File("/etc/xdg", "autostart"), LINUX_DESKTOP_FILE_NAME);
	}

	/**
	 * Writes a minimal entry whose only purpose is Hidden=true.
	 */
	private static void escribirArchivoAutoinicioLinuxOculto(File desktopFile) {
		File parent = desktopFile.getParentFile();
		if (!parent.exists() && !parent.mkdirs()) {
			throw new JacobitusException("No se pudo crear el directorio de inicio automático.");
		}
		String contenido = "[Desktop Entry]\n"
				+ "Type=Application\n"
				+ "Name=Jacobitus Escritorio\n"
				+ "Hidden=true\n";
		try {
			Files.write(desktopFile.toPath(), contenido.getBytes(StandardCharsets.UTF_8));
		} catch (IOException ex) {
			throw new JacobitusException("No se pudo desactivar el inicio automático.");
		}
	}

	/**
	 * The parser skips comments, group headers and lines without '=', and splits on the first '='.
	 * Keys from all groups share one Properties object, so a later duplicate key overwrites an
	 * earlier one.
	 */
	private static Properties leerDesktopFile(File file) {
		Properties propiedades = new Properties();
		try (BufferedReader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
			String linea;
			while ((linea = reader.readLine()) != null) {
				String lineaLimpia = linea.trim();
				if (lineaLimpia.startsWith("#") || lineaLimpia.startsWith("[") || !lineaLimpia.contains("=")) {
					continue;
				}
				int idx = lineaLimpia.indexOf('=');
				propiedades.setProperty(lineaLimpia.substring(0, idx), lineaLimpia.substring(idx + 1));
			}
		} catch (IOException ex) {
			throw new JacobitusException("No se pudo leer la configuración de inicio automático.");
		}
		return propiedades;
	}

	/**
	 * With both lists empty, the entry is allowed. With no current desktop known, it is allowed
	 * only if OnlyShowIn is empty. A NotShowIn match beats OnlyShowIn: for ubuntu:GNOME,
	 * OnlyShowIn=GNOME;KDE; allows the entry, while NotShowIn=GNOME; denies it.
	 */
	private static boolean estaPermitidoEnEscritorioLinux(Properties propiedades) {
		String escritoriosActuales = System.getenv("XDG_CURRENT_DESKTOP");
		String onlyShowIn = propiedades.getProperty("OnlyShowIn");
		String notShowIn = propiedades.getProperty("NotShowIn");
		if ((onlyShowIn == null || onlyShowIn.trim().equals("")) && (notShowIn == null || notShowIn.trim().equals(""))) {
			return true;
		}
		if (escritoriosActuales == null || escritoriosActuales.trim().equals("")) {
			return onlyShowIn == null || onlyShowIn.trim().equals("");
		}
		String[] actuales = escritoriosActuales.split(":");
		if (contieneEscritorioLinux(notShowIn, actuales)) {
			return false;
		}
		return onlyShowIn == null || onlyShowIn.trim().equals("") || contieneEscritorioLinux(onlyShowIn, actuales);
	}

	/**
	 * The list is split on ';', and String.split drops a trailing empty entry. Names are compared
	 * trimmed and case-insensitively against each colon-separated current desktop.
	 */
	private static boolean contieneEscritorioLinux(String listaEscritorios, String[] actuales) {
		if (listaEscritorios == null || listaEscritorios.trim().equals("")) {
			return false;
		}
		String[] esperados = listaEscritorios.split(";");
		for (String actual : actuales) {
			for (String esperado : esperados) {
				if (actual.trim().equalsIgnoreCase(esperado.trim())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * An absolute TryExec must exist and be executable. A relative one is searched in each PATH
	 * directory. An empty PATH makes it unavailable.
	 */
	private static boolean tryExecDisponibleLinux(String tryExec) {
		if (tryExec == null || tryExec.trim().equals("")) {
			return true;
		}
		File archivo = new File(tryExec);
		if (archivo.isAbsolute()) {
			return archivo.exists() && archivo.canExecute();
		}
		String path = System.getenv("PATH");
		if (path == null || path.trim().equals("")) {
			return false;
		}
		for (String dir : path.split(File.pathSeparator)) {
			File ejecutable = new File(dir, tryExec);
			if (ejecutable.exists() && ejecutable.canExecute()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Backslashes are escaped first so that the backslashes added afterwards are not doubled, e.g.
	 * /home/a"b becomes "/home/a\"b".
	 */
	private static String formatearArgumentoDesktop(String argumento) {
		return "\"" + argumento
				.replace("\\", "\\\\")
				.replace("\"", "\\\"")
				.replace("`", "\\`")
				.replace("$", "\\$") + "\"";
	}

	/**
	 * Overwrites the plist each time with ProgramArguments and RunAtLoad true. No file is written
	 * if the LaunchAgents directory cannot be created.
	 */
	private static void activarMacOS() {
		File launchAgent = obtenerArchivoLaunchAgentMacOS();
		File parent = launchAgent.getParentFile();
		if (!parent.exists() && !parent.mkdirs()) {
			throw new JacobitusException("No se pudo crear el directorio de inicio automático.");
		}
		StringBuilder argumentos = new StringBuilder();
		argumentos.append("        <string>").append(escaparXml(obtenerEjecutableActual().getAbsolutePath())).append("</string>\n");
		if (Config.getInstance().isTrayIconEnabled()) {
			argumentos.append("        <string>").append(ARGUMENTO_SEGUNDO_PLANO).append("</string>\n");
		}
		String contenido = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n"
				+ "<plist version=\"1.0\">\n"
				+ "<dict>\n"
				+ "    <key>Label</key>\n"
				+ "    <string>" + MACOS_LAUNCH_AGENT_LABEL + "</string>\n"
				+ "    <key>ProgramArguments</key>\n"
				+ "    <array>\n"
				+ argumentos
				+ "    </array>\n"
				+ "    <key>RunAtLoad</key>\n"
				+ "    <true/>\n"
				+ "</dict>\n"
				+ "</plist>\n";
		try {
			Files.write(launchAgent.toPath(), contenido.getBytes(StandardCharsets.UTF_8));
			// Enables the label after writing, undoing a previous desactivarMacOS. Its result is
			// ignored, and a failure to start launchctl returns exit code 1 instead of throwing.
			ejecutarMacOS(false, "launchctl", "enable", "gui/" + obtenerUidMacOS() + "/" + MACOS_LAUNCH_AGENT_LABEL);
		} catch (IOException ex) {
			throw new JacobitusException("No se pudo configurar el inicio automático.");
		}
	}

	/**
	 * Disables the label before deleting the plist. It does so even when no plist exists, and the
	 * disabled state remains until activarMacOS enables it again.
	 */
	private static void desactivarMacOS() {
		ejecutarMacOS(false, "launchctl", "disable", "gui/" + obtenerUidMacOS() + "/" + MACOS_LAUNCH_AGENT_LABEL);
		Path path = obtenerArchivoLaunchAgentMacOS().toPath();
		if (!Files.exists(path)) {
			return;
		}
		try {
			Files.delete(path);
		} catch (IOException ex) {
			throw new JacobitusException("No se pudo desactivar el inicio automático.");
		}
	}

	private static File obtenerArchivoLaunchAgentMacOS() {
		return new File(new File(System.getProperty("user.home"), "Library/LaunchAgents"), MACOS_LAUNCH_AGENT_FILE_NAME);
	}

	/**
	 * Looks for a line holding the quoted label and "=> true". A failed command counts as not
	 * disabled.
	 */
	private static boolean estaDesactivadoPorMacOS() {
		ResultadoProceso resultado = ejecutarMacOS(false, "launchctl", "print-disabled", "gui/" + obtenerUidMacOS());
		if (resultado.codigoSalida != 0) {
			return false;
		}
		String[] lineas = resultado.salida.split("\\R");
		for (String linea : lineas) {
			if (linea.contains("\"" + MACOS_LAUNCH_AGENT_LABEL + "\"") && linea.contains("=> true")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Takes the first <true/> and first <false/> after the RunAtLoad key. The result is true only
	 * when <true/> is found and comes first.
	 */
	private static boolean runAtLoadActivadoMacOS(String contenido) {
		int indiceRunAtLoad = contenido.indexOf("<key>RunAtLoad</key>");
		if (indiceRunAtLoad < 0) {
			return false;
		}
		int indiceTrue = contenido.indexOf("<true/>", indiceRunAtLoad);
		int indiceFalse = contenido.indexOf("<false/>", indiceRunAtLoad);
		return indiceTrue >= 0 && (indiceFalse < 0 || indiceTrue < indiceFalse);
	}

	/**
	 * Falls back to the user.name property when id -u fails or prints nothing, and that value is
	 * then used in the gui/ domain.
	 */
	private static String obtenerUidMacOS() {
		ResultadoProceso resultado = ejecutarMacOS(false, "id", "-u");
		if (resultado.codigoSalida == 0 && !resultado.salida.trim().equals("")) {
			return resultado.salida.trim();
		}
		return System.getProperty("user.name");
	}

	/**
	 * & is replaced first, so the entities added by the later replacements are not escaped a
	 * second time.
	 */
	private static String escaparXml(String valor) {
		return valor
				.replace("&", "&amp;")
				.replace("<", "&lt;")
				.replace(">", "&gt;")
				.replace("\"", "&quot;")
				.replace("'", "&apos;");
	}

	/**
	 * Throwing form used for required changes: any nonzero exit code becomes JacobitusException,
	 * carrying stderr or, when stderr is blank, stdout.
	 */
	private static void ejecutarWindows(String... comando) {
		ResultadoProceso resultado = ejecutarWindows(true, comando);
		if (resultado.codigoSalida != 0) {
			String mensaje = resultado.error.trim().isEmpty() ? resultado.salida.trim() : resultado.error.trim();
			throw new JacobitusException("No se pudo configurar el inicio automático. " + mensaje);
		}
	}

	/**
	 * Reads stdout fully, then stderr, then waits for the exit code. An IOException yields exit
	 * code 1 with the message as error instead of throwing. An interrupt restores the thread's
	 * flag and throws.
	 */
	private static ResultadoProceso ejecutarMacOS(boolean registrarError, String... comando) {
		try {
			Process process = new ProcessBuilder(comando).redirectErrorStream(false).start();
			String salida = leer(process.getInputStream());
			String error = leer(process.getErrorStream());
			int codigoSalida = process.waitFor();
			return new ResultadoProceso(codigoSalida, salida, error);
		} catch (IOException ex) {
			if (registrarError) {
				LOGGER.log(Level.WARNING, "No se pudo ejecutar el comando de inicio automatico", ex);
			}
			return new ResultadoProceso(1, "", ex.getMessage());
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
			throw new JacobitusException("Se interrumpió la configuración de inicio automático.");
		}
	}

	/**
	 * Same steps as ejecutarMacOS, but an IOException throws JacobitusException. So even calls
	 * that check the exit code themselves throw when reg cannot be run.
	 */
	private static ResultadoProceso ejecutarWindows(boolean registrarError, String... comando) {
		try {
			Process process = new ProcessBuilder(comando).redirectErrorStream(false).start();
			String salida = leer(process.getInputStream());
			String error = leer(process.getErrorStream());
			int codigoSalida = process.waitFor();
			return new ResultadoProceso(codigoSalida, salida, error);
		} catch (IOException ex) {
			if (registrarError) {
				LOGGER.log(Level.WARNING, "No se pudo ejecutar el comando de inicio automatico", ex);
			}
			throw new JacobitusException("No se pudo ejecutar el comando de configuración de Windows.");
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
			throw new JacobitusException("Se interrumpió la configuración de inicio automático.");
		}
	}

	/**
	 * Decodes with the platform default charset and ends each line with the system line separator.
	 * Closing the reader also closes the stream.
	 */
	private static String leer(InputStream inputStream) throws IOException {
		StringBuilder contenido = new StringBuilder();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, Charset.defaultCharset()))) {
			String linea;
			while ((linea = reader.readLine()) != null) {
				contenido.append(linea).append(System.lineSeparator());
			}
		}
		return contenido.toString();
	}

	/**
	 * Holds the exit code and the captured stdout and stderr of one external command.
	 */
	private static class ResultadoProceso {

		private final int codigoSalida;
		private final String salida;
		private final String error;

		private ResultadoProceso(int codigoSalida, String salida, String error) {
			this.codigoSalida = codigoSalida;
			this.salida = salida;
			this.error = error;
		}
	}
}
