/* Stand-in for the host platform: how a report reads its rows in batches: the keys of the batch being
 * read, the batch size and the most rows kept. */
package kd.bos.entity.report;

import java.util.List;

import kd.bos.algo.Row;

public interface IReportBatchQueryInfo {
    List<Row> getCurrentBatchRows();

    void setCountPerBatch(int countPerBatch);

    void setMaxRowCountCached(int maxRowCountCached);
}
