/*
 * Collects a user's per-dimension permissions keyed by dimension number in insertion order;
 * undefine starts true and is cleared once any scheme matches the user.
 */
package kd.fi.psa.business.base.bservice.perm.service.dto;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 用户在分析体系中的维度成员权限，按维度编码；undefine 表示未设置任何权限，不限制
 */
public class UserDimMemPermission {
    private Boolean undefine = Boolean.TRUE;
    private Map<String, DimMemPermission> permissions = new LinkedHashMap<>();

    public Boolean getUndefine() {
        return undefine;
    }

    public void setUndefine(Boolean undefine) {
        this.undefine = undefine;
    }

    public Map<String, DimMemPermission> getPermissions() {
        return permissions;
    }

    public void setPermissions(Map<String, DimMemPermission> permissions) {
        this.permissions = permissions;
    }
}
