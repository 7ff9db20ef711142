/* Stand-in for the host platform: raw SQL on a database. Only the column-store summary statements of
 * the data query are served, answered from the store by host.Sql. */
package kd.bos.db;

import kd.bos.algo.DataSet;

public class DB {
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return host.Sql.query(sql);
    }

    /** A new id from the store's sequence. */
    public static long genGlobalLongId() {
        return host.Store.newId();
    }

    public static boolean execute(DBRoute route, String sql) {
        host.Sql.execute(sql);
        return true;
    }
}
