/*
 * Mutable holder of summary query settings: the model and display options, the report filter plus
 * extra ORM filters, and the model's org and period dimensions with the summary entity. Unlike the
 * form parameters it is not Serializable and holds live FilterInfo, QFilter and Dimension objects.
 */
package kd.fi.psa.business.base.dataquery.dto;

import java.util.List;

import kd.bos.entity.report.FilterInfo;
import kd.bos.orm.query.QFilter;
import kd.fi.psa.common.base.model.anasystem.Dimension;

/**
 * 数据汇总查询的参数：模型、数据范围、过滤条件，及模型的组织、期间维度和汇总表
 */
public class FAFDataQuerySummaryDTO {

    /**
     * Primitive id, so 0 when unset.
     */
    private long modelId;
    private boolean showNumber;
    private String dataRange;
    private FilterInfo filterInfo;
    /**
     * Extra filters beyond filterInfo; null until set.
     */
    private List<QFilter> customFilter;
    /**
     * Org dimension of the model, filled in by the caller.
     */
    private Dimension orgDim;
    private Dimension periodDim;
    /**
     * Entity number of the summary table to query.
     */
    private String summaryEntityNum;

    public long getModelId() {
        return modelId;
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }

    public boolean isShowNumber() {
        return showNumber;
    }

    public void setShowNumber(boolean showNumber) {
        this.showNumber = showNumber;
    }

    public String getDataRange() {
        return dataRange;
    }

    public void setDataRange(String dataRange) {
        this.dataRange = dataRange;
    }

    public FilterInfo getFilterInfo() {
        return filterInfo;
    }

    public void setFilterInfo(FilterInfo filterInfo) {
        this.filterInfo = filterInfo;
    }

    public List<QFilter> getCustomFilter() {
        return customFilter;
    }

    public void setCustomFilter(List<QFilter> customFilter) {
        this.customFilter = customFilter;
    }

    public Dimension getOrgDim() {
        return orgDim;
    }

    public void setOrgDim(Dimension orgDim) {
        this.orgDim = orgDim;
    }

    public Dimension getPeriodDim() {
        return periodDim;
    }

    public void setPeriodDim(Dimension periodDim) {
        this.periodDim = periodDim;
    }

    public String getSummaryEntityNum() {
        return summaryEntityNum;
    }

    public void setSummaryEntityNum(String summaryEntityNum) {
        this.summaryEntityNum = summaryEntityNum;
    }
}
