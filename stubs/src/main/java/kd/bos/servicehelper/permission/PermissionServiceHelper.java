/* Stand-in for the host platform's permission service: the current user holds every permission except
 * those the seed data's "$settings.deny" lists as "entity:permItemId". */
package kd.bos.servicehelper.permission;

public class PermissionServiceHelper {
    public static boolean checkPermission(long userId, String appId, String entityNum, String permItemId) {
        Object deny = host.Settings.get("deny");
        return !(deny instanceof java.util.Collection && ((java.util.Collection<?>) deny).contains(entityNum + ":" + permItemId));
    }

    public static boolean isSuperUser(long userId) {
        return true;
    }
}
