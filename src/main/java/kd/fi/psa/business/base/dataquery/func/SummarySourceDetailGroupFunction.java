/*
 * Group-reduce step emitting at most one row per dimension group: a copy of the summary row, or of
 * the first source row when there is none, with measures recomputed from the source rows by
 * MeasureSums.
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
 * 源数据范围的汇总查询：同一维度组合的汇总行与源数据明细行合并为一行，度量取源数据之和，
 * id 与汇总状态取汇总行（可联查明细）；没有源数据的组合不显示
 */
public class SummarySourceDetailGroupFunction extends GroupReduceFunction {
    private static final long serialVersionUID = 1L;

    private final RowMeta rowMeta;
    private final MeasureSums measureSums;

    public SummarySourceDetailGroupFunction(RowMeta rowMeta, AnalysisModelMeasure measure) {
        this.rowMeta = rowMeta;
        this.measureSums = new MeasureSums(rowMeta, measure);
    }

    @Override
    public void reduce(Iterable<RowX> rows, Collector collector) {
        RowX summary = null;
        List<RowX> sources = new ArrayList<>();
        for (RowX row : rows) {
            if (measureSums.isCollect(row)) {
                // When a group holds several summary rows, the last one wins.
                summary = row;
            } else {
                sources.add(row);
            }
        }
        if (sources.isEmpty()) {
            return;
        }
        // Copied so the grouped input row isn't altered.
        RowX result = (summary != null ? summary : sources.get(0)).copy();
        measureSums.setSums(result, sources);
        collector.collect(result);
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
