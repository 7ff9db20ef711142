package kd.fi.psa.common.base.cache;

/**
 * 分布式缓存的业务区域
 */
public enum IDataCacheModule {
    /**
     * 财务分析（取数进度与结果等）
     */
    FAF
}
