/*
 * Loads an analysis model by id through a static check that fails when the model is absent. The
 * private constructor keeps the class from being instantiated elsewhere.
 */
package kd.fi.psa.common.base.model.anamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 分析模型（psa_analysismodel）
 */
public class BaseAnalysisModel {

    private BaseAnalysisModel() {
    }

    /**
     * 读取分析模型，不存在时报错
     */
    public static DynamicObject queryAssertExist(Long modelId) {
        // A null id fails with the same message as a missing record, without calling the load
        // service.
        DynamicObject model = modelId == null ? null : BusinessDataServiceHelper.loadSingle(modelId, "psa_analysismodel");
        if (model == null) {
            throw new KDBizException(ResManager.loadKDString("分析模型已不存在，请重新选择。", "BaseAnalysisModel_0", "fi-psa-common"));
        }
        return model;
    }
}
