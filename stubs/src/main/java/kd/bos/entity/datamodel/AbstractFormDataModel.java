/* Stand-in for the host platform: the base of page data models. */
package kd.bos.entity.datamodel;

public abstract class AbstractFormDataModel implements IDataModel {
    /** Creates one entry row per row of the setter, with its values. */
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        int[] rows = batchCreateNewEntryRow(entryKey, setter.getRows().size());
        for (int i = 0; i < rows.length; i++) {
            Object[] values = setter.getRows().get(i);
            for (int f = 0; f < setter.getFields().size(); f++) {
                setValue(setter.getFields().get(f), values[f], rows[i]);
            }
        }
        return rows;
    }
}
