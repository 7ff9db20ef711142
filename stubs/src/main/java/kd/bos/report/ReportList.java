/* Stand-in for the host platform: the grid of a report; hyperlink clicks go to its listeners. */
package kd.bos.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.events.HyperLinkClickListener;

public class ReportList extends Control {
    private final List<HyperLinkClickListener> hyperListeners = new ArrayList<>();

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperListeners.add(listener);
    }

    public List<HyperLinkClickListener> getHyperListeners() {
        return hyperListeners;
    }

    public void refresh() {
        ((IReportView) view).refresh();
    }

    private final List<kd.bos.form.control.events.RowClickEventListener> rowClickListeners = new ArrayList<>();
    private int focusRow = -1;

    public void addRowClickListener(kd.bos.form.control.events.RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public List<kd.bos.form.control.events.RowClickEventListener> getRowClickListeners() {
        return rowClickListeners;
    }

    public kd.bos.form.control.EntryState getEntryState() {
        // In this stub the focus row is only the row last passed to clickRow, and -1 before any
        // click, unlike the platform, where the client grid sets it.
        return new kd.bos.form.control.EntryState(focusRow);
    }

    /** The user clicks a row of the grid. */
    public void clickRow(int row) {
        focusRow = row;
        kd.bos.form.control.events.RowClickEvent e = new kd.bos.form.control.events.RowClickEvent(this, row);
        for (kd.bos.form.control.events.RowClickEventListener l : new ArrayList<>(rowClickListeners)) {
            l.entryRowClick(e);
        }
    }

    /** The rows the grid shows. */
    public ReportModel getReportModel() {
        return new ReportModel(((host.ReportView) view).rows());
    }
}
