/* Stand-in for the host platform: the filter of one column of a list's filter bar. */
package kd.bos.form.events;

import java.util.List;

import kd.bos.orm.query.QFilter;

public class FilterColumnSetFilterEvent extends SetFilterEvent {
    private static final long serialVersionUID = 1L;

    public FilterColumnSetFilterEvent(Object source, String fieldName, List<QFilter> qFilters) {
        super(source, fieldName, qFilters);
    }
}
