/* Stand-in for the host platform: a click on a hyperlink cell. */
package kd.bos.form.events;

import java.util.EventObject;

public class HyperLinkClickEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final String fieldName;
    private final int rowIndex;

    public HyperLinkClickEvent(Object source, String fieldName, int rowIndex) {
        super(source);
        this.fieldName = fieldName;
        this.rowIndex = rowIndex;
    }

    public String getFieldName() {
        return fieldName;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    private kd.bos.dataentity.entity.DynamicObject rowData;

    public kd.bos.dataentity.entity.DynamicObject getRowData() {
        return rowData;
    }

    public void setRowData(kd.bos.dataentity.entity.DynamicObject rowData) {
        this.rowData = rowData;
    }
}
