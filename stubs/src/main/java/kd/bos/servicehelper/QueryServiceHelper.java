/* Stand-in for the host platform: queries over the in-memory store; rows hold the selected paths. */
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return host.Query.select(entity, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        return host.Query.select(entity, selectFields, filters, orderBy, -1);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        return host.Query.select(entity, selectFields, filters, orderBy, top);
    }

    /**
     * The algoKey argument is ignored in this stub, and the call runs like the four-argument query
     * with an order.
     */
    public static DynamicObjectCollection query(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy) {
        return host.Query.select(entity, selectFields, filters, orderBy, -1);
    }

    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = host.Query.select(entity, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static kd.bos.algo.DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy) {
        return host.Query.dataSet(entity, selectFields, filters, orderBy, -1);
    }

    public static kd.bos.algo.DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        return host.Query.dataSet(entity, selectFields, filters, orderBy, top);
    }

    public static java.util.List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int top) {
        java.util.List<Object> pks = new java.util.ArrayList<>();
        for (DynamicObject row : host.Query.find(entity, filters, orderBy, top)) {
            pks.add(row.getPkValue());
        }
        return pks;
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !host.Query.find(entity, filters, null, 1).isEmpty();
    }

    public static boolean exists(String entity, Object pk) {
        return host.Store.exists(entity, pk);
    }
}
