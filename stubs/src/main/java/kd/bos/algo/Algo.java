/* Stand-in for the host platform: makes in-memory data sets from rows. */
package kd.bos.algo;

import java.util.List;

public class Algo {
    public static Algo create(String algoKey) {
        return new Algo();
    }

    public DataSet createDataSet(List<Object[]> rows, RowMeta meta) {
        return new host.MemDataSet(meta, new java.util.ArrayList<>(rows));
    }
}
