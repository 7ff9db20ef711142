/*
 * Collects one imported row's outcome through separate setters and copies the four values into a
 * fresh map on each toMap call, so a map already handed out is unaffected when the same instance
 * is refilled for the next row.
 */
package kd.fi.psa.formplugin.anls.jointquery.dto;

import java.util.HashMap;
import java.util.Map;

/**
 * 引入一行的结果：行数据、序号、是否成功与提示
 */
public class BillResult {
    private Map<String, Object> data;
    private int index;
    private Boolean sucess;
    private String message;

    public void setData(Map<String, Object> data) {
        this.data = data;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setSucess(Boolean sucess) {
        this.sucess = sucess;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * 每次给出新的 Map：同一实例会逐行复用
     */
    public Map<String, Object> toMap() {
        // Capacity 8 holds the four entries without resizing, since the default load factor 0.75
        // allows six.
        Map<String, Object> map = new HashMap<>(8);
        map.put("data", data);
        map.put("index", index);
        // The key is spelled success even though the field and setter keep sucess; a Boolean never
        // set gives a null value here.
        map.put("success", sucess);
        map.put("message", message);
        return map;
    }
}
