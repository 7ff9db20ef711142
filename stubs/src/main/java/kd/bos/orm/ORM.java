/* Stand-in for the host platform: the object-relational reader, over the store (host.Query). */
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return host.Query.dataSet(entityName, selectFields, filters, orderBy, -1);
    }

    public int count(String algoKey, String entityName, QFilter[] filters) {
        return host.Query.find(entityName, filters, null, -1).size();
    }

    /** The data set's rows as plain objects, one property per column. */
    public kd.bos.dataentity.entity.DynamicObjectCollection toPlainDynamicObjectCollection(DataSet ds) {
        kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type = new kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType("plain");
        for (kd.bos.algo.Field f : ds.getRowMeta().getFields()) {
            type.addProperty(new kd.bos.dataentity.metadata.dynamicobject.DynamicProperty(f.getName(), Object.class, null));
        }
        kd.bos.dataentity.entity.DynamicObjectCollection rows = new kd.bos.dataentity.entity.DynamicObjectCollection(type, null);
        for (kd.bos.algo.Row r : ds) {
            kd.bos.dataentity.entity.DynamicObject row = new kd.bos.dataentity.entity.DynamicObject(type);
            for (int i = 0; i < ds.getRowMeta().getFieldCount(); i++) {
                row.set(ds.getRowMeta().getField(i).getName(), r.get(i));
            }
            rows.add(row);
        }
        return rows;
    }
}
