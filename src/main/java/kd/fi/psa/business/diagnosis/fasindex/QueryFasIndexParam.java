/*
 * Immutable input for FasIndexHelper.queryFasIndexData.
 */
package kd.fi.psa.business.diagnosis.fasindex;

import java.util.Map;

/**
 * 实时计算一个指标的参数：指标、比较类型（逗号分隔）与各维度（维度 id）的成员
 */
public class QueryFasIndexParam {

    private final Long fasIndexId;
    /**
     * Handed unchanged to the index's setComparisonTypes.
     */
    private final String comparisonTypes;
    /**
     * Keyed by dimension id, each mapping to its member values. It is passed to setParams as is,
     * and the map is held by reference, not copied.
     */
    private final Map<Long, Object[]> dimFilters;

    public QueryFasIndexParam(Long fasIndexId, String comparisonTypes, Map<Long, Object[]> dimFilters) {
        this.fasIndexId = fasIndexId;
        this.comparisonTypes = comparisonTypes;
        this.dimFilters = dimFilters;
    }

    public Long getFasIndexId() {
        return fasIndexId;
    }

    public String getComparisonTypes() {
        return comparisonTypes;
    }

    public Map<Long, Object[]> getDimFilters() {
        return dimFilters;
    }
}
