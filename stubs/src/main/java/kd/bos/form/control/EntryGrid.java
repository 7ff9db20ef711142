/* Stand-in for the host platform: the grid of an entry; it keeps its selected rows. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends Control {
    private final List<SelectRowsEventListener> selectListeners = new ArrayList<>();
    private final List<HyperLinkClickListener> hyperListeners = new ArrayList<>();
    private final List<kd.bos.form.control.events.RowClickEventListener> rowClickListeners = new ArrayList<>();
    private int[] selected = new int[0];
    private int focus = -1;

    public IDataModel getModel() {
        return view.getModel();
    }

    public int[] getSelectRows() {
        return selected.clone();
    }

    public void selectRows(int row) {
        selectRows(new int[]{row}, row);
    }

    public void selectRows(int[] rows, int focusRow) {
        selected = rows.clone();
        focus = focusRow;
        state().put("selected", Arrays.toString(selected));
    }

    public EntryState getEntryState() {
        return new EntryState(focus);
    }

    public void clearEntryState() {
        selectRows(new int[0], -1);
    }

    public void addSelectRowsListener(SelectRowsEventListener listener) {
        selectListeners.add(listener);
    }

    private final List<kd.bos.form.control.events.CellClickListener> cellListeners = new ArrayList<>();

    public void addCellClickListener(kd.bos.form.control.events.CellClickListener listener) {
        cellListeners.add(listener);
    }

    /** The user clicked a cell: the row becomes current and the listeners hear it. */
    public void cellClick(String field, int row) {
        getModel().setEntryCurrentRowIndex(key, row);
        kd.bos.form.control.events.CellClickEvent e = new kd.bos.form.control.events.CellClickEvent(this, field, row);
        for (kd.bos.form.control.events.CellClickListener l : new ArrayList<>(cellListeners)) {
            l.cellClick(e);
        }
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperListeners.add(listener);
    }

    public void addRowClickListener(kd.bos.form.control.events.RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public String getEntryKey() {
        return key;
    }

    protected void fireRowClick(kd.bos.form.control.events.RowClickEvent e) {
        for (kd.bos.form.control.events.RowClickEventListener l : new ArrayList<>(rowClickListeners)) {
            l.entryRowClick(e);
        }
    }

    /** The user selected rows: the model's current row moves to the first, and the listeners hear it;
     * selecting a single row is a click on it. */
    public void userSelect(int[] rows) {
        selectRows(rows, rows.length == 0 ? -1 : rows[0]);
        if (rows.length > 0) {
            getModel().setEntryCurrentRowIndex(key, rows[0]);
        }
        SelectRowsEvent e = new SelectRowsEvent(this, Arrays.stream(rows).boxed().collect(Collectors.toList()));
        for (SelectRowsEventListener l : new ArrayList<>(selectListeners)) {
            l.selectRowsChange(e);
        }
        if (rows.length == 1) {
            fireRowClick(new kd.bos.form.control.events.RowClickEvent(this, rows[0]));
        }
    }

    /** The user clicked a hyperlink cell. */
    public void hyperLink(String field, int row) {
        getModel().setEntryCurrentRowIndex(key, row);
        HyperLinkClickEvent e = new HyperLinkClickEvent(this, field, row);
        for (HyperLinkClickListener l : new ArrayList<>(hyperListeners)) {
            l.hyperLinkClick(e);
        }
    }
}
