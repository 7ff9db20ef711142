/* Stand-in for the host platform: a card entry; row clicks go to its listeners. */
package kd.bos.form.cardentry;

import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;

public class CardEntry extends EntryGrid {
    public void selectRows(int row, boolean focus) {
        selectRows(new int[]{row}, row);
    }

    /** A click on a row: it becomes the current row, and the listeners hear it. */
    public void entryRowClick(int row) {
        getModel().setEntryCurrentRowIndex(key, row);
        RowClickEvent e = new RowClickEvent(this, row);
        fireRowClick(e);
    }
}
