/* Stand-in for the host platform: one imported row, as the data entity built from it. */
package kd.bos.form.plugin.impt;

import kd.bos.dataentity.entity.DynamicObject;

public class ImportBillData {
    private final int startIndex;
    private final DynamicObject data;

    public ImportBillData(int startIndex, DynamicObject data) {
        this.startIndex = startIndex;
        this.data = data;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public DynamicObject getData() {
        return data;
    }
}
