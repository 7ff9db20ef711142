/*
 * Creates the business objects for dimensions, data sync models, indexes and index data source
 * models. createIndex reads the psa_fasindex record from cache and picks the composite or basic
 * index class by its category. createIndexSourceModelByIndex reads the model and model type from
 * an index record and passes them to createIndexSourceModel, which supports only type "0".
 */
package kd.fi.psa.business.base.bservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.psa.business.base.bservice.index.CIndex;
import kd.fi.psa.business.base.bservice.index.EIndex;
import kd.fi.psa.business.base.bservice.index.Index;
import kd.fi.psa.business.base.bservice.index.IndexSourceModel;
import kd.fi.psa.business.base.bservice.system.Dimension;
import kd.fi.psa.business.base.datasync.exec.data.DataSyncModel;
import kd.fi.psa.business.base.designer.model.ModelBusinessDynamic;
import kd.fi.psa.common.base.fas.enums.FAFIndexCategoryEnum;

/**
 * 业务对象的创建
 */
public class BusinessDynamicFactory {

    public static Dimension createDimension(Object pk) {
        return Dimension.create(pk);
    }

    public static DataSyncModel createDataSyncModel(Object modelId) {
        return new DataSyncModel(modelId);
    }

    /**
     * 按分类创建基础指标或复合指标
     */
    public static Index createIndex(Object pk) {
        // Read through the cache, so it may not show edits saved since caching; a missing record
        // throws.
        DynamicObject dy = BusinessDataServiceHelper.loadSingleFromCache(pk, "psa_fasindex");
        if (dy == null) {
            throw new KDBizException(String.format("指标不存在：%s", pk));
        }
        // Only the composite category makes a CIndex; any other category, including none, makes an
        // EIndex.
        return FAFIndexCategoryEnum.COMPOSITE.eq(dy.getString("category")) ? new CIndex(dy) : new EIndex(dy);
    }

    /**
     * 指标（含编辑中的）所选的取数模型
     */
    public static IndexSourceModel createIndexSourceModelByIndex(DynamicObject index) {
        // Works on the index record as given, so an unsaved edit in progress also resolves.
        DynamicObject model = index.getDynamicObject("model");
        if (model == null) {
            throw new KDBizException("请先选择“数据模型”。");
        }
        return createIndexSourceModel(index.getString("modeltype"), model.getPkValue());
    }

    /**
     * 模型类型“0”为分析模型
     */
    public static IndexSourceModel createIndexSourceModel(String modelType, Object modelId) {
        // Any other type, null included, throws rather than returning null.
        if (!"0".equals(modelType)) {
            throw new KDBizException(String.format("不支持的数据模型类型：%s", modelType));
        }
        return ModelBusinessDynamic.create(modelId);
    }
}
