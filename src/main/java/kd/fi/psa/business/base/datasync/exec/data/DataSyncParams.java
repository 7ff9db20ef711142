/*
 * Mutable holder of a sync or summary scope. Org and period sets start empty, while the dates and
 * time type stay null until set; the time type decides whether the date range or the period id set
 * is applied. Setters store the passed set reference as is, so a null argument leaves a null set.
 */
package kd.fi.psa.business.base.datasync.exec.data;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * 同步、汇总的范围：组织、期间或日期区间
 */
public class DataSyncParams {
    private Set<Long> orgIdSet = new HashSet<>();
    private Set<Long> periodIdSet = new HashSet<>();
    private Date startDate;
    private Date endDate;
    private String timeType;

    public Set<Long> getOrgIdSet() {
        return orgIdSet;
    }

    public void setOrgIdSet(Set<Long> orgIdSet) {
        this.orgIdSet = orgIdSet;
    }

    public Set<Long> getPeriodIdSet() {
        return periodIdSet;
    }

    public void setPeriodIdSet(Set<Long> periodIdSet) {
        this.periodIdSet = periodIdSet;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public String getTimeType() {
        return timeType;
    }

    public void setTimeType(String timeType) {
        this.timeType = timeType;
    }
}
