/* Stand-in for the host platform: a filter grid: its columns and the rows the user set. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;

public class FilterGrid extends Control {
    private final List<BeforeFilterF7SelectListener> f7Listeners = new ArrayList<>();
    private final FilterGridState state = new FilterGridState();

    /** What the grid holds, as the host names it inside the grid. */
    public static class FilterGridState extends kd.bos.form.control.FilterGridState {
    }
    private String entityNumber;
    private List<Map<String, Object>> filterColumns = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeFilterF7SelectListener listener) {
        f7Listeners.add(listener);
    }

    public List<BeforeFilterF7SelectListener> getBeforeF7SelectListeners() {
        return f7Listeners;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
        state().put("entity", entityNumber);
    }

    public List<Map<String, Object>> getFilterColumns() {
        return filterColumns;
    }

    public void setFilterColumns(List<Map<String, Object>> filterColumns) {
        this.filterColumns = filterColumns;
        List<Object> names = new ArrayList<>();
        filterColumns.forEach(c -> names.add(c.get("fieldName")));
        state().put("columns", names);
    }

    public FilterGridState getFilterGridState() {
        return state;
    }

    public void setMainEntityType(kd.bos.entity.MainEntityType mainEntityType) {
        state().put("mainEntityType", mainEntityType == null ? null : mainEntityType.getName());
    }

    public void setFilterFieldKeys(List<String> filterFieldKeys) {
        state().put("filterFieldKeys", filterFieldKeys);
    }

    /** Sets the rows; the page keeps them as the grid's posted data under "<key>_pd" (fieldName, compareType, value). */
    public void SetValue(FilterCondition condition) {
        state.setFilterCondition(condition);
        List<Map<String, Object>> posted = new ArrayList<>();
        condition.getFilterRow().forEach(r -> {
            Map<String, Object> row = new java.util.HashMap<>();
            row.put("fieldName", r.getFieldName());
            row.put("compareType", r.getCompareType());
            posted.add(row);
        });
        view.getService(kd.bos.form.IPageCache.class).put(key + "_pd", com.alibaba.fastjson.JSON.toJSONString(posted));
        state().put("rows", condition.getFilterRow().size());
    }
}
