/*
 * Mutable, serializable parameter for opening an index model's data table from the value tree.
 * Every field starts null and has no check at this level, so each reader decides which fields it
 * needs.
 */
package kd.fi.psa.business.diagnosis.index.param;

import java.util.Date;

/**
 * 打开指标模型取数表：点击的指标（id、name）及带过去的组织、体系、模型、期间或日期与过滤条件
 */
public class OpenIndexModelEventParam extends EventParam {

    private static final long serialVersionUID = 1L;

    /**
     * Id of the clicked index, kept as a string.
     */
    private String id;
    private String name;
    /**
     * Org, analysis system and index model ids use Long wrappers, so an absent value stays null
     * rather than zero.
     */
    private Long orgId;
    private Long analysisSystemId;
    private Long indexModelId;
    private Long periodId;
    /**
     * Number of the field the period applies to, held as text.
     */
    private String periodFieldNumber;
    /**
     * The start and end dates are java.util.Date objects held by reference, so later changes to
     * those objects show here.
     */
    private Date startDate;
    private Date endDate;
    /**
     * Filter condition carried over as one string.
     */
    private String originFilterString;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getAnalysisSystemId() {
        return analysisSystemId;
    }

    public void setAnalysisSystemId(Long analysisSystemId) {
        this.analysisSystemId = analysisSystemId;
    }

    public Long getIndexModelId() {
        return indexModelId;
    }

    public void setIndexModelId(Long indexModelId) {
        this.indexModelId = indexModelId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public String getPeriodFieldNumber() {
        return periodFieldNumber;
    }

    public void setPeriodFieldNumber(String periodFieldNumber) {
        this.periodFieldNumber = periodFieldNumber;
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

    public String getOriginFilterString() {
        return originFilterString;
    }

    public void setOriginFilterString(String originFilterString) {
        this.originFilterString = originFilterString;
    }
}
