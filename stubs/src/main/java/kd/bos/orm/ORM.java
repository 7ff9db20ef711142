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
}
