/*
 * Runs a data-service query. Model sources ("0", "2") query the entity with the DTO's fields and
 * filters, then group and aggregate in memory if asked, convert changed column types, sort, and
 * cut previews to 10 rows. Index sources ("1") instead commit an index calculation built from
 * mixParams and read its cached result. fillDimensionSetting fills those mixParams parts from the
 * filter entries beforehand. All work goes through platform DataSets named by ALGO_KEY.
 */
package kd.fi.psa.business.helper.dataservice;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.psa.business.base.fas.FAFIndexBusinessHelper;
import kd.fi.psa.business.base.fas.index.model.FAFIndex;
import kd.fi.psa.business.base.fas.service.factory.FAFIndexServiceFactory;
import kd.fi.psa.common.base.fas.dto.FAFDateRange;
import kd.fi.psa.common.base.fas.enums.FAFParamsCompareEnum;
import kd.fi.psa.common.enums.DataServiceTypeEnum;

/**
 * 数据服务取数：按字段、分组与聚合、过滤、排序查询模型的数据表（视图）
 */
public class DataServiceQueryHelper {

    /**
     * Name used both for the query DataSet and for the Algo context that builds new DataSets.
     */
    private static final String ALGO_KEY = "DataServiceQueryHelper";

    public static DataSet getDataServiceDataSet(DataServiceQueryDTO dto, boolean preview) {
        // Same as the three-argument call with no head filters.
        return getDataServiceDataSet(dto, preview, null);
    }

    /**
     * 不分组时查所选字段、其基础资料 id 与行 id；有分组或聚合时按分组字段汇总聚合字段。
     * 没有查询实体或没有字段时为 null；预览只取前 10 行
     */
    public static DataSet getDataServiceDataSet(DataServiceQueryDTO dto, boolean preview, List<QFilter> headFilters) {
        // Index sources are routed first, since they may have no entity or fields.
        if ("1".equals(dto.getDataSource())) {
            return getFasIndexDataSet(dto, preview);
        }
        // Callers must handle null.
        if (StringUtils.isBlank(dto.getEntityNumber()) || dto.getFieldNumberList().isEmpty()) {
            return null;
        }
        // The saved filter comes first, then the head filters.
        List<QFilter> filters = new ArrayList<>();
        if (dto.getqFilter() != null) {
            filters.add(dto.getqFilter());
        }
        if (headFilters != null) {
            filters.addAll(headFilters);
        }
        boolean grouped = !dto.getGroupAndAggregateFieldList().isEmpty();
        // A copy, so appending id columns never changes the DTO's lists.
        List<String> fields = new ArrayList<>(grouped ? dto.getGroupAndAggregateFieldList() : dto.getFieldNumberList());
        // For example, ungrouped ["org.name","amount"] with prefixes {"org"} becomes
        // ["org.name","amount","org","id"].
        for (String idField : dto.getFieldEntityIdSet()) {
            if (!fields.contains(idField)) {
                fields.add(idField);
            }
        }
        // The row id is added only without grouping, because groupAndAggregate treats every
        // non-aggregate column as part of the key, and an id would make each row its own group.
        if (!grouped && !fields.contains("id")) {
            fields.add("id");
        }
        // No order-by here, because sorting must follow grouping.
        DataSet dataSet = QueryServiceHelper.queryDataSet(ALGO_KEY, dto.getEntityNumber(), String.join(",", fields),
                filters.toArray(new QFilter[0]), null);
        if (grouped) {
            dataSet = groupAndAggregate(dataSet, dto.getAggregateMap());
        }
        // Types are converted after grouping, so aggregated values are converted as well.
        if (!dto.getChangeFieldTypeMap().isEmpty()) {
            dataSet = dataSet.map(new ChangeTypeFunction(dataSet.getRowMeta(), dto.getChangeFieldTypeMap()));
        }
        if (dto.getOrderBys() != null) {
            RowMeta rowMeta = dataSet.getRowMeta();
            // Keeps only sort entries whose field, the text before the first space, is a column of
            // the result. "amount asc" survives only if an amount column exists.
            String[] orderBys = Arrays.stream(dto.getOrderBys().split(","))
                    .filter(x -> Arrays.asList(rowMeta.getFieldNames()).contains(x.trim().split("\\s+")[0])).toArray(String[]::new);
            dataSet = dataSet.orderBy(orderBys);
        }
        if (preview) {
            dataSet = dataSet.limit(0, 10);
        }
        return dataSet;
    }

