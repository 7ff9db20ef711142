/*
 * Looks up a consolidation model's number by id with a single-row query.
 */
package kd.fi.psa.common.base.olap.driver.bcm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 合并模型的请求信息
 */
public class BcmOlapRequest {

    /**
     * 合并体系（bcm_model）的编码，即多维库(cube)编码
     */
    public String getModelNumber(Long modelId) {
        // Returns null when no model has the given id.
        DynamicObject model = QueryServiceHelper.queryOne("bcm_model", "number", new QFilter("id", "=", modelId).toArray());
        return model == null ? null : model.getString("number");
    }
}
