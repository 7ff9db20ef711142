/*
 * Captures one field change from a property-changed event so it can travel as JSON. The
 * constructors keep only the first entry of the change set. On serialization the raw values are
 * hidden and replaced by getters that pass them through plain, which shrinks base-data objects to
 * their key.
 */
package kd.fi.psa.common.base.dto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.annotation.JSONField;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

/**
 * 字段变更：取值为变更时的原值；经 JSON 往返时基础资料记为 {id}，多选基础资料记为 [{fbasedataid:{id}}]
 */
public class ChangeDataDTO {
    private String propName;
    private Object newValue;
    private Object oldValue;
    private int rowIndex;

    public ChangeDataDTO() {
    }

    public ChangeDataDTO(PropertyChangedArgs e) {
        this(e.getProperty().getName(), e.getChangeSet());
    }

    public ChangeDataDTO(String propName, ChangeData[] changeSet) {
        this.propName = propName;
        // Only index 0 is read, so a multi-row change set keeps its first row and an empty one
        // throws ArrayIndexOutOfBoundsException.
        this.newValue = changeSet[0].getNewValue();
        this.oldValue = changeSet[0].getOldValue();
        this.rowIndex = changeSet[0].getRowIndex();
    }

    private static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            // A base-data object becomes {id: key}, dropping every other property.
            Map<String, Object> ref = new HashMap<>(2);
            ref.put("id", ((DynamicObject) value).getPkValue());
            return ref;
        }
        if (value instanceof DynamicObjectCollection) {
            List<Object> rows = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) value) {
                Map<String, Object> item = new HashMap<>(2);
                // Each row of a multi-select collection is reduced to its fbasedataid reference,
                // so a row with nothing there gives {fbasedataid: null}.
                item.put("fbasedataid", plain(row.getDynamicObject("fbasedataid")));
                rows.add(item);
            }
            return rows;
        }
        return value;
    }

    public String getPropName() {
        return propName;
    }

    public void setPropName(String propName) {
        this.propName = propName;
    }

    @JSONField(name = "newValue")
    public Object getNewValueJson() {
        return plain(newValue);
    }

    @JSONField(name = "oldValue")
    public Object getOldValueJson() {
        return plain(oldValue);
    }

    /**
     * Kept out of JSON so the raw object is not written; getNewValueJson writes the plain form
     * under the same name.
     */
    @JSONField(serialize = false)
    public Object getNewValue() {
        return newValue;
    }

    /**
     * After a JSON round trip this receives the plain form, so newValue then holds maps and lists,
     * not DynamicObjects; the same holds for oldValue.
     */
    public void setNewValue(Object newValue) {
        this.newValue = newValue;
    }

    @JSONField(serialize = false)
    public Object getOldValue() {
        return oldValue;
    }

    public void setOldValue(Object oldValue) {
        this.oldValue = oldValue;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }
}
