/* Stand-in for the host platform: settings of the data-set engine. A value comes from the seed
 * data's "$settings" under its key, else its default. */
package kd.bos.algo.config;

public enum AlgoConfiguration {
    /** The most rows a cached data set (a report's result) may hold. */
    DATASETCACHE_MAXROWS("algo.dataset.cache.maxrows", 1000000);

    private final String key;
    private final int defaultValue;

    AlgoConfiguration(String key, int defaultValue) {
        this.key = key;
        this.defaultValue = defaultValue;
    }

    public int getInt() {
        Object v = host.Settings.get(key);
        return v == null ? defaultValue : Integer.parseInt(String.valueOf(v));
    }
}
