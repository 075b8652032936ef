/*
 * Hides a context menu on any mouse press in its owner scene, while letting that press still reach
 * the control underneath.
 */
package bo.firmadigital.jacobitus.escritorio.utilidades;

import javafx.scene.Scene;
import javafx.scene.control.ContextMenu;
import javafx.scene.input.MouseEvent;

public final class MenuContextualHelper {
	private MenuContextualHelper() {}

	public static void cerrarAlHacerClicFuera(ContextMenu menu, Scene escenaPropietaria) {
		menu.setAutoHide(true);
		menu.setConsumeAutoHidingEvents(false);
		escenaPropietaria.addEventFilter(MouseEvent.MOUSE_PRESSED, event -> {
			if (menu.isShowing()) menu.hide();
		});
	}
}
