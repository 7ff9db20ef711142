/* Stand-in for the host platform: the filter of a report query: the filter fields' values and the
 * table-head filters of the report's columns. */
package kd.bos.entity.report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class FilterInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private final List<FilterItemInfo> filterItems = new ArrayList<>();
    private final List<FilterItemInfo> tableHeadFilterItems = new ArrayList<>();
    private final java.util.Map<String, kd.bos.orm.query.QFilter> commFilter = new java.util.HashMap<>();

    public List<FilterItemInfo> getFilterItems() {
        return filterItems;
    }

    public List<FilterItemInfo> getTableHeadFilterItems() {
        return tableHeadFilterItems;
    }

    public void addFilterItem(String propName, Object value) {
        FilterItemInfo old = getFilterItem(propName);
        if (old != null) {
            old.setValue(value);
        } else {
            filterItems.add(new FilterItemInfo(propName, value, "="));
        }
    }

    public void addFilterItem(String propName, Object value, String compareType) {
        filterItems.add(new FilterItemInfo(propName, value, compareType));
    }

    public FilterItemInfo getFilterItem(String propName) {
        for (FilterItemInfo item : filterItems) {
            if (item.getPropName().equals(propName)) {
                return item;
            }
        }
        return null;
    }

    public Object getValue(String propName) {
        FilterItemInfo item = getFilterItem(propName);
        return item == null ? null : item.getValue();
    }

    public long getLong(String propName) {
        return DynamicObject.toLong(getValue(propName));
    }

    public String getString(String propName) {
        Object v = getValue(propName);
        return v == null ? null : String.valueOf(v);
    }

    public boolean getBoolean(String propName) {
        FilterItemInfo item = getFilterItem(propName);
        return item != null && item.getBoolean();
    }

    public DynamicObject getDynamicObject(String propName) {
        return (DynamicObject) getValue(propName);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String propName) {
        return (DynamicObjectCollection) getValue(propName);
    }

    /** The table-head filters as QFilters. */
    public List<kd.bos.orm.query.QFilter> getHeadFilters() {
        List<kd.bos.orm.query.QFilter> filters = new ArrayList<>();
        for (FilterItemInfo item : tableHeadFilterItems) {
            filters.add(kd.bos.entity.report.parser.QFilterParserFactory.createQFilterProcessor(item.getCompareType()).buildQFilterByFilterItem(item));
        }
        return filters;
    }

    /** The common filter (the filter grid's condition) by the entity it filters. */
    public java.util.Map<String, kd.bos.orm.query.QFilter> getCommFilter() {
        return commFilter;
    }
}
