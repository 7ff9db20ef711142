/* Stand-in for the host platform: the base of a report's data plug-in. The report page (host.ReportView)
 * hands it the query, asks queryBatchBy for the row keys to read in batches (null: read all at once),
 * then query for the rows of each batch, and getColumns for the grid's columns. */
package kd.bos.entity.report;

import java.util.List;

import kd.bos.algo.DataSet;

public abstract class AbstractReportListDataPlugin {
    private ReportQueryParam queryParam;

    public ReportQueryParam getQueryParam() {
        return queryParam;
    }

    public void setQueryParam(ReportQueryParam queryParam) {
        this.queryParam = queryParam;
    }

    public abstract DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable;

    public DataSet queryBatchBy(ReportQueryParam queryParam) {
        return null;
    }

    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        return columns;
    }
}
