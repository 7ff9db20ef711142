/*
 * Answers data-permission questions for the current request user, always against the first
 * configured app id.
 */
package kd.fi.psa.business.base.designer;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.psa.common.base.helper.OrgHelper;

/**
 * 当前用户的数据权限
 */
public class DataPermissionQuery {

    /**
     * Only the first element is read by the queries below.
     */
    private String[] appIds = {"psa"};

    public static DataPermissionQuery create() {
        return new DataPermissionQuery();
    }

    public void setAppId(String[] appIds) {
        this.appIds = appIds;
    }

    /**
     * 组织字段限于有查看权的组织；有全部组织权限时不过滤
     */
    public QFilter getOrgQFilter(String orgField, String formId) {
        // Uses the view permission item of the given form. A null result means every organization
        // is allowed, so callers must treat null as "no filter".
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), appIds[0], formId, OrgHelper.PERM_ITEM_VIEW);
        return result.hasAllOrgPerm() ? null : new QFilter(orgField, "in", result.getHasPermOrgs());
    }

    public boolean checkPermission(String formId, String permItemId) {
        // The permission item is checked for the current user on the given form.
        return PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), appIds[0], formId, permItemId);
    }
}
