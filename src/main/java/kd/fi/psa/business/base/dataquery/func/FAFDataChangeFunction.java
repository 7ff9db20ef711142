/*
 * Map step that reshapes rows for the data service: the constructor builds the result meta once,
 * retyping fields named in the type map and taking aliases from the name map, and keeps each
 * field's target type in an array. map then converts values by that array and fills the optional
 * trace column. Both maps may be null.
 */
package kd.fi.psa.business.base.dataquery.func;

import java.util.Arrays;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.MapFunction;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowX;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.psa.business.helper.dataservice.DataServiceQueryHelper;
import kd.fi.psa.common.enums.DataServiceTypeEnum;

/**
 * 指标计算结果转为数据服务的行：按字段改过的数据类型转换值，列标题取字段显示名；需要时加上追溯列
 */
public class FAFDataChangeFunction extends MapFunction {
    private static final long serialVersionUID = 1L;

    private final RowMeta resultRowMeta;
    private final DataServiceTypeEnum[] types;
    private final String traceText;

    public FAFDataChangeFunction(RowMeta rowMeta, Map<String, DataServiceTypeEnum> changeFieldTypeMap, Map<String, String> fieldNameMap,
                                 boolean addTrace) {
        Field[] source = rowMeta.getFields();
        // One extra slot at the end when a trace column is requested.
        Field[] fields = Arrays.copyOf(source, source.length + (addTrace ? 1 : 0));
        types = new DataServiceTypeEnum[source.length];
        for (int i = 0; i < source.length; i++) {
            // types[i] stays null for fields without a new type, and map leaves those values
            // untouched.
            types[i] = changeFieldTypeMap == null ? null : changeFieldTypeMap.get(source[i].getName());
            Field field = new Field(source[i].getName(), types[i] == null ? source[i].getDataType() : DataServiceQueryHelper.dataType(types[i]));
            String name = fieldNameMap == null ? null : fieldNameMap.get(source[i].getName());
            // Falls back to the source alias when no display name is given.
            field.setAlias(name == null ? source[i].getAlias() : name);
            fields[i] = field;
        }
        if (addTrace) {
            fields[source.length] = new Field("field_trace", DataType.StringType);
        }
        resultRowMeta = new RowMeta(fields);
        traceText = addTrace ? ResManager.loadKDString("追溯", "FAFDataServicePreviewListPlugin_2", "fi-psa-formplugin", new Object[0]) : null;
    }

    @Override
    public RowX map(RowX row) {
        // copyOf pads with null, so the trace slot starts empty, e.g. 3 values become 4.
        Object[] values = Arrays.copyOf(row.values(), resultRowMeta.getFieldCount());
        for (int i = 0; i < types.length; i++) {
            if (types[i] != null) {
                values[i] = types[i].convert(values[i]);
            }
        }
        if (traceText != null) {
            // Every row gets the same localized trace text in the last column.
            values[values.length - 1] = traceText;
        }
        return new RowX(values);
    }

    @Override
    public RowMeta getResultRowMeta() {
        return resultRowMeta;
    }
}
