package kd.fi.psa.common.constant;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * 合同驾驶舱用到的数据服务（gbs_dataservice 的 id）
 */
public class ConcGbsDataServiceConstant {
    /** 风险知识图谱的数据服务：不追溯指标模型 */
    public static final Set<String> notTraceIndexModelSet = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "2360920092373668864", "2361138168373540864", "2361138760416327680")));

    /** 追溯合同分析清单时按数据服务加条件、不取映射范围的数据服务 */
    public static final Set<String> traceConAnalyFilterSet = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "2355235556373728256",
            "2285678623660845056", "2351040068506279936", "2351040407850637312",
            "2345143485138717696", "2352314349592694784", "2352317593576460288",
            "2361182677295693824", "2361180709697355776", "2361181587867172864",
            "2361183986681905152", "2361185331778419712",
            "2361184753308401664", "2361185732267342848")));
}
