/* Stand-in for the host platform: a list is about to read its rows; plug-ins add filters and order. */
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class SetFilterEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final List<QFilter> qFilters;
    private String orderBy;
    private String fieldName;

    /** The filter of one column of a list's filter bar (its source is the column). */
    public SetFilterEvent(Object source, String fieldName, List<QFilter> qFilters) {
        this(source, qFilters);
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public SetFilterEvent(Object source, List<QFilter> qFilters) {
        super(source);
        this.qFilters = qFilters;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public List<QFilter> getCustomQFilters() {
        return qFilters;
    }

    public void addCustomQFilter(QFilter filter) {
        qFilters.add(filter);
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }
}
