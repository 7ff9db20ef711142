/*
 * Resolves the organization ids on which a user holds a permission item for a form in the psa app.
 */
package kd.fi.psa.business.base.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 业务权限
 */
public class BusinessPermissionHelper {

    /**
     * 用户在应用中对某权限项有权的组织
     */
    public static List<Long> getUnionAppPermissionList(long userId, String formId, String permItem) {
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(userId, "psa", formId, permItem);
        // Without all-org permission, the permitted org ids are copied into a new list.
        if (!result.hasAllOrgPerm()) {
            return new ArrayList<>(result.getHasPermOrgs());
        }
        List<Long> orgs = new ArrayList<>();
        // With all-org permission, every id in bos_org is queried with no filter and returned as
        // the list.
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id", null)) {
            orgs.add(org.getLong("id"));
        }
        return orgs;
    }
}
