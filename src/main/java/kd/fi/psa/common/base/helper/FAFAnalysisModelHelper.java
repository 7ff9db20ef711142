/*
 * Reads analysis models. queryModelByAnaSystem is a flat query of models by analysis system.
 * queryModelNecessityDimension looks up one model's dimension for a given necessity: it reads the
 * entry rows of the cached model, then queries the chosen dimension's fields from the dimension
 * entity.
 */
package kd.fi.psa.common.base.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.psa.common.base.enums.DimensionNecessityEnum;

/**
 * 分析模型查询
 */
public class FAFAnalysisModelHelper {

    public static DynamicObjectCollection queryModelByAnaSystem(Object[] anaSystemIds) {
        // Returns flat rows holding only id, number and analysis system, not full model objects.
        return QueryServiceHelper.query("psa_analysismodel", "id,number,analysis_system",
            new QFilter("analysis_system", "in", anaSystemIds).toArray());
    }

    /**
     * 模型的期间（时间）维度：dimension_entry.dimension 的 group（期间类型）、dimensiontype、dimensionsource
     */
    public static DynamicObject queryModelNecessityTimeDimension(Long modelId) {
        return queryModelNecessityDimension(modelId, DimensionNecessityEnum.PERIOD);
    }

    /**
     * 模型中某必要维度的 group、dimensiontype、dimensionsource（以 dimension_entry.dimension. 为前缀）；没有该维度时为 null
     */
    public static DynamicObject queryModelNecessityDimension(Long modelId, DimensionNecessityEnum necessity) {
        DynamicObject model = BusinessDataServiceHelper.loadSingleFromCache(modelId, "psa_analysismodel");
        // An id matching no model gives null before any entry is read.
        if (model == null) {
            return null;
        }
        for (DynamicObject row : model.getDynamicObjectCollection("dimension_entry")) {
            // The first entry row whose necessity code matches and whose dimension is set wins.
            // Rows with an empty dimension are passed over.
            if (necessity.getCode().equals(row.getString("necessity_dim")) && row.getDynamicObject("dimension") != null) {
                String prefix = "dimension_entry.dimension.";
                // Each column is aliased with the dimension_entry.dimension. prefix, so callers
                // read e.g. getString("dimension_entry.dimension.group") as if from the model
                // entry. queryOne gives null if the dimension row is gone.
                return QueryServiceHelper.queryOne("psa_dimension", "id as " + prefix + "id,group as " + prefix + "group,dimensiontype as "
                    + prefix + "dimensiontype,dimensionsource as " + prefix + "dimensionsource",
                    new QFilter("id", "=", row.getDynamicObject("dimension").getPkValue()).toArray());
            }
        }
        return null;
    }
}
