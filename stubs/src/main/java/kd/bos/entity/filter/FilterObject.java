/* Stand-in for the host platform: what a FilterBuilder made of a filter grid's rows: the filter text
 * and the fields the rows name. */
package kd.bos.entity.filter;

import java.util.LinkedHashMap;
import java.util.Map;

public class FilterObject {
    private final Map<String, FilterField> allFilterFields = new LinkedHashMap<>();
    private String filter = "";

    public String getFilter() {
        return filter;
    }

    void setFilter(String filter) {
        this.filter = filter;
    }

    public Map<String, FilterField> getAllFilterFields() {
        return allFilterFields;
    }
}
