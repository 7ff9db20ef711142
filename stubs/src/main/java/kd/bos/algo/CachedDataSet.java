/* Stand-in for the host platform: a data set kept in the cache under an id; it is read back as a new
 * data set. */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class CachedDataSet {
    private final String cacheId = UUID.randomUUID().toString();
    private final RowMeta rowMeta;
    private final List<Object[]> rows = new ArrayList<>();

    CachedDataSet(DataSet dataSet) {
        this.rowMeta = dataSet.getRowMeta();
        for (Row row : dataSet) {
            Object[] values = new Object[rowMeta.getFieldCount()];
            for (int i = 0; i < values.length; i++) {
                values[i] = row.get(i);
            }
            rows.add(values);
        }
        Algo.CACHE.put(cacheId, this);
    }

    public String getCacheId() {
        return cacheId;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    public int getRowCount() {
        return rows.size();
    }

    public DataSet toDataSet(Algo algo, boolean autoClose) {
        List<Object[]> copy = new ArrayList<>();
        rows.forEach(r -> copy.add(r.clone()));
        return new host.MemDataSet(rowMeta, copy);
    }
}
