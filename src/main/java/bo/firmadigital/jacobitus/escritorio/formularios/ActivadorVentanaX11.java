/*
 * Brings a window owned by the current process to the front on an X11 display. activarPorTitulo
 * opens a display connection and interns the EWMH atoms. buscarVentana then walks the root
 * window's _NET_CLIENT_LIST and keeps the first window whose _NET_WM_PID equals this process's PID
 * and whose UTF-8 _NET_WM_NAME equals the requested title. activar sends a _NET_ACTIVE_WINDOW
 * client message for that window to the root. Every property read goes through leerPropiedad, and
 * the caller frees each returned buffer with XFree; the display is closed in a finally block.
 */
package bo.firmadigital.jacobitus.escritorio.formularios;

import bo.firmadigital.jacobitus.utilidades.SistemaOperativoHelper;

import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.platform.unix.X11;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.NativeLongByReference;
import com.sun.jna.ptr.PointerByReference;

import java.nio.charset.StandardCharsets;
import java.util.logging.Logger;

/**
 * Activa la ventana propia del proceso en un display X11.
 */
class ActivadorVentanaX11 {

    private static final Logger LOG = Logger.getLogger(ActivadorVentanaX11.class.getName());

    /**
     * Count of 32-bit items requested from the client list, so at most 512 window IDs are examined
     * and any windows listed after them are ignored.
     */
    private static final int MAX_VENTANAS = 512;
    /**
     * Limit for the title read in 32-bit units, so up to 4096 bytes of _NET_WM_NAME are fetched. A
     * longer title is cut and can then never equal the expected one.
     */
    private static final int MAX_LONGS_NOMBRE = 1024;

    /**
     * Private constructor, because the class offers only static methods.
     */
    private ActivadorVentanaX11() {
    }

    /**
     * Intenta elevar la ventana cuyo PID y titulo coincidan.
     * Fuera de Unix no hace nada.
     *
     * @param tituloEsperado titulo exacto de la ventana
     * @return si se envio la solicitud al WM; no garantiza que el WM la obedezca
     */
    static boolean activarPorTitulo(String tituloEsperado) {
        if (!SistemaOperativoHelper.esUnix()) {
            return false;
        }

        X11 x11 = X11.INSTANCE;
        // Passing null opens the display named by the DISPLAY environment variable. A null result
        // means no server could be opened, so there is nothing to close.
        X11.Display display = x11.XOpenDisplay(null);
        if (display == null) {
            return false;
        }

        try {
            // Comparing with each window's _NET_WM_PID means a window of another process that has
            // the same title is never chosen.
            long miPid = ProcessHandle.current().pid();
            X11.Window raiz = x11.XDefaultRootWindow(display);

            // With only_if_exists set to false, the server creates any missing atom, so these
            // calls return an atom even where no window manager has defined it.
            X11.Atom aNetClientList = x11.XInternAtom(display, "_NET_CLIENT_LIST", false);
            X11.Atom aNetWmPid = x11.XInternAtom(display, "_NET_WM_PID", false);
            X11.Atom aNetWmName = x11.XInternAtom(display, "_NET_WM_NAME", false);
            X11.Atom aUtf8String = x11.XInternAtom(display, "UTF8_STRING", false);
            X11.Atom aNetActiveWindow = x11.XInternAtom(display, "_NET_ACTIVE_WINDOW", false);

            X11.Window objetivo = buscarVentana(x11, display, raiz, aNetClientList, aNetWmPid,
                    X11.XA_CARDINAL, aNetWmName, aUtf8String, miPid, tituloEsperado);

            if (objetivo == null) {
                LOG.warning("ActivadorVentanaX11: ventana no encontrada");
                return false;
            }
            activar(x11, display, raiz, objetivo, aNetActiveWindow);
            return true;
        } catch (Exception ex) {
            LOG.warning("ActivadorVentanaX11: " + ex);
            return false;
        } finally {
            // Runs on every path after a successful open, including the early return when no
            // window matches.
            x11.XCloseDisplay(display);
        }
    }

    private static X11.Window buscarVentana(X11 x11, X11.Display display, X11.Window raiz,
                                            X11.Atom aNetClientList, X11.Atom aNetWmPid,
                                            X11.Atom xaCardinal, X11.Atom aNetWmName,
                                            X11.Atom aUtf8String, long miPid,
                                            String tituloEsperado) {
        NativeLongByReference items = new NativeLongByReference();
        // For format-32 properties Xlib returns each item as a C long, which is why the loop below
        // steps by Native.LONG_SIZE and not by 4 bytes.
        Pointer props = leerPropiedad(x11, display, raiz, aNetClientList, X11.XA_WINDOW,
                MAX_VENTANAS, items);
        if (props == null) {
            return null;
        }
        try {
            int cantidad = (int) items.getValue().longValue();
            for (int i = 0; i < cantidad; i++) {
                // On a 64-bit platform LONG_SIZE is 8, so the third window (i = 2) is read at byte
                // offset 16.
                long ventanaId = props.getNativeLong((long) i * Native.LONG_SIZE).longValue();
                X11.Window w = new X11.Window(ventanaId);
                // The PID is checked first, so the larger title read is done only for this
                // process's windows.
                if (coincidePid(x11, display, w, aNetWmPid, xaCardinal, miPid)
                        && coincideTitulo(x11, display, w, aNetWmName, aUtf8String, tituloEsperado)) {
                    return w;
                }
            }
            return null;
        } finally {
            // Frees the client-list buffer even when a match is returned from inside the loop.
            x11.XFree(props);
        }
    }

