/* Stand-in for the host platform: the data-set engine's entry. It builds in-memory data sets
 * (host.MemDataSet) and keeps cached data sets by id, in memory. */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Algo {
    private static final Map<String, CachedDataSet> CACHE = new ConcurrentHashMap<>();
    private final String name;

    private Algo(String name) {
        this.name = name;
    }

    public static Algo create(String name) {
        return new Algo(name);
    }

    public String getName() {
        return name;
    }

    public DataSetBuilder createDataSetBuilder(RowMeta rowMeta) {
        return new DataSetBuilder(rowMeta);
    }

    /** The cached data set of that id; an unknown or expired id throws AlgoException. */
    public static CachedDataSet getCacheDataSet(String cacheId) {
        CachedDataSet cached = cacheId == null ? null : CACHE.get(cacheId);
        if (cached == null) {
            throw new AlgoException("cached data set not found: " + cacheId);
        }
        return cached;
    }

    /** Caches the rows of a data set and gives its id (the host's DataSet.cache). */
    public static String cache(DataSet dataSet) {
        List<Object[]> rows = new ArrayList<>();
        for (Row row : dataSet) {
            Object[] values = new Object[dataSet.getRowMeta().getFieldCount()];
            for (int i = 0; i < values.length; i++) {
                values[i] = row.get(i);
            }
            rows.add(values);
        }
        String id = java.util.UUID.randomUUID().toString();
        CACHE.put(id, new CachedDataSet(dataSet.getRowMeta(), rows));
        return id;
    }

    public static class DataSetBuilder {
        private final RowMeta rowMeta;
        private final List<Object[]> rows = new ArrayList<>();

        DataSetBuilder(RowMeta rowMeta) {
            this.rowMeta = rowMeta;
        }

        public DataSetBuilder append(Object[] row) {
            rows.add(row);
            return this;
        }

        public DataSet build() {
            return new host.MemDataSet(rowMeta, rows);
        }
    }
}
