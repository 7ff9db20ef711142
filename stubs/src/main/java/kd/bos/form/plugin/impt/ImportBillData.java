/* Stand-in for the host platform: one imported row, as the data entity built from it. */
package kd.bos.form.plugin.impt;

import kd.bos.dataentity.entity.DynamicObject;

public class ImportBillData {
    private final int startIndex;
    private final DynamicObject data;
    private final com.alibaba.fastjson.JSONObject source;

    public ImportBillData(int startIndex, DynamicObject data, com.alibaba.fastjson.JSONObject source) {
        this.startIndex = startIndex;
        this.data = data;
        this.source = source;
    }

    public int getStartIndex() {
        return startIndex;
    }

    /** The row as read from the file; a base-data cell is {importprop, number}. */
    public com.alibaba.fastjson.JSONObject getData() {
        return source;
    }

    /** The data entity built from the row; null when its base data could not be found. */
    public DynamicObject getEntity() {
        return data;
    }
}
