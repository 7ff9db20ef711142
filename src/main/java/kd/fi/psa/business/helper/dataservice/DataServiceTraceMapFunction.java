/*
 * Appends a string column, field_trace, to every row of a dataset. The constructor builds the
 * widened row meta and loads the localized label once, and map copies each row with that label as
 * its last value, so the meta and the rows agree.
 */
package kd.fi.psa.business.helper.dataservice;

import java.util.Arrays;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.MapFunction;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowX;
import kd.bos.dataentity.resource.ResManager;

/**
 * 数据服务结果的每行加上追溯列（field_trace），其文本为“追溯”
 */
public class DataServiceTraceMapFunction extends MapFunction {
    private static final long serialVersionUID = 1L;

    public static final String FIELD_TRACE = "field_trace";

    private final RowMeta resultRowMeta;
    private final String traceText;

    public DataServiceTraceMapFunction(RowMeta rowMeta) {
        // The array is one slot longer than the source fields, so with 4 fields the trace field
        // lands at index 4, after all existing columns.
        Field[] fields = Arrays.copyOf(rowMeta.getFields(), rowMeta.getFieldCount() + 1);
        fields[fields.length - 1] = new Field(FIELD_TRACE, DataType.StringType);
        this.resultRowMeta = new RowMeta(fields);
        this.traceText = ResManager.loadKDString("追溯", "FAFDataServicePreviewListPlugin_2", "fi-psa-formplugin", new Object[0]);
    }

    @Override
    public RowX map(RowX row) {
        // Widened the same way as the constructor's fields, so the label sits under the trace
        // column; only the copy is written.
        Object[] values = Arrays.copyOf(row.values(), row.size() + 1);
        values[values.length - 1] = traceText;
        return new RowX(values);
    }

    @Override
    public RowMeta getResultRowMeta() {
        return resultRowMeta;
    }
}
