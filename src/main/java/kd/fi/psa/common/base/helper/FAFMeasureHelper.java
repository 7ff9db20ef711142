/*
 * Reads and deletes measure records (psa_measure) by analysis system ids. Each call builds one
 * filter on the system field and passes it straight to the query or delete service.
 */
package kd.fi.psa.common.base.helper;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * 度量查询与删除
 */
public class FAFMeasureHelper {

    /**
     * 分析体系下的非默认度量
     */
    public static DynamicObjectCollection queryMeasureByAnaSystem(Object[] anaSystemIds) {
        // Only the query filters out default measures; the delete below removes every measure of
        // the systems, default ones included.
        QFilter filter = new QFilter("system", "in", anaSystemIds).and("isdefault", "=", Boolean.FALSE);
        return QueryServiceHelper.query("psa_measure", "id,number,system", filter.toArray());
    }

    /**
     * 删除分析体系下的全部度量
     */
    public static void deleteMeasureByAnaSystemIds(Object[] anaSystemIds) {
        DeleteServiceHelper.delete("psa_measure", new QFilter("system", "in", anaSystemIds).toArray());
    }
}
