package kd.fi.psa.business.base.dataquery;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.psa.business.base.designer.model.ModelBusinessDynamic;

/**
 * 分析模型数据表的状态
 */
public class ModelTableHelper {

    public static boolean isTableCreated(Long modelId) {
        DynamicObject model = modelId == null || modelId == 0L ? null : BusinessDataServiceHelper.loadSingle(modelId, ModelBusinessDynamic.ENTITY);
        return model != null && isTableCreated(ModelBusinessDynamic.create(model));
    }

    public static boolean isTableCreated(ModelBusinessDynamic model) {
        return model.isTableCreated();
    }
}
