/*
 * Checks the current user's view permission before a page opens. One method answers yes or no for
 * an entity in the page's app, and another returns the orgs the user may view as a PermOrgResult.
 * A third builds the localized refusal message that names the entity. The permission checks use
 * the view permission item constant.
 */
package kd.fi.psa.common.base.helper;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 打开页面前的权限校验
 */
public class OrgHelper {

    /**
     * 查看权限项
     */
    public static final String PERM_ITEM_VIEW = "47150e89000000ac";

    public static boolean checkPermission(FormShowParameter showParameter, String entityNumber) {
        // The page carries an app identifier, but the permission service needs the app's id, so
        // the id is resolved through the app metadata cache first.
        String appId = AppMetadataCache.getAppInfo(showParameter.getAppId()).getId();
        return PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), appId, entityNumber, PERM_ITEM_VIEW);
    }

    /**
     * 用户对某业务对象有查看权的组织
     */
    public static PermOrgResult getPermOrgSet(String entityNumber, String appId) {
        kd.bos.permission.api.HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(),
            appId, entityNumber, PERM_ITEM_VIEW);
        // The permitted orgs are copied into a new HashSet, so later changes to the result do not
        // reach the service's list.
        return new PermOrgResult(result.hasAllOrgPerm(), new java.util.HashSet<>(result.getHasPermOrgs()));
    }

    /**
     * 有权组织：全部，或其集合
     */
    public static class PermOrgResult {
        private final boolean allOrgPerm;
        private final java.util.Set<Long> permOrgs;

        public PermOrgResult(boolean allOrgPerm, java.util.Set<Long> permOrgs) {
            this.allOrgPerm = allOrgPerm;
            this.permOrgs = permOrgs;
        }

        public boolean hasAllOrgPerm() {
            return allOrgPerm;
        }

        public java.util.Set<Long> getPermOrgs() {
            return permOrgs;
        }
    }

    public static String getCancelFormMessage(FormShowParameter showParameter, String entityNumber) {
        // The caption is the entity's display name in the current locale, substituted for %s in
        // the resource text.
        String caption = EntityMetadataCache.getDataEntityType(entityNumber).getDisplayName().getLocaleValue();
        return String.format(ResManager.loadKDString("无“%s”的“查看”权限，请联系管理员。", "OrgHelper_0", "fi-psa-common"), caption);
    }
}
