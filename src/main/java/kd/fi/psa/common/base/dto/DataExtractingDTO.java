/*
 * Carries the scope of one data extraction run. The constructor fixes organizations, time mode,
 * dates, period source, period ids and dimension numbers, swapping null sets for empty ones. The
 * texts, exec type, force flag and scheduling fields stay mutable. parseSyncDataParam builds an
 * automatic run from a sync configuration record.
 */
package kd.fi.psa.common.base.dto;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.psa.common.base.enums.TimeTypeEnum;
import kd.fi.psa.common.base.management.enums.TaskExecTypeEnum;
import kd.fi.psa.common.base.util.DateUtil;

/**
 * 一次取数的参数：组织、期间或日期区间，及任务的执行方式
 */
public class DataExtractingDTO {
    private final Set<Long> orgIdSet;
    private final String timeType;
    private final Date startDate;
    private final Date endDate;
    private final String periodBaseData;
    private final Set<Long> periodIdSet;
    private final String orgDimNumber;
    private final String periodDimNumber;
    private String orgText;
    private String periodText;
    /**
     * Manual unless changed; parseSyncDataParam sets it to automatic.
     */
    private String taskExecType = TaskExecTypeEnum.MANUAL.getCode();
    private boolean force;
    /** 同步数据配置（psa_syncdataparam）所定：1 分析模型，2 指标模型 */
    private String operation;
    /**
     * Along with operation, these are filled only by parseSyncDataParam and have no setters, so
     * instances made by the constructor keep them null.
     */
    private Long taskId;
    private Long indexModelPkId;

    public DataExtractingDTO(Set<Long> orgIdSet, String timeType, Date startDate, Date endDate, String periodBaseData,
                             Set<Long> periodIdSet, String orgDimNumber, String periodDimNumber) {
        // A null set becomes an immutable empty set, so getters never return null for it. A passed
        // set is kept by reference, so the caller's later changes show through.
        this.orgIdSet = orgIdSet == null ? Collections.emptySet() : orgIdSet;
        this.timeType = timeType;
        this.startDate = startDate;
        this.endDate = endDate;
        this.periodBaseData = periodBaseData;
        this.periodIdSet = periodIdSet == null ? Collections.emptySet() : periodIdSet;
        this.orgDimNumber = orgDimNumber;
        this.periodDimNumber = periodDimNumber;
    }

    /**
     * 由同步数据配置得出调度取数的参数：配置的组织；按期间取数时为期间来源中当前（或最近已开始）的期间，按日期取数时为本月初至今天
     */
    public static DataExtractingDTO parseSyncDataParam(DynamicObject syncDataParam) {
        Set<Long> orgIds = new LinkedHashSet<>();
        List<String> orgNames = new java.util.ArrayList<>();
        // Rows without an org are skipped. The LinkedHashSet keeps first-seen order and drops
        // repeated ids, while orgNames keeps every name, so a repeated org appears twice in the
        // text.
        for (DynamicObject row : syncDataParam.getDynamicObjectCollection("org")) {
            DynamicObject org = row.getDynamicObject("fbasedataid");
            if (org != null) {
                orgIds.add((Long) org.getPkValue());
                orgNames.add(org.getString("name"));
            }
        }
        String timeType = syncDataParam.getString("timetype");
        String periodBaseData = syncDataParam.getString("periodbasedata");
        Set<Long> periodIds = new LinkedHashSet<>();
        String periodText = null;
        Date start = null;
        Date end = null;
        if (TimeTypeEnum.DATE.getCode().equals(timeType)) {
            Calendar c = Calendar.getInstance();
            // The calendar moves to day 1 of the current month, so a run on 15 May starts from 1
            // May. The end comes from today through getNextDay with offset 1, and the period
            // source is ignored in this mode.
            c.set(Calendar.DAY_OF_MONTH, 1);
            start = DateUtil.getDataFormat(c.getTime(), true);
            end = DateUtil.getNextDay(DateUtil.getDataFormat(new Date(), true), 1);
        } else if (TimeTypeEnum.PERIOD.getCode().equals(timeType) && periodBaseData != null && !periodBaseData.isEmpty()) {
            // bd_period names its start column begindate; any other period source is queried on
            // startdate.
            String beginField = "bd_period".equals(periodBaseData) ? "begindate" : "startdate";
            // Sorting by start date descending with a limit of 1 picks the latest period that has
            // already started, so periodIds holds at most one id. If none has started, the set
            // stays empty and periodText becomes the empty string.
            List<DynamicObject> periods = QueryServiceHelper.query(periodBaseData, "id,name",
                new QFilter(beginField, "<=", new Date()).toArray(), beginField + " desc", 1);
            periods.forEach(p -> periodIds.add(p.getLong("id")));
            periodText = periods.stream().map(p -> p.getString("name")).collect(Collectors.joining(";"));
        }
        // Scheduled runs pass null dimension numbers.
        DataExtractingDTO dto = new DataExtractingDTO(orgIds, timeType, start, end, periodBaseData, periodIds, null, null);
        dto.setOrgText(String.join(";", orgNames));
        dto.setPeriodText(periodText);
        dto.setTaskExecType(TaskExecTypeEnum.AUTO.getCode());
        dto.operation = syncDataParam.getString("operation");
        dto.taskId = (Long) syncDataParam.getPkValue();
        DynamicObject indexModel = syncDataParam.getDynamicObject("indexmodel");
        // A configuration without an index model leaves indexModelPkId null.
        dto.indexModelPkId = indexModel == null ? null : (Long) indexModel.getPkValue();
        return dto;
    }

    public Set<Long> getOrgIdSet() {
        return orgIdSet;
    }

    public String getTimeType() {
        return timeType;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public String getPeriodBaseData() {
        return periodBaseData;
    }

    public Set<Long> getPeriodIdSet() {
        return periodIdSet;
    }

    public String getOrgDimNumber() {
        return orgDimNumber;
    }

    public String getPeriodDimNumber() {
        return periodDimNumber;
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

    public String getTaskExecType() {
        return taskExecType;
    }

    public void setTaskExecType(String taskExecType) {
        this.taskExecType = taskExecType;
    }

    public boolean isForce() {
        return force;
    }

    public void setForce(boolean force) {
        this.force = force;
    }

    public String getOperation() {
        return operation;
    }

    /**
     * 调度取数时为同步数据配置的 id
     */
    public Long getTaskId() {
        return taskId;
    }

    public Long getIndexModelPkId() {
        return indexModelPkId;
    }
}
