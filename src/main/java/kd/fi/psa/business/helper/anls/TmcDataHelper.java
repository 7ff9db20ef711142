/*
 * Treasury dashboard helpers built on platform services. They list the organisation views a user
 * may use and choose a default one, read a user's permitted organisations, a view's root
 * organisation, an organisation's currency, and a boolean app parameter. getDefaultOrgViewId
 * chains these: it reads the permitted-view DataSet, closes it, then may run one more query for
 * the flagged default.
 */
package kd.fi.psa.business.helper.anls;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 投融资决策看板的资金数据：组织视图（fbd_companysysviewsch）、用户的组织权限、组织的默认币别与应用参数
 */
public class TmcDataHelper {

    /**
     * 用户可用的组织视图（启用的视图，且根组织在用户有权的组织内），含 id 列
     */
    public static DataSet getAuthorizedBankOrgViewDataSet(long userId) {
        // Only enabled views are listed.
        QFilter filter = new QFilter("enable", "=", Boolean.TRUE);
        // Fixed app, entity and permission-item arguments.
        HasPermOrgResult perm = PermissionServiceHelper.getAllPermOrgs(userId, "bos", "fbd_companysysviewsch", "47150e89000000ac");
        // With all-organisation permission no root-org restriction is added, so every enabled view
        // is listed.
        if (!perm.hasAllOrgPerm()) {
            filter.and(new QFilter("rootorg", "in", perm.getHasPermOrgs()));
        }
        // Sorted by number. The caller owns the returned DataSet and must close it, as
        // getDefaultOrgViewId does.
        return QueryServiceHelper.queryDataSet(TmcDataHelper.class.getName(), "fbd_companysysviewsch", "id,number,name", filter.toArray(), "number");
    }

    /**
     * 用户在应用、实体、权限项上有权的组织；有全部组织权限时为 null（不限）
     */
    public static List<Long> getCacheUserPermission(long userId, String appId, String entity, String permItem) {
        HasPermOrgResult perm = PermissionServiceHelper.getAllPermOrgs(userId, appId, entity, permItem);
        // Null means unrestricted, so callers must check for null before using the list as a
        // filter.
        return perm.hasAllOrgPerm() ? null : new ArrayList<>(perm.getHasPermOrgs());
    }

    /**
     * 组织视图的根组织；视图不存在或没有根组织时为 null
     */
    public static Long getRootPermOrgIdByOrgView(long orgViewId) {
        // Ids of zero or less skip the load and return null.
        DynamicObject view = orgViewId > 0 ? BusinessDataServiceHelper.loadSingleFromCache(orgViewId, "fbd_companysysviewsch") : null;
        if (view == null || view.getDynamicObject("rootorg") == null) {
            return null;
        }
        return view.getDynamicObject("rootorg").getLong("id");
    }

    /**
     * 组织的默认币别（本位币）；没有时为 null
     */
    public static Object getDefaultCurrencyByOrg(long orgId) {
        // Ids of zero or less skip the load. The result is the currency reference object, not its
        // id.
        DynamicObject org = orgId > 0 ? BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org") : null;
        return org == null ? null : org.getDynamicObject("currency");
    }

    /**
     * 应用的布尔参数
     */
    public static boolean getAppBoolParameter(String appId, long orgId, String key) {
        Object value = SystemParamServiceHelper.loadAppParameterFromCache(new AppParam(appId, orgId), key);
        // Accepts a real Boolean, or any value whose text is "true" in any case. Null becomes the
        // text "null" and so false.
        return value instanceof Boolean ? (Boolean) value : "true".equalsIgnoreCase(String.valueOf(value));
    }

    /**
     * 默认组织视图：启用默认视图时取标为默认的可用视图，否则（或没有默认视图时）取第一个可用视图；都没有时为 0
     */
    public static long getDefaultOrgViewId(long userId, boolean enableDefault) {
        List<Long> ids = new ArrayList<>();
        // Try-with-resources closes the DataSet once the ids are read.
        try (DataSet ds = getAuthorizedBankOrgViewDataSet(userId)) {
            ds.forEach(row -> ids.add(row.getLong("id")));
        }
        if (ids.isEmpty()) {
            return 0L;
        }
        if (enableDefault) {
            // The lookup is limited to the views this user may use. If several are flagged
            // default, queryOne picks one.
            DynamicObject def = QueryServiceHelper.queryOne("fbd_companysysviewsch", "id",
                    new QFilter("id", "in", ids).and("isdefault", "=", Boolean.TRUE).toArray());
            if (def != null) {
                return def.getLong("id");
            }
        }
        // Falls back to the first view in number order.
        return ids.get(0);
    }
}
