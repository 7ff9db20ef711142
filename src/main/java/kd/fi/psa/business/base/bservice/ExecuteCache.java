/*
 * Keeps ExcuteCacheInfo as JSON in a distributed cache region keyed by request id, so any request
 * can read a task's progress. Each put resets the entry's lifetime.
 */
package kd.fi.psa.business.base.bservice;

import com.alibaba.fastjson.JSON;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;

/**
 * 后台执行进度的缓存：按请求 id 存于分布式缓存，跨请求可读
 */
public class ExecuteCache {

    private static final String REGION = "psa-execute-cache";
    /**
     * 86400 seconds, one day from the last put.
     */
    private static final int TIMEOUT_SECONDS = 24 * 3600;

    /**
     * A cache handle is looked up on every call rather than held.
     */
    private static DistributeSessionlessCache cache() {
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(REGION, new DistributeCacheHAPolicy(true, true));
    }

    /**
     * 请求的进度信息，未登记时为 null
     */
    public static ExcuteCacheInfo getCache(String requestId) {
        String json = cache().get(requestId);
        return json == null ? null : JSON.parseObject(json, ExcuteCacheInfo.class);
    }

    public static void put(String requestId, ExcuteCacheInfo info) {
        cache().put(requestId, JSON.toJSONString(info), TIMEOUT_SECONDS);
    }

    public static void remove(String requestId) {
        cache().remove(requestId);
    }
}
