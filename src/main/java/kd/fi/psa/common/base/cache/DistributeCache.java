/*
 * Wraps a platform distributed sessionless cache per business area, named "psa_" plus the module
 * name, so FAF maps to psa_FAF. Every put stores with a fixed 86400-second timeout, and getCache
 * builds a new wrapper on each call.
 */
package kd.fi.psa.common.base.cache;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;

/**
 * 按业务区域划分的分布式缓存
 */
public class DistributeCache {

    /**
     * 缓存的保留时间（秒）
     */
    private static final int TIMEOUT_SECONDS = 24 * 60 * 60;

    private final DistributeSessionlessCache cache;

    private DistributeCache(IDataCacheModule module) {
        this.cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("psa_" + module.name());
    }

    public static DistributeCache getCache(IDataCacheModule module) {
        return new DistributeCache(module);
    }

    public String get(String key) {
        return cache.get(key);
    }

    public void put(String key, String value) {
        cache.put(key, value, TIMEOUT_SECONDS);
    }

    public void remove(String key) {
        cache.remove(key);
    }
}
