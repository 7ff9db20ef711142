/* Stand-in for the host platform: an imported row as read from the file; an entry row's mapper has the
 * mapper of its header row as parent. */
package kd.bos.form.operate.imptapi;

import java.util.Map;

public class RowMapper {
    private final Map<String, Object> sourceObj;

    public RowMapper(Map<String, Object> sourceObj) {
        this.sourceObj = sourceObj;
    }

    public RowMapper(Map<String, Object> sourceObj, RowMapper parent) {
        this(sourceObj);
        this.parent = parent;
    }

    private RowMapper parent;

    /** The row this entry row belongs to; null for a bill's own row. */
    public RowMapper getParent() {
        return parent;
    }

    public void setParent(RowMapper parent) {
        this.parent = parent;
    }

    public Map<String, Object> getSourceObj() {
        return sourceObj;
    }
}
