/*
 * Builds new records of one entity from the inherited rows and field list. The build method
 * creates one record per row, applies the shared values collected through PropsCommon, then
 * applies the row's own values. It stores the result for getDynamicObjects. Field lists may nest
 * entry definitions, which are filled recursively, and every write goes through setValue.
 */
package kd.fi.psa.common.base.template;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 构建实体数据(DynamicObject)的模板
 */
public class FAFDynamicObjectTemplate extends FAFTemplate {

    private final String entityNumber;
    private final Map<String, Object> commonValues = new LinkedHashMap<>();
    /**
     * Set to an empty array until build runs, so getDynamicObjects never returns null.
     */
    private DynamicObject[] dynamicObjects = new DynamicObject[0];

    private FAFDynamicObjectTemplate(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public static FAFDynamicObjectTemplate create(String entityNumber) {
        return new FAFDynamicObjectTemplate(entityNumber);
    }

    public PropsCommon propsCommon() {
        return new PropsCommon();
    }

    @Override
    public DynamicObject[] getDynamicObjects() {
        return dynamicObjects;
    }

    @Override
    protected void build() {
        List<DynamicObject> result = new ArrayList<>(rows.size());
        for (Object[] values : rows) {
            DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entityNumber);
            // Shared values go first, so a row value for the same field overwrites them.
            commonValues.forEach((k, v) -> setValue(obj, k, v));
            fill(obj, fields, values);
            result.add(obj);
        }
        dynamicObjects = result.toArray(new DynamicObject[0]);
    }

    private static void fill(DynamicObject obj, Object[] fieldList, Object[] values) {
        // Stops at the shorter of the field list and the value row; extra fields or values are
        // ignored.
        for (int i = 0; i < fieldList.length && i < values.length; i++) {
            if (fieldList[i] instanceof Object[]) {
                Object[] entryFields = (Object[]) fieldList[i];
                // An entry definition lists field names with the entry key last, e.g. {a, b,
                // entryentity}. Its value is an array of rows, and each row fills a and b in a new
                // entry row.
                String entryKey = String.valueOf(entryFields[entryFields.length - 1]);
                DynamicObjectCollection entry = obj.getDynamicObjectCollection(entryKey);
                Object[] names = new Object[entryFields.length - 1];
                System.arraycopy(entryFields, 0, names, 0, names.length);
                for (Object row : (Object[]) values[i]) {
                    fill(entry.addNew(), names, (Object[]) row);
                }
            } else {
                setValue(obj, String.valueOf(fieldList[i]), values[i]);
            }
        }
    }

    /**
     * 按字段类型写值："x_id" 写基础资料 x 的 id，0 表示空引用
     */
    private static void setValue(DynamicObject obj, String field, Object value) {
        DynamicObjectType type = obj.getDynamicObjectType();
        String name = field;
        // A field x_id with no property of its own maps to property x; a field that exists is used
        // as is.
        if (type.getProperty(field) == null && field.endsWith("_id")) {
            name = field.substring(0, field.length() - 3);
        }
        IDataEntityProperty property = type.getProperty(name);
        // Characters become one-letter strings, so '1' is treated like "1" below.
        Object v = value instanceof Character ? String.valueOf(value) : value;
        if (property instanceof BasedataProp) {
            // Null, empty text or numeric zero clear the reference. A DynamicObject is stored as
            // is, and any other value, e.g. 123L, is loaded as the base entity's primary key.
            boolean empty = v == null || "".equals(v) || v instanceof Number && ((Number) v).longValue() == 0L;
            v = empty ? null : v instanceof DynamicObject ? v
                : BusinessDataServiceHelper.loadSingle(v, ((BasedataProp) property).getBaseEntityId());
        } else if (property instanceof BooleanProp && !(v instanceof Boolean)) {
            // For boolean fields, non-boolean values are true only for 1 or for true in any letter
            // case; Y or 0 give false.
            v = "1".equals(String.valueOf(v)) || "true".equalsIgnoreCase(String.valueOf(v));
        }
        obj.set(name, v);
    }

    /**
     * 各行共用的字段值
     */
    public class PropsCommon {
        public PropsCommon put(String field, Object value) {
            commonValues.put(field, value);
            return this;
        }

        public FAFDynamicObjectTemplate template() {
            return FAFDynamicObjectTemplate.this;
        }
    }
}
