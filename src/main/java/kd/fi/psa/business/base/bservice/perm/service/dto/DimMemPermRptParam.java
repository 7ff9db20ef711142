/*
 * Carries the report filters to RptDimMemPermissionServiceImpl. A null or blank field turns its
 * filter off, except dimensions, where an empty set still filters and rejects every row.
 */
package kd.fi.psa.business.base.bservice.perm.service.dto;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 维度成员权限视图的查询条件
 */
public class DimMemPermRptParam {
    private Long sysPk;
    private String permobjecttype;
    /**
     * Selected permission objects; each item is turned into a long key for comparison with the
     * object ids.
     */
    private DynamicObjectCollection permobjectidCollection;
    private Set<Object> dimensions;
    /**
     * Member ids keyed by String.valueOf of the dimension primary key; a scope row passes when it
     * lists any of these ids.
     */
    private Map<String, Set<String>> dimMemberMap;
    private String datapermtype;
    private String permissiontype;
    /**
     * When true, base-data member scopes are shown as number and name instead of the stored text.
     */
    private boolean showNumber;

    public Long getSysPk() {
        return sysPk;
    }

    public void setSysPk(Long sysPk) {
        this.sysPk = sysPk;
    }

    public String getPermobjecttype() {
        return permobjecttype;
    }

    public void setPermobjecttype(String permobjecttype) {
        this.permobjecttype = permobjecttype;
    }

    public DynamicObjectCollection getPermobjectidCollection() {
        return permobjectidCollection;
    }

    public void setPermobjectidCollection(DynamicObjectCollection permobjectidCollection) {
        this.permobjectidCollection = permobjectidCollection;
    }

    public Set<Object> getDimensions() {
        return dimensions;
    }

    public void setDimensions(Set<Object> dimensions) {
        this.dimensions = dimensions;
    }

    public Map<String, Set<String>> getDimMemberMap() {
        return dimMemberMap;
    }

    public void setDimMemberMap(Map<String, Set<String>> dimMemberMap) {
        this.dimMemberMap = dimMemberMap;
    }

    public String getDatapermtype() {
        return datapermtype;
    }

    public void setDatapermtype(String datapermtype) {
        this.datapermtype = datapermtype;
    }

    public String getPermissiontype() {
        return permissiontype;
    }

    public void setPermissiontype(String permissiontype) {
        this.permissiontype = permissiontype;
    }

    public boolean isShowNumber() {
        return showNumber;
    }

    public void setShowNumber(boolean showNumber) {
        this.showNumber = showNumber;
    }
}
