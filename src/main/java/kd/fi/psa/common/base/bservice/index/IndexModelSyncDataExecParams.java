/*
 * Mutable parameter holder for one index-model sync run: a request id, how the task was triggered,
 * the model key, organizations and periods as id lists plus display texts, the period type and a
 * date range. It has no logic or defaults, so every field starts null until set.
 */
package kd.fi.psa.common.base.bservice.index;

import java.util.Date;
import java.util.List;

import kd.fi.psa.common.base.fas.enums.IndexModelPeriodType;

/**
 * 指标模型同步数据的参数
 */
public class IndexModelSyncDataExecParams {

    private String requestId;
    private String taskExecType;
    /**
     * Typed as Object, so the key may be a Long, a String or anything else. FAFUtils.toLongPkvalue
     * turns a number, numeric text or DynamicObject into a Long.
     */
    private Object pkvalue;
    private List<Long> orgList;
    private List<Long> periodList;
    /**
     * Display text for the chosen organizations, separate from orgList; nothing here keeps the two
     * in step, and the same holds for periodText and periodList.
     */
    private String orgText;
    private String periodText;
    private IndexModelPeriodType periodType;
    /**
     * Start and end of the range; the holder does not check that start precedes end or that either
     * matches the period type.
     */
    private Date startDate;
    private Date endDate;

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public String getTaskExecType() {
        return taskExecType;
    }

    public void setTaskExecType(String taskExecType) {
        this.taskExecType = taskExecType;
    }

    public Object getPkvalue() {
        return pkvalue;
    }

    public void setPkvalue(Object pkvalue) {
        this.pkvalue = pkvalue;
    }

    public List<Long> getOrgList() {
        return orgList;
    }

    public void setOrgList(List<Long> orgList) {
        this.orgList = orgList;
    }

    public List<Long> getPeriodList() {
        return periodList;
    }

    public void setPeriodList(List<Long> periodList) {
        this.periodList = periodList;
    }

    public String getOrgText() {
        return orgText;
    }

    public void setOrgText(String orgText) {
        this.orgText = orgText;
    }

    public String getPeriodText() {
        return periodText;
    }

    public void setPeriodText(String periodText) {
        this.periodText = periodText;
    }

    public IndexModelPeriodType getPeriodType() {
        return periodType;
    }

    public void setPeriodType(IndexModelPeriodType periodType) {
        this.periodType = periodType;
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
}
