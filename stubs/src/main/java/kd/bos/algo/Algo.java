/* Stand-in for the host platform: the data-set engine's entry. Data sets are built in memory
 * (host.MemDataSet); cached data sets are kept by id in this process. */
package kd.bos.algo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Algo {
    static final Map<String, CachedDataSet> CACHE = new ConcurrentHashMap<>();

    private final String key;

    private Algo(String key) {
        this.key = key;
    }

    public static Algo create(String key) {
        return new Algo(key);
    }

    public String getKey() {
        return key;
    }

    public DataSetBuilder createDataSetBuilder(RowMeta rowMeta) {
        return new DataSetBuilder(rowMeta);
    }

    /** The cached data set of an id; an unknown (or expired) id is an AlgoException. */
    public static CachedDataSet getCacheDataSet(String cacheId) {
        CachedDataSet cached = cacheId == null ? null : CACHE.get(cacheId);
        if (cached == null) {
            throw new AlgoException("cached data set not found: " + cacheId);
        }
        return cached;
    }

    public DataSet createDataSet(java.util.List<Object[]> rows, RowMeta meta) {
        return new host.MemDataSet(meta, new java.util.ArrayList<>(rows));
    }
}
