/* Stand-in for the host platform: the event that a list's filter bar is built. */
package kd.bos.form.events;

import java.util.List;

import kd.bos.filter.FilterColumn;

public class FilterContainerInitArgs {
    private final FilterContainerInitEvent event;

    public FilterContainerInitArgs(List<FilterColumn> columns) {
        this.event = new FilterContainerInitEvent(columns);
    }

    public FilterContainerInitEvent getFilterContainerInitEvent() {
        return event;
    }

    /** The column of the filter bar on that field, or null. */
    public FilterColumn getFilterColumn(String fieldName) {
        for (FilterColumn column : getCommonFilterColumns()) {
            if (fieldName.equals(column.getFieldName())) {
                return column;
            }
        }
        return null;
    }

    /** The scheme (advanced) filter's columns; the stand-in has one filter bar, so the same columns. */
    public List<FilterColumn> getSchemeFilterColumns() {
        return getCommonFilterColumns();
    }

    public List<FilterColumn> getCommonFilterColumns() {
        return event.getCommonFilterColumns();
    }
}
