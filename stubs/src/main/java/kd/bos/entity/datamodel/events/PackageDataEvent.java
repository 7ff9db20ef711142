/* Stand-in for the host platform: packing a grid's cells for the client. The source is the column of a
 * cell, with the row's data; a plug-in may give the cell's shown text, or name columns whose cells are
 * no link. */
package kd.bos.entity.datamodel.events;

import java.util.EventObject;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

public class PackageDataEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final Set<String> noLinkKey = new LinkedHashSet<>();
    private transient DynamicObject rowData;
    private Object formatValue;

    public PackageDataEvent(Object source) {
        super(source);
    }

    public PackageDataEvent(Object source, DynamicObject rowData) {
        super(source);
        this.rowData = rowData;
    }

    public PackageDataEvent(Object column, DynamicObject rowData, Object formatValue) {
        super(column);
        this.rowData = rowData;
        this.formatValue = formatValue;
    }

    public Set<String> getNoLinkKey() {
        return noLinkKey;
    }

    public DynamicObject getRowData() {
        return rowData;
    }

    public Object getFormatValue() {
        return formatValue;
    }

    public void setFormatValue(Object formatValue) {
        this.formatValue = formatValue;
    }
}
