/*
 * Permission checks for supplementary data entry. The importable org set is checked on
 * psa_anasystemsetting with the import item, and operation rights are checked on the form behind
 * the view, both using the view's app id.
 */
package kd.fi.psa.business.base.designer;

import java.util.HashSet;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.form.IFormView;
import kd.bos.list.IListView;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 数据补录的权限
 */
public class SupplementaryPermissionServiceHelper {

    /**
     * 导入数据到模型的权限项
     */
    public static final String PERM_ITEM_IMPORT = "5F9KU1ZJOG3=";

    /**
     * 可补录数据的组织：null 表示不限，空集表示无权限
     */
    public static Set<Long> getImportDataToModelAllPermOrgs(IFormView view) {
        // The app id comes from the view's show parameter, not from a fixed value.
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(),
            view.getFormShowParameter().getAppId(), "psa_anasystemsetting", PERM_ITEM_IMPORT);
        // Null means every organization; an empty set means none. The org list is copied into a
        // new set.
        return result.hasAllOrgPerm() ? null : new HashSet<>(result.getHasPermOrgs());
    }

    /**
     * 补录数据表上的操作权限，权限项为操作标识
     */
    public static boolean checkPerm(IFormView view, String operateKey) {
        // A list view is checked against its bill form, so list and bill share one set of
        // permissions.
        String entity = view instanceof IListView ? ((IListView) view).getBillFormId() : view.getEntityId();
        return PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), view.getFormShowParameter().getAppId(), entity, operateKey);
    }
}
