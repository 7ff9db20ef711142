/* Stand-in for the host platform's permission service: the current user holds every permission except
 * those the seed data's "$settings.deny" lists as "entity:permItemId". */
package kd.bos.servicehelper.permission;

public class PermissionServiceHelper {
    public static boolean checkPermission(long userId, String appId, String entityNum, String permItemId) {
        Object deny = host.Settings.get("deny");
        return !(deny instanceof java.util.Collection && ((java.util.Collection<?>) deny).contains(entityNum + ":" + permItemId));
    }

    public static boolean isSuperUser(long userId) {
        return !Boolean.FALSE.equals(host.Settings.get("superUser"));
    }

    /** The orgs the user may use: all, unless "$settings.permOrgs" lists them. */
    public static kd.bos.permission.api.HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityNum, String permItemId) {
        Object orgs = host.Settings.get("permOrgs");
        if (!(orgs instanceof java.util.Collection) || !checkPermission(userId, appId, entityNum, permItemId)) {
            return new kd.bos.permission.api.HasPermOrgResult(orgs == null && checkPermission(userId, appId, entityNum, permItemId), null);
        }
        java.util.List<Long> ids = new java.util.ArrayList<>();
        for (Object o : (java.util.Collection<?>) orgs) {
            ids.add(Long.valueOf(String.valueOf(o)));
        }
        return new kd.bos.permission.api.HasPermOrgResult(false, ids);
    }
}
