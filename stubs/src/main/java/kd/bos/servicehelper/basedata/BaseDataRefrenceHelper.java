/* Stand-in for the host platform: whether any row in the store refers to an entity's row. */
package kd.bos.servicehelper.basedata;

public class BaseDataRefrenceHelper {
    /** The referring rows: entity id to their ids. */
    public static java.util.Map<String, java.util.List<Object>> getAllRefs(String entity, Object pk) {
        return host.Store.references(entity, pk);
    }

    public static boolean isRefrenced(String entity, Object pk) {
        return host.Store.isReferenced(entity, pk);
    }
}
