package kd.fi.psa.common.base.helper;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * 维度查询与删除
 */
public class FAFDimensionHelper {

    /**
     * 分析体系下的非默认维度
     */
    public static DynamicObjectCollection queryDimensionByAnaSystem(Object[] anaSystemIds) {
        QFilter filter = new QFilter("system", "in", anaSystemIds).and("isdefault", "=", Boolean.FALSE);
        return QueryServiceHelper.query("psa_dimension", "id,number,system", filter.toArray());
    }

    /**
     * 删除分析体系下的全部维度
     */
    public static void deleteDimensionByAnaSystemIds(Object[] anaSystemIds) {
        DeleteServiceHelper.delete("psa_dimension", new QFilter("system", "in", anaSystemIds).toArray());
    }
}
