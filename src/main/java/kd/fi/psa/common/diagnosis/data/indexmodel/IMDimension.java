/*
 * Immutable pair of a Dimension and its necessity, built by IndexModelDimension from each
 * dimension entry row; its getPeriodDim finds the period dimension by comparing this necessity.
 */
package kd.fi.psa.common.diagnosis.data.indexmodel;

import kd.fi.psa.common.base.enums.DimensionNecessityEnum;
import kd.fi.psa.common.diagnosis.model.Dimension;

/**
 * 指标模型中的维度及其必要性（组织、期间，非必要维度为 null）
 */
public class IMDimension {

    private final Dimension dimension;
    private final DimensionNecessityEnum necessity;

    public IMDimension(Dimension dimension, DimensionNecessityEnum necessity) {
        this.dimension = dimension;
        this.necessity = necessity;
    }

    public Dimension getDimension() {
        return dimension;
    }

    public DimensionNecessityEnum getNecessity() {
        return necessity;
    }
}
