/* Stand-in for the host platform: the batch reading of a report's rows (see IReportBatchQueryInfo);
 * large data is read in batches, otherwise at once. */
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.Row;

public class ReportBatchQueryInfo implements IReportBatchQueryInfo {
    private List<Row> currentBatchRows = new ArrayList<>();
    private int countPerBatch = 1000;
    private int maxRowCountCached = 100000;
    private boolean largeData = true;

    @Override
    public List<Row> getCurrentBatchRows() {
        return currentBatchRows;
    }

    public void setCurrentBatchRows(List<Row> currentBatchRows) {
        this.currentBatchRows = currentBatchRows;
    }

    public int getCountPerBatch() {
        return countPerBatch;
    }

    @Override
    public void setCountPerBatch(int countPerBatch) {
        this.countPerBatch = countPerBatch;
    }

    public int getMaxRowCountCached() {
        return maxRowCountCached;
    }

    @Override
    public void setMaxRowCountCached(int maxRowCountCached) {
        this.maxRowCountCached = maxRowCountCached;
    }

    public boolean isLargeData() {
        return largeData;
    }

    public void setLargeData(boolean largeData) {
        this.largeData = largeData;
    }
}
