/* Stand-in for the host platform: a report query: its filter, custom filters and custom parameters. */
package kd.bos.entity.report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

public class ReportQueryParam implements Serializable {
    private static final long serialVersionUID = 1L;
    private FilterInfo filter = new FilterInfo();
    private List<QFilter> customFilter = new ArrayList<>();
    private Map<String, Object> customParam = new HashMap<>();
    private transient ReportBatchQueryInfo batchInfo;
    private String sortInfo;

    public FilterInfo getFilter() {
        return filter;
    }

    public void setFilter(FilterInfo filter) {
        this.filter = filter;
    }

    public List<QFilter> getCustomFilter() {
        return customFilter;
    }

    public void setCustomFilter(List<QFilter> customFilter) {
        this.customFilter = customFilter;
    }

    public Map<String, Object> getCustomParam() {
        return customParam;
    }

    public void setCustomParam(Map<String, Object> customParam) {
        this.customParam = customParam;
    }

    /** How the report's rows are read in batches. */
    public IReportBatchQueryInfo byBatchInfo() {
        if (batchInfo == null) {
            batchInfo = new ReportBatchQueryInfo();
        }
        return batchInfo;
    }

    /** The sort the user chose in the grid's head, as "field asc|desc". */
    public String getSortInfo() {
        return sortInfo;
    }

    public void setSortInfo(String sortInfo) {
        this.sortInfo = sortInfo;
    }
}
