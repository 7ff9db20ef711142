/*
 * Immutable result of a value-tree initialisation, filled once by the constructor and read back
 * through getters. Every field is final and set only there. The index list is kept as the
 * reference passed in, so a caller changing that list later also changes what getIndexList
 * returns.
 */
package kd.fi.psa.business.diagnosis.index.result;

import java.io.Serializable;
import java.util.List;

import kd.fi.psa.business.diagnosis.index.front.IndexInfo;

/**
 * 价值树初始化：树的 JSON、指标及其值、单据状态、是否含构成分析
 */
public class InitResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String indexDataInfo;
    private final List<IndexInfo> indexList;
    private final String status;
    private final boolean hasCompositionAnalysis;

    public InitResult(String indexDataInfo, List<IndexInfo> indexList, String status, boolean hasCompositionAnalysis) {
        this.indexDataInfo = indexDataInfo;
        this.indexList = indexList;
        this.status = status;
        this.hasCompositionAnalysis = hasCompositionAnalysis;
    }

    public String getIndexDataInfo() {
        return indexDataInfo;
    }

    public List<IndexInfo> getIndexList() {
        return indexList;
    }

    public String getStatus() {
        return status;
    }

    /**
     * The getter name follows the bean pattern of an "is" prefix added to the boolean field name
     * hasCompositionAnalysis.
     */
    public boolean isHasCompositionAnalysis() {
        return hasCompositionAnalysis;
    }
}
