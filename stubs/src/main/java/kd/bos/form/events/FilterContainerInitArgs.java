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

    public List<FilterColumn> getCommonFilterColumns() {
        return event.getCommonFilterColumns();
    }

    /** The columns of the filter scheme. */
    public List<FilterColumn> getSchemeFilterColumns() {
        List<FilterColumn> columns = new java.util.ArrayList<>();
        for (FilterColumn column : getCommonFilterColumns()) {
            if (column instanceof kd.bos.filter.SchemeFilterColumn) {
                columns.add(column);
            }
        }
        return columns;
    }
}
