package kd.fi.psa.common.base.helper;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 分析模型查询
 */
public class FAFAnalysisModelHelper {

    public static DynamicObjectCollection queryModelByAnaSystem(Object[] anaSystemIds) {
        return QueryServiceHelper.query("psa_analysismodel", "id,number,analysis_system",
            new QFilter("analysis_system", "in", anaSystemIds).toArray());
    }
}