    /**
     * 指标来源：按计算参数（mixParams）计算指标，取其缓存的结果集；没有参数时为 null
     */
    private static DataSet getFasIndexDataSet(DataServiceQueryDTO dto, boolean preview) {
        // Without parameters nothing is calculated and null is returned.
        if (dto.getMixParams() == null) {
            return null;
        }
        ReportQueryParam param = new ReportQueryParam();
        param.getCustomParam().putAll(dto.getMixParams());
        FAFIndex fasIndex = FAFIndexBusinessHelper.buildFasIndex(param);
        // The result map carries the cacheId of the computed data.
        Map<String, Object> result = FAFIndexServiceFactory.getCalculateService().commit(fasIndex, 20);
        DataSet dataSet = Algo.getCacheDataSet((String) result.get("cacheId")).toDataSet(Algo.create(ALGO_KEY), false);
        // Previews are capped at 10 rows here too.
        return preview ? dataSet.limit(0, 10) : dataSet;
    }

    /**
     * 指标来源：由过滤分录建指标计算的参数，params（维度主键到所选值）与 matchs（日期范围、匹配变量），
     * 以 Base64 放入 customParams。checkValue 时选了维度的行须有值；返回提示，无误为空串
     */
    public static String fillDimensionSetting(Map<String, Object> customParams, DynamicObject dataService, Long indexId, boolean checkValue) {
        LinkedHashMap<Long, Object[]> params = new LinkedHashMap<>();
        List<Map<String, Object>> matchs = new ArrayList<>();
        DynamicObjectCollection filterEntry = dataService.getDynamicObjectCollection("entry_filter");
        // The index is kept so a message can give the row number, i plus 1.
        for (int i = 0; i < filterEntry.size(); i++) {
            DynamicObject row = filterEntry.get(i);
            DynamicObject dimension = row.getDynamicObject("dimension");
            // Rows without a dimension are skipped, even when checking values.
            if (dimension == null) {
                continue;
            }
            String valueids = row.getString("valueids_tag");
            if (StringUtils.isBlank(valueids)) {
                // Returns at once, so customParams is left unfilled when a check fails.
                if (checkValue) {
                    return String.format(ResManager.loadKDString("过滤条件第%1$s行“%2$s”未设置值。", "DataServiceQueryHelper_0", "fi-psa-business"),
                            i + 1, dimension.getString("name"));
                }
                continue;
            }
            Long dimensionId = (Long) dimension.getPkValue();
            String compareType = row.getString("comparetype");
            // "In" comparisons split the ids on commas and drop blanks: "1,,2" gives ["1","2"]. A
            // later row for the same dimension overwrites the earlier one.
            if (FAFParamsCompareEnum.COMPARE_IN_0.eq(compareType)) {
                params.put(dimensionId, Arrays.stream(valueids.split(",")).filter(StringUtils::isNotBlank).toArray());
            } else {
                Map<String, Object> match = new HashMap<>();
                match.put("dimensionid", dimensionId);
                match.put("comparetype", compareType);
                if (FAFParamsCompareEnum.COMPARE_DATE_BETWEEN_AND_1.eq(compareType)) {
                    // Date ranges become a two-item variable, start then end.
                    FAFDateRange dateRange = new FAFDateRange(valueids);
                    match.put("variable", Arrays.asList(dateRange.getStartDate(), dateRange.getEndDate()));
                } else {
                    match.put("variable", Collections.singletonList(valueids));
                }
                matchs.add(match);
            }
        }
        // Both keys are written on success, even when they are empty.
        customParams.put("params", SerializationUtils.serializeToBase64(params));
        customParams.put("matchs", SerializationUtils.serializeToBase64((Serializable) matchs));
        // An empty string means no error.
        return "";
    }

