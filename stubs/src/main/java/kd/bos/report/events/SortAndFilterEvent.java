/* Stand-in for the host platform: whether a report column may be sorted and filtered in its head. */
package kd.bos.report.events;

public class SortAndFilterEvent {
    private String columnName;
    private boolean filter;
    private boolean sort;

    public SortAndFilterEvent(String columnName) {
        this.columnName = columnName;
    }

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public boolean isFilter() {
        return filter;
    }

    public void setFilter(boolean filter) {
        this.filter = filter;
    }

    public boolean isSort() {
        return sort;
    }

    public void setSort(boolean sort) {
        this.sort = sort;
    }
}
