/*
 * Checks whether a summary record can be traced to its details, and shows a tip notification on
 * the view explaining why not. It returns false when the summary row no longer exists in the
 * source model, or when it has no detail ids; it returns true otherwise.
 */
package kd.fi.psa.formplugin.system.dataquery;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.fi.psa.business.base.dataquery.ModelDataTracer;

/**
 * 记录分析帮助类
 */
public final class PADataReviewHelper {

    private PADataReviewHelper() {}

    public static boolean checkSummaryDetailsExist(IFormView view, Long modelId, Long summaryId) {

        ModelDataTracer modelDataTracer = ModelDataTracer.create(modelId);
        DynamicObject summaryData = modelDataTracer.querySummaryData(summaryId, null);
        if (summaryData == null) {
            view.showTipNotification(
                    ResManager.loadKDString("来源的分析模型中已不存在该数据。", "PADataReviewHelper_0", "fi-psa-formplugin", new Object[0]));
            return false;
        }
        // A summary row with no detail ids is treated as system-generated calculated-measure data,
        // which cannot be traced.
        if (modelDataTracer.queryDetailIdsBySummaryData(summaryData).length == 0) {
            view.showTipNotification(
                    ResManager.loadKDString("系统自动生成的计算型度量数据，不支持度量追溯。",
                            "PADataReviewHelper_1", "fi-psa-formplugin", new Object[0]));
            return false;
        }
        return true;
    }
}
