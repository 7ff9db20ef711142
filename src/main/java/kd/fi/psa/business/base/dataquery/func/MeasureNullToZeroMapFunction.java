/*
 * Map step that replaces null measure values with zero in place, keeping the input row meta.
 */
package kd.fi.psa.business.base.dataquery.func;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.algo.MapFunction;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowX;

/**
 * 度量为空的显示为 0
 */
public class MeasureNullToZeroMapFunction extends MapFunction {
    private static final long serialVersionUID = 1L;

    private final RowMeta rowMeta;
    private final int[] measureIndexes;

    public MeasureNullToZeroMapFunction(RowMeta rowMeta, List<String> measures) {
        this.rowMeta = rowMeta;
        // Only non-negative indexes are kept, so measures the lookup doesn't find are ignored.
        this.measureIndexes = measures.stream().mapToInt(m -> rowMeta.getFieldIndex(m, false)).filter(i -> i >= 0).toArray();
    }

    @Override
    public RowX map(RowX row) {
        for (int index : measureIndexes) {
            // The input row itself is changed and returned; no copy is made.
            if (row.get(index) == null) {
                row.set(index, BigDecimal.ZERO);
            }
        }
        return row;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
