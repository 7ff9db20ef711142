/*
 * Map step that appends a string column FIELD_REVIEW_DETAIL to each row. The constructor extends
 * the row meta and finds collectstatus once; map copies each row and writes a localized link text
 * only for collected rows, leaving the column null on the others.
 */
package kd.fi.psa.business.base.dataquery.func;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.MapFunction;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowX;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.psa.common.base.enums.FAFCollectStatusEnum;

/**
 * 数据汇总查询结果的展示：增加联查列 field_review_detail，汇总行可联查其明细
 */
public class FAFReportQueryReviewDetailMapFunction extends MapFunction {
    private static final long serialVersionUID = 1L;

    public static final String FIELD_REVIEW_DETAIL = "field_review_detail";

    private final RowMeta resultRowMeta;
    private final int collectStatusIndex;

    public FAFReportQueryReviewDetailMapFunction(RowMeta rowMeta) {
        Field[] fields = new Field[rowMeta.getFieldCount() + 1];
        System.arraycopy(rowMeta.getFields(), 0, fields, 0, rowMeta.getFieldCount());
        fields[fields.length - 1] = new Field(FIELD_REVIEW_DETAIL, DataType.StringType);
        this.resultRowMeta = new RowMeta(fields);
        // Resolved once here rather than per row.
        this.collectStatusIndex = rowMeta.getFieldIndex("collectstatus");
    }

    @Override
    public RowX map(RowX row) {
        // New array one slot longer than the row; values are copied by position.
        Object[] values = new Object[resultRowMeta.getFieldCount()];
        for (int i = 0; i < row.size(); i++) {
            values[i] = row.get(i);
        }
        Long collectStatus = row.getLong(collectStatusIndex);
        // A null status or any code other than COLLECT leaves the column empty.
        if (collectStatus != null && collectStatus == FAFCollectStatusEnum.COLLECT.getLongCode()) {
            values[values.length - 1] = ResManager.loadKDString("明细", "FAFReportQueryReviewDetailMapFunction_0", "fi-psa-business");
        }
        return new RowX(values);
    }

    @Override
    public RowMeta getResultRowMeta() {
        return resultRowMeta;
    }
}
