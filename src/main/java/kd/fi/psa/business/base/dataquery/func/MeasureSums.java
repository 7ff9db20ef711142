/*
 * Shared by the group functions: it finds collectstatus and the ordinary and calculated measure
 * columns once from the row meta, tells summary rows from detail rows, and overwrites a target
 * row's measures from a list of detail rows. It is Serializable, so it can be carried inside the
 * group functions.
 */
package kd.fi.psa.business.base.dataquery.func;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algo.RowX;
import kd.fi.psa.common.base.enums.FAFCollectStatusEnum;
import kd.fi.psa.common.base.model.anamodel.AnalysisModelMeasure;

/**
 * 汇总行与明细行合并分组时共用：区分汇总行，按普通度量累加明细行
 */
class MeasureSums implements Serializable {
    private static final long serialVersionUID = 1L;

    private final int collectStatusIndex;
    private final int[] ordMeasureIndexes;
    private final int[] calcMeasureIndexes;

    MeasureSums(RowMeta rowMeta, AnalysisModelMeasure measure) {
        this.collectStatusIndex = rowMeta.getFieldIndex("collectstatus");
        this.ordMeasureIndexes = indexes(rowMeta, measure.getOrdMeasureNumberList());
        List<String> calcMeasures = measure.getMeasureNumberList();
        // Calculated measures are all measures minus the ordinary ones.
        calcMeasures.removeAll(measure.getOrdMeasureNumberList());
        this.calcMeasureIndexes = indexes(rowMeta, calcMeasures);
    }

    private static int[] indexes(RowMeta rowMeta, List<String> fields) {
        return fields.stream().mapToInt(f -> rowMeta.getFieldIndex(f, false)).filter(i -> i >= 0).toArray();
    }

    boolean isCollect(RowX row) {
        Long collectStatus = row.getLong(collectStatusIndex);
        // The null check comes first, so a row without a status is never a summary row.
        return collectStatus != null && collectStatus == FAFCollectStatusEnum.COLLECT.getLongCode();
    }

    /**
     * 普通度量为明细行之和，计算度量不能由明细得出，置空
     */
    void setSums(RowX target, List<RowX> details) {
        for (int index : ordMeasureIndexes) {
            // Null details are skipped, e.g. 5, null and 2.5 sum to 7.5; an empty list gives 0.
            BigDecimal sum = BigDecimal.ZERO;
            for (RowX detail : details) {
                BigDecimal value = detail.getBigDecimal(index);
                sum = value == null ? sum : sum.add(value);
            }
            target.set(index, sum);
        }
        for (int index : calcMeasureIndexes) {
            target.set(index, null);
        }
    }
}
