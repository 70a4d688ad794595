/*
 * Table model for editing inclusion windows as four text columns that keeps a blank row at the
 * bottom for new input: filling that row appends another blank row, and clearing every cell of an
 * earlier row removes that row.
 */
package brataza;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;

public class InclusionTableModel extends DefaultTableModel {
    /**
     * Passed as the value of each new row; DefaultTableModel copies its entries into a fresh row
     * vector.
     */
    public static final String[] EMPTY_ROW = {"", "", "", ""};

    private static final String MZ_BEGIN_NAME = "m/z begin";
    private static final int MZ_BEGIN_INDEX = 0;

    private static final String MZ_END_NAME = "m/z end";
    private static final int MZ_END_INDEX = 1;

    private static final String RETENTION_TIME_BEGIN_NAME = "Elution time begin";
    private static final int RETENTION_TIME_BEGIN_INDEX = 2;

    private static final String RETENTION_TIME_END_NAME = "Elution time end";
    private static final int RETENTION_TIME_END_INDEX = 3;

    public InclusionTableModel() {
        super(new String[]{MZ_BEGIN_NAME, MZ_END_NAME, RETENTION_TIME_BEGIN_NAME, RETENTION_TIME_END_NAME}, 0);

        this.addRow(EMPTY_ROW);
        this.addTableModelListener(new TableModelListener() {
            @Override
            public void tableChanged(TableModelEvent e) {
                // Reacts only to cell updates. The addRow and removeRow calls below fire insert
                // and delete events, which this check ignores, so the listener does not re-enter
                // its own logic.
                if (e == null || e.getType() != TableModelEvent.UPDATE) {
                    return;
                }

                int changedRow = e.getFirstRow();
                String mzBegin = getValueAt(changedRow, MZ_BEGIN_INDEX).toString().trim();
                String mzEnd = getValueAt(changedRow, MZ_END_INDEX).toString().trim();
                String retentionTimeBegin = getValueAt(changedRow, RETENTION_TIME_BEGIN_INDEX).toString().trim();
                String retentionTimeEnd = getValueAt(changedRow, RETENTION_TIME_END_INDEX).toString().trim();

                // Any row above the last is removed once all four of its cells are blank after
                // trimming.
                if (changedRow < getRowCount() - 1) {
                    if (mzBegin.isEmpty() && mzEnd.isEmpty() && retentionTimeBegin.isEmpty() && retentionTimeEnd.isEmpty()) {
                        removeRow(changedRow);
                    }

                    return;
                }

                // An edit to the last row that leaves any text appends a new blank row, keeping a
                // blank row at the end.
                if (!(mzBegin.isEmpty() && mzEnd.isEmpty() && retentionTimeBegin.isEmpty() && retentionTimeEnd.isEmpty())) {
                    addRow(EMPTY_ROW);
                }
            }
        });
    }
}
