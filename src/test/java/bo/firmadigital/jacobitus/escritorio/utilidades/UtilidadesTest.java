/*
 * Checks the table and context-menu helpers on the FX thread, with each test building its own
 * controls inside Programa.enFx. The table test drives a cell by hand through updateTableColumn,
 * updateTableView and updateIndex, because the table is never shown and skins would not create
 * cells.
 */
package bo.firmadigital.jacobitus.escritorio.utilidades;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bo.firmadigital.jacobitus.escritorio.Programa;

import javafx.beans.property.SimpleStringProperty;
import javafx.event.Event;
import javafx.scene.Scene;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.OverrunStyle;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class UtilidadesTest {

    @BeforeAll
    static void iniciar() throws Exception {
        Programa.iniciar();
    }

    @Test
    void columnasLimitadasConElipsisYTooltip() throws Exception {
        Programa.enFx(() -> {
            TableView<String> tabla = new TableView<>();
            TableColumn<String, String> columna = new TableColumn<>("Archivo");
            columna.setCellValueFactory(fila -> new SimpleStringProperty(fila.getValue()));
            tabla.getColumns().add(columna);
            tabla.getItems().add("documento-con-un-nombre-muy-largo-".repeat(10) + ".pdf");
            // For a single 344-character name, ten copies of a 34-character piece plus ".pdf", the
            // test expects a preferred width of exactly 320.
            TableViewHelper.ajustarColumnas(tabla);
            assertEquals(320d, columna.getPrefWidth());

            // The cell comes from the factory the helper installed, and the updates make it read
            // row 0.
            TableCell<String, String> celda = columna.getCellFactory().call(columna);
            celda.updateTableColumn(columna);
            celda.updateTableView(tabla);
            celda.updateIndex(0);
            assertEquals(tabla.getItems().get(0), celda.getText());
            assertEquals(OverrunStyle.ELLIPSIS, celda.getTextOverrun());
            // The tooltip carries the full text, since the cell may cut it off with an ellipsis.
            assertEquals(celda.getText(), celda.getTooltip().getText());

            TableViewHelper.ajustarColumnaUnica(tabla, columna);
            // Called twice so the count below checks that the style class is not added again.
            TableViewHelper.ajustarColumnaUnica(tabla, columna);
            assertEquals(1, tabla.getStyleClass().stream().filter("tabla-sin-scroll-horizontal"::equals).count());
            return null;
        });
    }

    @Test
    void menuContextualSeCierraAlPulsarFuera() throws Exception {
        Programa.enFx(() -> {
            Stage stage = new Stage();
            Scene escena = new Scene(new StackPane(), 200, 200);
            stage.setScene(escena);
            stage.show();
            ContextMenu menu = new ContextMenu(new MenuItem("Abrir"));
            MenuContextualHelper.cerrarAlHacerClicFuera(menu, escena);
            menu.show(stage, stage.getX() + 10, stage.getY() + 10);
            assertTrue(menu.isShowing());
            // A primary-button press at (5, 5) on the scene root, outside the menu, must close the
            // menu through the handler set up by cerrarAlHacerClicFuera.
            Event.fireEvent(escena.getRoot(), new MouseEvent(MouseEvent.MOUSE_PRESSED, 5, 5, 5, 5,
                    MouseButton.PRIMARY, 1, false, false, false, false, true, false, false, false,
                    false, false, null));
            assertFalse(menu.isShowing());
            // The stage is closed so no window stays open for later tests.
            stage.close();
            return null;
        });
    }
}
