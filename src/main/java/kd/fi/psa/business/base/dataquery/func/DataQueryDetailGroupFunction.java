/*
 * Group-reduce step for the detail query. Within each dimension group it splits rows by collect
 * status through MeasureSums, rewrites each summary row's measures from the group's detail rows,
 * and emits the summaries first, then the details. Result rows keep the input row meta.
 */
package kd.fi.psa.business.base.dataquery.func;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.Collector;
import kd.bos.algo.GroupReduceFunction;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowX;
import kd.fi.psa.common.base.model.anamodel.AnalysisModelMeasure;

/**
 * 明细联查：每个维度组合先列汇总行，其度量为所列明细之和，再列各明细行
 */
public class DataQueryDetailGroupFunction extends GroupReduceFunction {
    private static final long serialVersionUID = 1L;

    private final RowMeta rowMeta;
    private final MeasureSums measureSums;

    public DataQueryDetailGroupFunction(RowMeta rowMeta, AnalysisModelMeasure measure) {
        this.rowMeta = rowMeta;
        this.measureSums = new MeasureSums(rowMeta, measure);
    }

    @Override
    public void reduce(Iterable<RowX> rows, Collector collector) {
        List<RowX> summaries = new ArrayList<>();
        List<RowX> details = new ArrayList<>();
        for (RowX row : rows) {
            (measureSums.isCollect(row) ? summaries : details).add(row);
        }
        for (RowX summary : summaries) {
            // With no detail rows a summary keeps its stored measures instead of being set to
            // zero.
            if (!details.isEmpty()) {
                measureSums.setSums(summary, details);
            }
            collector.collect(summary);
        }
        // Details follow all summaries, in input order.
        details.forEach(collector::collect);
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
