/* Stand-in for the host platform: the caches. */
package kd.bos.cache;

public class CacheFactory {
    private static final CacheFactory INSTANCE = new CacheFactory();

    public static CacheFactory getCommonCacheFactory() {
        return INSTANCE;
    }

    public DistributeSessionlessCache getDistributeSessionlessCache(String region) {
        return new DistributeSessionlessCache(region);
    }

    /**
     * The policy is ignored here, while the platform applies it to the cache.
     */
    public DistributeSessionlessCache getDistributeSessionlessCache(String region, DistributeCacheHAPolicy policy) {
        return new DistributeSessionlessCache(region);
    }

    public TempFileCache getTempFileCache() {
        return new TempFileCache();
    }
}
