/*
 * Looks up a model's dimension for the given necessity through FAFAnalysisModelHelper. It reads
 * the type code from the dimension_entry.dimension.dimensiontype path and maps it to
 * DimensionTypeEnum; when the dimension is missing it returns null without reading any code.
 */
package kd.fi.psa.common.base.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.psa.common.base.enums.DimensionNecessityEnum;
import kd.fi.psa.common.base.enums.DimensionTypeEnum;
import kd.fi.psa.common.base.helper.FAFAnalysisModelHelper;

/**
 * 分析模型维度的查询
 */
public class DimensionDyUtil {

    /**
     * 模型中某必要维度（组织、期间、科目）的维度类型；模型无此维度或类型未知时为 null
     */
    public static DimensionTypeEnum getDimensionTypeCodeFromNess(Long modelId, DimensionNecessityEnum necessity) {
        DynamicObject dimension = FAFAnalysisModelHelper.queryModelNecessityDimension(modelId, necessity);
        return dimension == null ? null : DimensionTypeEnum.getEnum(dimension.getString("dimension_entry.dimension.dimensiontype"));
    }
}
