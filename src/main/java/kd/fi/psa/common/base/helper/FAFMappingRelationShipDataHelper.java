package kd.fi.psa.common.base.helper;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 映射关系查询
 */
public class FAFMappingRelationShipDataHelper {

    public static DynamicObjectCollection queryMappingByAnaSystem(Object[] anaSystemIds) {
        return QueryServiceHelper.query("psa_mappingrelationship", "id,number,anasystem",
            new QFilter("anasystem", "in", anaSystemIds).toArray());
    }
}
