/* Stand-in for the host platform: base data an org may use. Rows with a "createorg" are used by that org and
 * by the root org's children; rows without one are shared by all. */
package kd.bos.servicehelper.basedata;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class BaseDataServiceHelper {
    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        if (EntityMetadataCache.getDataEntityType(entity).getProperty("createorg") == null) {
            return QFilter.of("1=1");
        }
        return new QFilter("createorg", "in", new Object[]{orgId, OrgUnitServiceHelper.getRootOrgId()});
    }

    public static Map<Object, DynamicObject> queryBaseDataFromCache(String entity, Long orgId, QFilter filter, String selectFields) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject row : host.Query.find(entity, new QFilter[]{filter, getBaseDataFilter(entity, orgId)}, null, -1)) {
            map.put(row.getPkValue(), row);
        }
        return map;
    }
}
