/*
 * Serializable parameters for opening the summary data query: the analysis system and model, orgs,
 * a period or dates, accounts, filter JSON and whether to search on open. The two-argument
 * constructor sets only system and model; every other field stays null or false until set.
 */
package kd.fi.psa.business.base.dataquery.dto;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * 打开数据汇总查询的参数
 */
public class FAFDataQueryReviewFormPluginDTO implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Ids are boxed, so null means not given, unlike the primitive ids of the detail parameters.
     */
    private Long systemId;
    private Long modelId;
    private List<Long> orgIds;
    private Long periodId;
    /**
     * Date bounds are kept next to the period; nothing here ties the two together.
     */
    private Date startDate;
    private Date endDate;
    private List<Long> accountIds;
    /**
     * Filter coming from the data service, as JSON text.
     */
    private String dataServiceFilterJson;
    /**
     * Original filter as JSON text, kept apart from the data service filter.
     */
    private String originFilterJson;
    private String filterGridColumn;
    /**
     * Primitive, so false unless set.
     */
    private boolean autoSearch;

    public FAFDataQueryReviewFormPluginDTO() {
    }

    public FAFDataQueryReviewFormPluginDTO(Long systemId, Long modelId) {
        this.systemId = systemId;
        this.modelId = modelId;
    }

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public List<Long> getOrgIds() {
        return orgIds;
    }

    public void setOrgIds(List<Long> orgIds) {
        this.orgIds = orgIds;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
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

    public List<Long> getAccountIds() {
        return accountIds;
    }

    public void setAccountIds(List<Long> accountIds) {
        this.accountIds = accountIds;
    }

    public String getDataServiceFilterJson() {
        return dataServiceFilterJson;
    }

    public void setDataServiceFilterJson(String dataServiceFilterJson) {
        this.dataServiceFilterJson = dataServiceFilterJson;
    }

    public String getOriginFilterJson() {
        return originFilterJson;
    }

    public void setOriginFilterJson(String originFilterJson) {
        this.originFilterJson = originFilterJson;
    }

    public String getFilterGridColumn() {
        return filterGridColumn;
    }

    public void setFilterGridColumn(String filterGridColumn) {
        this.filterGridColumn = filterGridColumn;
    }

    public boolean isAutoSearch() {
        return autoSearch;
    }

    public void setAutoSearch(boolean autoSearch) {
        this.autoSearch = autoSearch;
    }
}
