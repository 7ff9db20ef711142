/*
 * Reads the member permission schemes of one analysis system whose permission object rows include
 * the given user as a user-type object. The scope rows of those schemes are folded into one result
 * keyed by dimension number, so rows from several schemes for the same dimension add to one entry.
 */
package kd.fi.psa.business.base.bservice.perm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.psa.business.base.bservice.perm.service.dto.DimMemPermission;
import kd.fi.psa.business.base.bservice.perm.service.dto.UserDimMemPermission;
import kd.fi.psa.common.base.common.FAFUtils;

/**
 * 维度成员权限（psa_dimmemberperm）：权限对象含当前用户的方案，其成员范围按维度合并
 */
public class DimMemPermissionServiceHelper {

    /**
     * 数据权限类型：全部成员
     */
    public static final String DATAPERMTYPE_ALL = "0";
    /**
     * 权限类型：包含、不包含
     */
    public static final String PERMISSIONTYPE_IN = "1";
    public static final String PERMISSIONTYPE_NOT_IN = "2";
    /**
     * 权限对象类型：用户
     */
    public static final String PERMOBJECTTYPE_USER = "bos_user";

    public static UserDimMemPermission queryAllDimPerm(Long userId, Long systemId) {
        UserDimMemPermission result = new UserDimMemPermission();
        QFilter filter = new QFilter("system", "=", systemId)
            .and("permobjectentity.permobjecttype", "=", PERMOBJECTTYPE_USER)
            .and("permobjectentity.permobjectid", "=", userId);
        for (DynamicObject scheme : BusinessDataServiceHelper.load("psa_dimmemberperm", "", filter.toArray())) {
            // Any matching scheme, even one with no scope rows, marks the result as defined.
            result.setUndefine(Boolean.FALSE);
            for (DynamicObject scope : scheme.getDynamicObjectCollection("memberscopeentity")) {
                DynamicObject dimension = scope.getDynamicObject("dimension");
                if (dimension == null) {
                    continue;
                }
                DimMemPermission permission = result.getPermissions().computeIfAbsent(dimension.getString("number"), k -> new DimMemPermission());
                String members = scope.getString("datascopev_tag");
                // Checked in order: data permission type "0" sets all. Otherwise a null or blank
                // member list sets notDiff. Otherwise the ids parsed by FAFUtils.toIds go to notIn
                // for permission type "2" and to in for any other type, blank included. For
                // example, type "2" with members "3,5" adds those ids to notIn.
                if (DATAPERMTYPE_ALL.equals(scope.getString("datapermtype"))) {
                    permission.setAll(Boolean.TRUE);
                } else if (members == null || members.trim().isEmpty()) {
                    permission.setNotDiff(Boolean.TRUE);
                } else if (PERMISSIONTYPE_NOT_IN.equals(scope.getString("permissiontype"))) {
                    permission.getNotIn().addAll(FAFUtils.toIds(members));
                } else {
                    permission.getIn().addAll(FAFUtils.toIds(members));
                }
            }
        }
        return result;
    }
}
