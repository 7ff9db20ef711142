/* Stand-in for the host platform: whether any row in the store refers to an entity's row. */
package kd.bos.servicehelper.basedata;

public class BaseDataRefrenceHelper {
    public static boolean isRefrenced(String entity, Object pk) {
        return host.Store.isReferenced(entity, pk);
    }
}
