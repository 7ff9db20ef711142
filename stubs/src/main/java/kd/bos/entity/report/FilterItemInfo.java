/* Stand-in for the host platform: one filter value of a report query. */
package kd.bos.entity.report;

import java.io.Serializable;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

public class FilterItemInfo implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;
    private String propName;
    private Object value;
    private String compareType = "=";

    public FilterItemInfo() {
    }

    public FilterItemInfo(String propName, Object value, String compareType) {
        this.propName = propName;
        this.value = value;
        this.compareType = compareType;
    }

    public String getPropName() {
        return propName;
    }

    public void setPropName(String propName) {
        this.propName = propName;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public String getCompareType() {
        return compareType;
    }

    public void setCompareType(String compareType) {
        this.compareType = compareType;
    }

    public boolean getBoolean() {
        return value instanceof Boolean ? (Boolean) value : "true".equals(String.valueOf(value)) || "1".equals(String.valueOf(value));
    }

    public long getLong() {
        return DynamicObject.toLong(value);
    }

    public String getString() {
        return value == null ? null : String.valueOf(value);
    }

    public Date getDate() {
        return (Date) value;
    }

    public DynamicObject getDynamicObject() {
        return (DynamicObject) value;
    }

    @Override
    public FilterItemInfo clone() {
        return new FilterItemInfo(propName, value, compareType);
    }
}
