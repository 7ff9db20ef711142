/* Stand-in for the host platform: entity metadata. save and delete stand in for the host's design-time
 * metadata service: a design in the JSON shape of metadata/<id>.json is registered (or removed) at run time. */
package kd.bos.servicehelper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.entity.MainEntityType;

public class MetadataServiceHelper {
    public static MainEntityType getDataEntityType(String entityId) {
        return host.Meta.require(entityId).type;
    }

    public static void save(String designJson) {
        host.Meta.register(host.Meta.build(JSON.parseObject(designJson, Feature.OrderedField)));
    }

    public static void delete(String entityId) {
        host.Meta.unregister(entityId);
        host.Store.dropTable(entityId);
    }

    public static boolean exists(String entityId) {
        return host.Meta.get(entityId) != null;
    }
}
