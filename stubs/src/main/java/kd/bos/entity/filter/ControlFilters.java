/* Stand-in for the host platform: the values chosen in a list's filter bar, by field. */
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ControlFilters {
    private final Map<String, List<Object>> filters = new LinkedHashMap<>();

    public void setFilter(String fieldName, List<Object> values) {
        filters.put(fieldName, new ArrayList<>(values));
    }

    /** The values chosen for that field, or null. */
    public List<Object> getFilter(String fieldName) {
        return filters.get(fieldName);
    }
}
