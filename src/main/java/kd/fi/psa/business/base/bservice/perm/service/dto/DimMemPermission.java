/*
 * Holds one dimension's member permission as merged by DimMemPermissionServiceHelper. The flags
 * start false and the lists empty; since rows from several schemes merge here, all, notDiff and
 * both lists can be set at once.
 */
package kd.fi.psa.business.base.bservice.perm.service.dto;

import java.util.ArrayList;
import java.util.Collection;

/**
 * 一个维度的成员权限：全部，或包含、不包含的成员
 */
public class DimMemPermission {
    private Boolean all = Boolean.FALSE;
    private Collection<Object> in = new ArrayList<>();
    private Collection<Object> notIn = new ArrayList<>();
    private Boolean notDiff = Boolean.FALSE;

    public Boolean getAll() {
        return all;
    }

    public void setAll(Boolean all) {
        this.all = all;
    }

    public Collection<Object> getIn() {
        return in;
    }

    public void setIn(Collection<Object> in) {
        this.in = in;
    }

    public Collection<Object> getNotIn() {
        return notIn;
    }

    public void setNotIn(Collection<Object> notIn) {
        this.notIn = notIn;
    }

    /**
     * 有权限设置但未列出成员时，不可见任何成员
     */
    public Boolean getNotDiff() {
        return notDiff;
    }

    public void setNotDiff(Boolean notDiff) {
        this.notDiff = notDiff;
    }
}