    /**
     * 聚合字段以外的列为分组键；聚合方式 sum、avg、max、min、count
     */
    private static DataSet groupAndAggregate(DataSet dataSet, Map<String, String> aggregateMap) {
        RowMeta rowMeta = dataSet.getRowMeta();
        // Output types: count columns become Long, other aggregates BigDecimal, and the rest keep
        // their type.
        Field[] fields = rowMeta.getFields();
        Field[] outFields = new Field[fields.length];
        for (int i = 0; i < fields.length; i++) {
            String agg = aggregateMap.get(fields[i].getName());
            outFields[i] = agg == null ? fields[i]
                    : new Field(fields[i].getName(), "count".equals(agg) ? DataType.LongType : DataType.BigDecimalType);
        }
        // Keyed by the values of every non-aggregate column; List equality merges equal keys,
        // nulls included. LinkedHashMap keeps groups in first-seen order.
        Map<List<Object>, List<Object[]>> groups = new LinkedHashMap<>();
        for (Row row : dataSet) {
            Object[] values = new Object[fields.length];
            List<Object> key = new ArrayList<>();
            for (int i = 0; i < fields.length; i++) {
                values[i] = row.get(i);
                if (!aggregateMap.containsKey(fields[i].getName())) {
                    key.add(values[i]);
                }
            }
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(values);
        }
        DataSetBuilder builder = Algo.create(ALGO_KEY).createDataSetBuilder(new RowMeta(outFields));
        for (List<Object[]> group : groups.values()) {
            // Cloning the first row keeps its key values; only aggregate columns are then
            // replaced. With sum, rows (A,10),(A,5),(B,null) give (A,15) and (B,null).
            Object[] out = group.get(0).clone();
            for (int i = 0; i < fields.length; i++) {
                String agg = aggregateMap.get(fields[i].getName());
                if (agg != null) {
                    final int index = i;
                    out[i] = aggregate(agg, group.stream().map(r -> r[index]).collect(Collectors.toList()));
                }
            }
            builder.append(out);
        }
        return builder.build();
    }

    private static Object aggregate(String agg, List<Object> values) {
        // Count gives the number of non-null values as a Long, and 0 when all are null.
        if ("count".equals(agg)) {
            return values.stream().filter(v -> v != null).count();
        }
        // Values are parsed from their text; text that is not a number makes new BigDecimal throw
        // NumberFormatException.
        List<BigDecimal> numbers = values.stream().filter(v -> v != null).map(v -> new BigDecimal(String.valueOf(v)))
                .collect(Collectors.toList());
        if (numbers.isEmpty()) {
            // All-null groups give null for every aggregation except count.
            return null;
        }
        switch (agg) {
            case "avg":
                // Scale 10 with HALF_UP, then trailing zeros removed: 10 and 5 give 7.5, while 1,
                // 1 and 2 give 1.3333333333.
                return numbers.stream().reduce(BigDecimal.ZERO, BigDecimal::add).divide(BigDecimal.valueOf(numbers.size()), 10, RoundingMode.HALF_UP)
                        .stripTrailingZeros();
            case "max":
                return numbers.stream().max(BigDecimal::compareTo).get();
            case "min":
                return numbers.stream().min(BigDecimal::compareTo).get();
            default:
                // Sum, also used for any aggregation text not matched above.
                return numbers.stream().reduce(BigDecimal.ZERO, BigDecimal::add);
        }
    }

    /**
     * 按用户改过的数据类型转换列值
     */
    static class ChangeTypeFunction extends MapFunction {
        /**
         * Changes column values to the types chosen by the user.
         */
        private static final long serialVersionUID = 1L;

        private final RowMeta resultRowMeta;
        private final DataServiceTypeEnum[] types;

        ChangeTypeFunction(RowMeta rowMeta, Map<String, DataServiceTypeEnum> changeFieldTypeMap) {
            // Cloned so the input row meta is not changed.
            Field[] fields = rowMeta.getFields().clone();
            types = new DataServiceTypeEnum[fields.length];
            for (int i = 0; i < fields.length; i++) {
                // A null entry marks a column left as it is; the array lines up with the columns
                // by index.
                types[i] = changeFieldTypeMap.get(fields[i].getName());
                if (types[i] != null) {
                    fields[i] = new Field(fields[i].getName(), dataType(types[i]));
                }
            }
            resultRowMeta = new RowMeta(fields);
        }

        @Override
        public RowX map(RowX row) {
            for (int i = 0; i < types.length; i++) {
                if (types[i] != null) {
                    // Converts in place and returns the same row.
                    row.set(i, types[i].convert(row.get(i)));
                }
            }
            return row;
        }

        @Override
        public RowMeta getResultRowMeta() {
            // Reports the new types so later steps see the converted columns.
            return resultRowMeta;
        }
    }

    /**
     * 数据服务类型对应的列类型
     */
    public static DataType dataType(DataServiceTypeEnum type) {
        // Any other constant maps to StringType. A null type makes the switch throw
        // NullPointerException; ChangeTypeFunction only passes non-null types.
        switch (type) {
            case INT:
                return DataType.IntegerType;
            case NUMBER:
                return DataType.BigDecimalType;
            case BOOLEAN:
                return DataType.BooleanType;
            case DATE:
                return DataType.DateType;
            case DATETIME:
                return DataType.TimestampType;
            default:
                return DataType.StringType;
        }
    }
}
