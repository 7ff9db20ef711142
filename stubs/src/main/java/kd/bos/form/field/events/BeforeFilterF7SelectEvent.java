/* Stand-in for the host platform: an F7 of a filter column is about to open. */
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class BeforeFilterF7SelectEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final String fieldName;
    private final List<QFilter> customQFilters = new ArrayList<>();
    private boolean cancel;
    private String refEntityId;

    public BeforeFilterF7SelectEvent(Object source, String fieldName) {
        super(source);
        this.fieldName = fieldName;
    }

    public BeforeFilterF7SelectEvent(Object source, String fieldName, String refEntityId) {
        this(source, fieldName);
        this.refEntityId = refEntityId;
    }

    /** The base data the F7 lists. */
    public String getRefEntityId() {
        return refEntityId;
    }

    public List<QFilter> getQfilters() {
        return customQFilters;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void addCustomQFilter(QFilter filter) {
        customQFilters.add(filter);
    }

    public List<QFilter> getCustomQFilters() {
        return customQFilters;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
