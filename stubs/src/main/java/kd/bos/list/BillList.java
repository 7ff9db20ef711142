/* Stand-in for the host platform: the grid of a list page. */
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;

public class BillList extends Control {
    public ListSelectedRowCollection getSelectedRows() {
        return ((IListView) view).getSelectedRows();
    }

    public void refresh() {
        ((IListView) view).refresh();
    }

    public void clearSelection() {
        ((IListView) view).clearSelection();
    }

    public String getEntityId() {
        return ((host.ListView) view).getBillFormId();
    }

    /** The primary key of the row last clicked or selected. */
    public Object getFocusRowPkId() {
        return ((host.ListView) view).focusPk();
    }
}
