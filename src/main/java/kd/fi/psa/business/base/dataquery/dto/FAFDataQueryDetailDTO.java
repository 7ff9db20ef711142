/*
 * Serializable parameters for opening the detail query: the model, the summary or detail rows to
 * show, the execution log, whether to show codes, and the data range.
 */
package kd.fi.psa.business.base.dataquery.dto;

import java.io.Serializable;
import java.util.List;

/**
 * 打开明细查询的参数
 */
public class FAFDataQueryDetailDTO implements Serializable {
    private static final long serialVersionUID = 1L;
    private long modelId;
    /**
     * Summary rows whose details are to be opened.
     */
    private List<Long> summaryIds;
    /**
     * Detail rows to show directly.
     */
    private List<Long> detailIds;
    /**
     * Primitive, so it reads 0 until set.
     */
    private long subExecLogId;
    private boolean showNumber;
    /**
     * Data range code, carried as text.
     */
    private String dataRange;

    public long getModelId() {
        return modelId;
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }

    public List<Long> getSummaryIds() {
        return summaryIds;
    }

    public void setSummaryIds(List<Long> summaryIds) {
        this.summaryIds = summaryIds;
    }

    public List<Long> getDetailIds() {
        return detailIds;
    }

    public void setDetailIds(List<Long> detailIds) {
        this.detailIds = detailIds;
    }

    public long getSubExecLogId() {
        return subExecLogId;
    }

    public void setSubExecLogId(long subExecLogId) {
        this.subExecLogId = subExecLogId;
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
}
