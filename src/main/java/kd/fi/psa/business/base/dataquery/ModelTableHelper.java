/*
 * Answers whether an analysis model's data table has been created, by id or by wrapper, and gives
 * a filter that selects such models.
 */
package kd.fi.psa.business.base.dataquery;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.psa.business.base.designer.model.ModelBusinessDynamic;

/**
 * 分析模型数据表的状态
 */
public class ModelTableHelper {

    public static boolean isTableCreated(Long modelId) {
        // A null or zero id, or a model that isn't found, counts as not created.
        DynamicObject model = modelId == null || modelId == 0L ? null : BusinessDataServiceHelper.loadSingle(modelId, ModelBusinessDynamic.ENTITY);
        return model != null && isTableCreated(ModelBusinessDynamic.create(model));
    }

    /**
     * 已创建数据表的分析模型
     */
    public static kd.bos.orm.query.QFilter tableCreatedQFilter() {
        // A model counts as created when its tablenumber is not empty.
        return new kd.bos.orm.query.QFilter("tablenumber", "!=", kd.bos.orm.query.QEmptyValue.value);
    }

    public static boolean isTableCreated(ModelBusinessDynamic model) {
        return model.isTableCreated();
    }
}
