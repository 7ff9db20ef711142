/* Stand-in for the host platform: the rows a report grid shows. */
package kd.bos.report;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class ReportModel {
    private final DynamicObjectCollection rows;

    public ReportModel(DynamicObjectCollection rows) {
        this.rows = rows;
    }

    /** The row at that index (from 0); null when there is none. */
    public DynamicObject getRowData(int row) {
        return rows == null || row < 0 || row >= rows.size() ? null : rows.get(row);
    }

    public int getRowCount() {
        return rows == null ? 0 : rows.size();
    }
}
