/*
 * Sizes TableView columns to fit their measured text, and makes cells cut long values with an
 * ellipsis and show the full text in a tooltip. ajustarColumnas measures the header and each row
 * value, caps the width, then installs the truncating cell factory. ajustarColumnaUnica instead
 * lets one column stretch across the table.
 */
package bo.firmadigital.jacobitus.escritorio.utilidades;

import javafx.scene.control.OverrunStyle;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.text.Text;

public class TableViewHelper {
	private static final double PADDING_COLUMNA = 25d;
	private static final double ANCHO_MAXIMO_COLUMNA = 320d;
	private static final String SIN_SCROLL_HORIZONTAL_STYLE_CLASS = "tabla-sin-scroll-horizontal";
	
    // Constructor privado para evitar instanciación
    private TableViewHelper() {}

    public static <S> void ajustarColumnas(TableView<S> table) {
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        
        for (TableColumn<S, ?> column : table.getColumns()) {
            // The header width is the starting minimum. For example, a 60px header gives 85; a
            // 400px cell value then gives 425, which the cap cuts to 320.
            double maxAncho = maxAnchoTexto(column.getText()) + PADDING_COLUMNA;

            for (S fila : table.getItems()) {
                // Null values are skipped.
                if (column.getCellData(fila) != null) {
                    String valorCelda = column.getCellData(fila).toString();
                    double anchoTexto = maxAnchoTexto(valorCelda) + PADDING_COLUMNA;
                    if (anchoTexto > maxAncho) {
                        maxAncho = anchoTexto;
                    }
                }
            }
            
            // Limitar el ancho máximo de la columna y preferir ajuste del contenido
            column.setPrefWidth(Math.min(maxAncho, ANCHO_MAXIMO_COLUMNA));
            // Truncar texto largo con elipsis y tooltip
            truncarTextoConTooltip(column);
        }
    }
    
    public static <S, T> void truncarTextoConTooltip(TableColumn<S, T> column) {
        // This replaces any cell factory the column already has.
        column.setCellFactory(col -> new TableCell<S, T>() {
            @Override
            protected void updateItem(T item, boolean empty) {
                super.updateItem(item, empty);
                // Cells are reused, so an empty or null cell must clear the text and tooltip left
                // by an earlier item.
                if (empty || item == null) {
                    setText(null);
                    setTooltip(null);
                } else {
                    String texto = item.toString();
                    setText(texto);
                    setTextOverrun(OverrunStyle.ELLIPSIS);
                    setTooltip(new Tooltip(texto));
                }
            }
        });
    }
    
    public static <S, T> void ajustarColumnaUnica(TableView<S> table, TableColumn<S, T> column) {
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        // Removing the min and max limits lets the constrained policy stretch or shrink the column
        // to the table's width.
        column.setMinWidth(0d);
        column.setMaxWidth(Double.MAX_VALUE);
        // The check stops repeated calls from adding the class twice.
        if (!table.getStyleClass().contains(SIN_SCROLL_HORIZONTAL_STYLE_CLASS)) {
            table.getStyleClass().add(SIN_SCROLL_HORIZONTAL_STYLE_CLASS);
        }
        // Cuando la columna se estira por el viewport, el texto debe truncarse con tooltip
        truncarTextoConTooltip(column);
    }

    private static double maxAnchoTexto(String texto) {
        // The width is measured with a detached Text node, which uses its default font.
        return new Text(texto).getLayoutBounds().getWidth();
    }
}
