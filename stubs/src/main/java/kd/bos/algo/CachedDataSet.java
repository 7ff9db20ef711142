/* Stand-in for the host platform: a data set cached by id (Algo.cache); each read gives a fresh copy. */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

public class CachedDataSet {
    private final RowMeta rowMeta;
    private final List<Object[]> rows;

    CachedDataSet(RowMeta rowMeta, List<Object[]> rows) {
        this.rowMeta = rowMeta;
        this.rows = rows;
    }

    public DataSet toDataSet(Algo algo, boolean closeOnFinish) {
        return new host.MemDataSet(rowMeta, new ArrayList<>(rows));
    }
}