    private static boolean coincidePid(X11 x11, X11.Display display, X11.Window w,
                                       X11.Atom aNetWmPid, X11.Atom xaCardinal, long miPid) {
        NativeLongByReference items = new NativeLongByReference();
        Pointer props = leerPropiedad(x11, display, w, aNetWmPid, xaCardinal, 1, items);
        if (props == null) {
            return false;
        }
        try {
            // Only the first returned item is compared with this process's PID.
            return props.getNativeLong(0).longValue() == miPid;
        } finally {
            x11.XFree(props);
        }
    }

    private static boolean coincideTitulo(X11 x11, X11.Display display, X11.Window w,
                                          X11.Atom aNetWmName, X11.Atom aUtf8String,
                                          String tituloEsperado) {
        NativeLongByReference items = new NativeLongByReference();
        Pointer props = leerPropiedad(x11, display, w, aNetWmName, aUtf8String,
                MAX_LONGS_NOMBRE, items);
        if (props == null) {
            return false;
        }
        try {
            // With UTF8_STRING the property has format 8, so the item count is the byte length to
            // decode.
            int len = (int) items.getValue().longValue();
            // An empty name becomes null, which never equals the expected title.
            String nombre = len <= 0 ? null
                    : new String(props.getByteArray(0, len), StandardCharsets.UTF_8);
            return tituloEsperado.equals(nombre);
        } finally {
            x11.XFree(props);
        }
    }

    private static Pointer leerPropiedad(X11 x11, X11.Display display, X11.Window w,
                                         X11.Atom property, X11.Atom reqType, int maxLongItems,
                                         NativeLongByReference nItems) {
        X11.AtomByReference actualType = new X11.AtomByReference();
        IntByReference actualFormat = new IntByReference();
        NativeLongByReference bytesAfter = new NativeLongByReference();
        PointerByReference prop = new PointerByReference();

        // Offset 0 with length maxLongItems reads the start of the property. actualType,
        // actualFormat and bytesAfter are filled in but never consulted, so any data past the
        // limit is dropped.
        int status = x11.XGetWindowProperty(display, w, property, new NativeLong(0),
                new NativeLong(maxLongItems), false, reqType, actualType, actualFormat,
                nItems, bytesAfter, prop);
        // A non-Success status gives null, meaning nothing to free. Otherwise the returned buffer
        // belongs to the caller, which must XFree it.
        if (status != X11.Success) {
            return null;
        }
        return prop.getValue();
    }

    private static void activar(X11 x11, X11.Display display, X11.Window raiz, X11.Window objetivo,
                                X11.Atom aNetActiveWindow) {
        X11.XClientMessageEvent ev = new X11.XClientMessageEvent();
        ev.type = X11.ClientMessage;
        ev.display = display;
        ev.window = objetivo;
        ev.message_type = aNetActiveWindow;
        // Format 32 makes the five data slots longs, as the _NET_ACTIVE_WINDOW message uses them.
        ev.format = 32;
        ev.data.setType(NativeLong[].class);
        ev.data.l[0] = new NativeLong(2); // 2 = fuente: pager/usuario
        // Slot 1 is the timestamp and slot 2 the currently active window; zero leaves both
        // unspecified.
        ev.data.l[1] = new NativeLong(0);
        ev.data.l[2] = new NativeLong(0);
        ev.data.l[3] = new NativeLong(0);
        ev.data.l[4] = new NativeLong(0);
        ev.write(); // copia los campos a memoria nativa antes de anidarla en el XEvent

        X11.XEvent event = new X11.XEvent();
        // Selecting the xclient member makes write() lay the client message out in the union's
        // native memory.
        event.setType(X11.XClientMessageEvent.class);
        event.xclient = ev;
        event.write();

        // Sent to the root with propagate set to false and the substructure masks, so the window
        // manager listening on the root gets the request rather than the target window.
        x11.XSendEvent(display, raiz, 0,
                new NativeLong(X11.SubstructureRedirectMask | X11.SubstructureNotifyMask), event);
        // Pushes the queued request to the server at once instead of leaving it in Xlib's output
        // buffer.
        x11.XFlush(display);
    }
}
