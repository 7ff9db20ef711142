/* Stand-in for the OLAP model services of the budget (epm) and consolidation (bcm) applications, which
 * can't be had. It answers with the dimensions and members held in their entities in the store:
 * <app>_model, <app>_dimension (model) and <app>_dimmember (model, dimension, parent, level, ...). */
package host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public final class Olap {
    private Olap() {
    }

    public static Object invoke(String appId, String serviceName, String methodName, Object[] params) {
        if (!"OlapModelService".equals(serviceName) || !("epm".equals(appId) || "bcm".equals(appId))) {
            throw new UnsupportedOperationException("no service " + appId + "." + serviceName);
        }
        List<Map<String, Object>> result = new ArrayList<>();
        switch (methodName) {
            case "getDimensions":
                for (DynamicObject d : Query.find(appId + "_dimension", new QFilter("model", "=", params[0]).toArray(), "id", -1)) {
                    Map<String, Object> m = new LinkedHashMap<>();
                    m.put("id", d.getPkValue());
                    m.put("number", d.getString("number"));
                    m.put("name", d.getString("name"));
                    m.put("dimEntityName", appId + "_dimmember");
                    result.add(m);
                }
                return result;
            case "getMembers":
                QFilter f = new QFilter("model", "=", params[0]).and("dimension.number", "=", params[1]);
                for (DynamicObject d : Query.find(appId + "_dimmember", f.toArray(), "id", -1)) {
                    Map<String, Object> m = new LinkedHashMap<>();
                    m.put("id", d.getPkValue());
                    m.put("number", d.getString("number"));
                    m.put("name", d.getString("name"));
                    m.put("parent", d.getLong("parent"));
                    m.put("longNumber", d.getString("longnumber"));
                    m.put("level", d.getInt("level"));
                    m.put("aggoprt", d.getString("aggoprt"));
                    m.put("storageType", d.getString("storagetype"));
                    result.add(m);
                }
                return result;
            default:
                throw new UnsupportedOperationException("no method " + methodName);
        }
    }
}
