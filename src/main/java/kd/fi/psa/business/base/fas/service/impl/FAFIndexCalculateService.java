/*
 * Calculates an indicator into a cached Algo dataset. commit finds the period dimension among the
 * indicator's dimensions and loads the period calendar. It aggregates every base indicator into a
 * map from dimension-value key to value. It then evaluates the indicator's expression for each key
 * at the key's period, the previous period and the same period last year. All rows read from the
 * same base maps, so formula offsets and comparison values can reach other periods; this is why
 * period filters are applied to result rows and not to the queries. PeriodCalendar supplies
 * ordering, shifting, last-year and current-period lookups.
 */
package kd.fi.psa.business.base.fas.service.impl;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.CRFormula;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.psa.business.base.bservice.index.CIndex;
import kd.fi.psa.business.base.bservice.index.EIndex;
import kd.fi.psa.business.base.bservice.index.Index;
import kd.fi.psa.business.base.bservice.system.Dimension;
import kd.fi.psa.business.base.fas.FafIndexRollupPeriodHelper;
import kd.fi.psa.business.base.fas.index.model.FAFIndex;
import kd.fi.psa.business.base.formula.FormulaEngine;
import kd.fi.psa.business.base.formula.node.ExpressionNode;
import kd.fi.psa.common.base.bservice.BusinessCRCondition;
import kd.fi.psa.common.base.enums.FAFDimensionTypeEnum;
import kd.fi.psa.common.base.fas.enums.FAFComparisonEnum;
import kd.fi.psa.common.base.fas.enums.FAFComparisonMetaEnum;
import kd.fi.psa.common.base.fas.enums.FAFIndexAggregateEnum;
import kd.fi.psa.common.base.fas.enums.FAFParamsCompareEnum;
import kd.fi.psa.common.base.fas.enums.FAFSystemVariableEnum;

/**
 * 指标计算。基础指标在其模型的数据上按条件聚合度量，复合指标在公式所含基础指标的值上按公式求值；
 * 按指标的维度分组，每组一行。值类型：本期值 C_00，上期值 C_02 与环比 C_01，上年同期值 C_04 与同比 C_03；
 * 变动率为 (本期 - 比较期) / |比较期|。期间维度按其期间资料的年度、期号前后推移（offset 函数同此）。
 * 卷算时，口径累计的月份都计入所选的分析期间。
 */
public class FAFIndexCalculateService {

    /**
     * One key names both the base-data queries and the result dataset builder.
     */
    private static final String ALGO_KEY = FAFIndexCalculateService.class.getName();

    /**
     * 计算并缓存结果：返回 cacheId（Algo 缓存的结果集）与 rowMeta（结果的列）
     */
    public Map<String, Object> commit(FAFIndex fasIndex, int timeoutMinutes) {
        Index index = fasIndex.getIndex();
        List<DynamicObject> dimensions = fasIndex.getDimensions();
        // Stays -1 when the indicator has no period dimension or it is not among the dimensions;
        // every period step below is then skipped.
        int periodPos = -1;
        Dimension period = index.getPeriod();
        for (int i = 0; i < dimensions.size(); i++) {
            if (period != null && period.getPkValue().equals(dimensions.get(i).getPkValue())) {
                periodPos = i;
            }
        }
        // Built even without a period dimension; it is then empty, and shift, lastYear and current
        // all return null.
        PeriodCalendar calendar = new PeriodCalendar(period);

        // A base indicator is evaluated as a single variable of its own code, so both kinds follow
        // one evaluation path.
        ExpressionNode expression = index instanceof CIndex ? ((CIndex) index).getBaseExpression()
            : new ExpressionNode(ExpressionNode.Type.VARIABLE, index.getNumber());
        Set<Object> rollupMonths = new HashSet<>();
        if (fasIndex.isRollUp()) {
            for (DynamicObject month : FafIndexRollupPeriodHelper.transformAnalysisPeriod(fasIndex.getAnalysisScene(), fasIndex.getAnalysisPeriodValue())) {
                rollupMonths.add(month.getPkValue());
            }
        }

        Map<String, Map<List<Object>, BigDecimal>> values = new HashMap<>();
        // The union of keys from all bases in first-seen order. A key present for only one base
        // still gets a row, with the other bases missing at that key.
        Set<List<Object>> keys = new LinkedHashSet<>();
        List<EIndex> bases = fasIndex.getBaseIndexes();
        for (EIndex base : bases) {
            Map<List<Object>, BigDecimal> baseValues = aggregate(base, fasIndex, dimensions, periodPos, rollupMonths, calendar);
            values.put(base.getNumber(), baseValues);
            keys.addAll(baseValues.keySet());
        }

        List<Field> fields = new ArrayList<>();
        for (DynamicObject dimension : dimensions) {
            // Dimension columns are named by dimension number and labelled by its name.
            Field field = new Field(dimension.getString("number"), dataType(dimension));
            field.setAlias(dimension.getString("name"));
            fields.add(field);
        }
        for (String code : fasIndex.getComparisonTypes()) {
            FAFComparisonEnum comparison = FAFComparisonEnum.getEnum(code);
            // Unknown codes fail here, before any row is built, so the switch below only sees
            // known constants.
            if (comparison == null) {
                throw new KDBizException(String.format("不支持的值类型：%s", code));
            }
            Field field = new Field(code, DataType.BigDecimalType);
            field.setAlias(comparison.getDescription());
            fields.add(field);
        }
        List<String> processNumbers = new ArrayList<>();
        // Process columns list the indicator and each distinct base. Each gets previous and
        // last-year companions when C_02 or C_04 is requested. For X = R01 + R02 with C_00 and
        // C_02, the columns are X, previous-prefix X, R01, previous-prefix R01, R02,
        // previous-prefix R02.
        if (fasIndex.isIncludeProcess()) {
            processNumbers.add(index.getNumber());
            bases.forEach(b -> {
                if (!processNumbers.contains(b.getNumber())) {
                    processNumbers.add(b.getNumber());
                }
            });
            for (String number : processNumbers) {
                fields.add(new Field(number, DataType.BigDecimalType));
                if (fasIndex.getComparisonTypes().contains(FAFComparisonEnum.C_02.getCode())) {
                    fields.add(new Field(FAFComparisonMetaEnum.PREVIOUS.getPrefix() + number, DataType.BigDecimalType));
                }
                if (fasIndex.getComparisonTypes().contains(FAFComparisonEnum.C_04.getCode())) {
                    fields.add(new Field(FAFComparisonMetaEnum.LAST_YEAR.getPrefix() + number, DataType.BigDecimalType));
                }
            }
        }
        RowMeta rowMeta = new RowMeta(fields.toArray(new Field[0]));

        // The period dimension's include and exclude lists are read here because addParamFilters
        // skips that dimension; they are checked per row below.
        List<Object> periodIn = periodPos < 0 ? null : fasIndex.getParams().get((Long) period.getPkValue());
        List<Object> periodNotIn = periodPos < 0 ? null : fasIndex.getNotIn().get((Long) period.getPkValue());
        Object matchedPeriod = periodPos < 0 ? null : matchedPeriod(fasIndex, period, calendar);
        DataSetBuilder builder = Algo.create(ALGO_KEY).createDataSetBuilder(rowMeta);
        List<List<Object>> sorted = new ArrayList<>(keys);
        // Rows are emitted in compareKeys order, not in query order.
        sorted.sort(FAFIndexCalculateService::compareKeys);
        for (List<Object> key : sorted) {
            if (periodPos >= 0) {
                String p = String.valueOf(key.get(periodPos));
                // A row is dropped in four cases: its period is outside a non-empty include list,
                // is in the exclude list, differs from a matched current or previous period, or,
                // in a rollup, differs from the chosen analysis period. All comparisons are by
                // text, so Long and String ids match.
                if ((periodIn != null && !periodIn.isEmpty() && !contains(periodIn, p)) || (periodNotIn != null && contains(periodNotIn, p))
                    || (matchedPeriod != null && !String.valueOf(matchedPeriod).equals(p))
                    || (fasIndex.isRollUp() && !String.valueOf(fasIndex.getAnalysisPeriodValue()).equals(p))) {
                    continue;
                }
            }
            // Previous is one step back in calendar order, which can cross into the prior year.
            // Last year is the same period number one year earlier. Either is null when no such
            // period exists.
            Object previous = periodPos < 0 ? null : calendar.shift(key.get(periodPos), -1);
            Object lastYear = periodPos < 0 ? null : calendar.lastYear(key.get(periodPos));
            BigDecimal current = evaluate(expression, values, key, periodPos, periodPos < 0 ? null : key.get(periodPos), calendar);
            BigDecimal previousValue = previous == null ? null : evaluate(expression, values, key, periodPos, previous, calendar);
            BigDecimal lastYearValue = lastYear == null ? null : evaluate(expression, values, key, periodPos, lastYear, calendar);
            List<Object> row = new ArrayList<>(key);
            // Columns follow the requested code order, e.g. ["C_01", "C_00"] puts the ring rate
            // before the current value.
            for (String code : fasIndex.getComparisonTypes()) {
                switch (FAFComparisonEnum.getEnum(code)) {
                    case C_00:
                        row.add(current);
                        break;
                    case C_01:
                        row.add(rate(current, previousValue));
                        break;
                    case C_02:
                        row.add(previousValue);
                        break;
                    case C_03:
                        row.add(rate(current, lastYearValue));
                        break;
                    // Anything not matched above writes the last-year value, which is the C_04
                    // column.
                    default:
                        row.add(lastYearValue);
                        break;
                }
            }
            for (String number : processNumbers) {
                // The indicator's own column uses its full expression; a base's column reads that
                // base's value directly.
                ExpressionNode node = number.equals(index.getNumber()) ? expression : new ExpressionNode(ExpressionNode.Type.VARIABLE, number);
                row.add(evaluate(node, values, key, periodPos, periodPos < 0 ? null : key.get(periodPos), calendar));
                if (fasIndex.getComparisonTypes().contains(FAFComparisonEnum.C_02.getCode())) {
                    row.add(previous == null ? null : evaluate(node, values, key, periodPos, previous, calendar));
                }
                if (fasIndex.getComparisonTypes().contains(FAFComparisonEnum.C_04.getCode())) {
                    row.add(lastYear == null ? null : evaluate(node, values, key, periodPos, lastYear, calendar));
                }
            }
            builder.append(row.toArray());
        }
        DataSet dataSet = builder.build();
        CacheHint hint = new CacheHint();
        // Minutes are turned into milliseconds, so 30 gives 1,800,000.
        hint.setTimeout(timeoutMinutes * 60_000L);
        CachedDataSet cached = dataSet.cache(hint);
        Map<String, Object> result = new HashMap<>(4);
        result.put("cacheId", cached.getCacheId());
        result.put("rowMeta", rowMeta);
        return result;
    }

    /**
     * 按各维度的值依次比较，空值在前
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compareKeys(List<Object> a, List<Object> b) {
        // Both keys have one entry per dimension, so their lengths match. Values of the same class
        // compare naturally, and mixed classes compare by text. For example, [null, 5L] sorts
        // before [3L, 1L], and 10L sorts after 9L, but "10" sorts before "9".
        for (int i = 0; i < a.size(); i++) {
            Object x = a.get(i);
            Object y = b.get(i);
            int c = x == null ? (y == null ? 0 : -1) : y == null ? 1
                : x.getClass() == y.getClass() && x instanceof Comparable ? ((Comparable) x).compareTo(y) : String.valueOf(x).compareTo(String.valueOf(y));
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    private static boolean contains(List<Object> values, String value) {
        for (Object v : values) {
            if (String.valueOf(v).equals(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null when either value is missing or the comparison value is zero. For example,
     * current 90 and comparison -60 give (90 + 60) / 60 = 2.5; dividing by the absolute value
     * keeps growth positive when the base is negative.
     */
    private static BigDecimal rate(BigDecimal current, BigDecimal compare) {
        if (current == null || compare == null || compare.signum() == 0) {
            return null;
        }
        return current.subtract(compare).divide(compare.abs(), MathContext.DECIMAL64);
    }

    /**
     * 在某一期间（periodValue）求公式的值；offset 在此期间上推移
     */
    private static BigDecimal evaluate(ExpressionNode expression, Map<String, Map<List<Object>, BigDecimal>> values,
                                       List<Object> key, int periodPos, Object periodValue, PeriodCalendar calendar) {
        // The resolver receives each variable's code and offset. Offset 0 uses periodValue, and
        // any other offset shifts it along the calendar, so offset(R01, -1) evaluated at month 3
        // reads R01 at month 2. Without a period dimension, the offset is ignored and the row's
        // own key is used.
        return FormulaEngine.evaluate(expression, (number, offset) -> {
            List<Object> k = key;
            if (periodPos >= 0) {
                Object p = offset == 0 ? periodValue : calendar.shift(periodValue, offset);
                // Shifting past either end of the calendar gives null for that variable.
                if (p == null) {
                    return null;
                }
                // Copies the key so the row's shared key list is not changed.
                k = new ArrayList<>(key);
                k.set(periodPos, p);
            }
            Map<List<Object>, BigDecimal> map = values.get(number);
            // A code with no map, or a key with no data, reads as null.
            return map == null ? null : map.get(k);
        }, 0);
    }

    /**
     * Base-data dimensions hold primary keys and become Long columns, DATE dimensions become Date
     * columns, and all others, including an unknown type, become String.
     */
    private static DataType dataType(DynamicObject dimension) {
        FAFDimensionTypeEnum type = FAFDimensionTypeEnum.getEnum(dimension.getString("dimensiontype"));
        if (type != null && type.isDataBaseType()) {
            return DataType.LongType;
        }
        return FAFDimensionTypeEnum.DATE == type ? DataType.DateType : DataType.StringType;
    }

    /**
     * 基础指标按维度分组聚合。期间维度不在此过滤（比较值要用到其他期间），由结果行过滤。
     */
    private Map<List<Object>, BigDecimal> aggregate(EIndex index, FAFIndex fasIndex, List<DynamicObject> dimensions,
                                                    int periodPos, Set<Object> rollupMonths, PeriodCalendar calendar) {
        DynamicObject dy = index.getDynamic();
        FAFIndexAggregateEnum aggregate = FAFIndexAggregateEnum.getEnum(dy.getString("aggregate"));
        // LIST and unrecognized aggregates are rejected before any query runs.
        if (aggregate == null || aggregate == FAFIndexAggregateEnum.LIST) {
            throw new KDBizException(String.format("指标“%s”的聚合方式不支持计算。", index.getName()));
        }
        String entity = index.getModel().getEntitynumber();
        Set<String> modelFields = index.getModel().getAllFields(false);
        List<String> select = new ArrayList<>();
        for (DynamicObject dimension : dimensions) {
            String number = dimension.getString("number");
            // Every dimension of the calculation must be a field of this base's model, so each
            // base of a composite must carry all of the composite's dimensions.
            if (!modelFields.contains(number)) {
                throw new KDBizException(String.format("指标“%s”的模型没有维度“%s”。", index.getName(), dimension.getString("name")));
            }
            select.add(number);
        }
        ExpressionNode measure = null;
        // COUNT needs no measure; each row then counts as 1.
        if (aggregate != FAFIndexAggregateEnum.COUNT) {
            // Aggregate object B evaluates a formula over model fields taken from the serialized
            // CRFormula; otherwise a single measure field is read.
            if ("B".equals(dy.getString("aggregateobject"))) {
                if (StringUtils.isBlank(dy.getString("aggregateformula_tag"))) {
                    throw new KDBizException(String.format("指标“%s”未设置取值公式。", index.getName()));
                }
                CRFormula formula = SerializationUtils.fromJsonString(dy.getString("aggregateformula_tag"), CRFormula.class);
                measure = FormulaEngine.parse(formula.getExpression());
            } else {
                DynamicObject aggMeasure = dy.getDynamicObject("aggmeasure");
                if (aggMeasure == null) {
                    throw new KDBizException(String.format("指标“%s”未设置度量。", index.getName()));
                }
                measure = new ExpressionNode(ExpressionNode.Type.VARIABLE, aggMeasure.getString("number"));
            }
            // Fields used by the measure are added to the select so each row carries them.
            for (String field : FormulaEngine.parseVariableNodes(measure)) {
                if (!select.contains(field)) {
                    select.add(field);
                }
            }
        }

        List<QFilter> filters = new ArrayList<>();
        BusinessCRCondition condition = index.getCRCondition();
        if (condition.getConditionQFilter() != null) {
            filters.add(condition.getConditionQFilter());
        }
        Dimension period = index.getPeriod();
        // Adds the non-period parameter and match filters to the query.
        addParamFilters(fasIndex, period, filters);

        DataSet dataSet = QueryServiceHelper.queryDataSet(ALGO_KEY, entity, String.join(",", select), filters.toArray(new QFilter[0]), null);
        // The text condition is applied to the dataset after the query, on top of the query
        // filter.
        if (StringUtils.isNotBlank(condition.getExpression())) {
            dataSet = dataSet.filter(condition.getExpression());
        }
        Map<List<Object>, List<BigDecimal>> groups = new LinkedHashMap<>();
        try {
            for (Row row : dataSet) {
                List<Object> key = new ArrayList<>();
                for (DynamicObject dimension : dimensions) {
                    key.add(row.get(dimension.getString("number")));
                }
                // In a rollup, rows from months outside the accumulated range are skipped, and the
                // rest are moved onto the chosen period. For example, a quarterly rollup at month
                // 8 sums months 7 and 8 under period 8.
                if (periodPos >= 0 && !rollupMonths.isEmpty()) {
                    if (!rollupMonths.contains(key.get(periodPos))) {
                        continue;
                    }
                    key.set(periodPos, Long.valueOf(String.valueOf(fasIndex.getAnalysisPeriodValue())));
                }
                // A null field value makes that variable null in the measure formula.
                BigDecimal value = measure == null ? BigDecimal.ONE
                    : FormulaEngine.evaluate(measure, (field, offset) -> toDecimal(row.get(field)), 0);
                groups.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
            }
        } finally {
            // Closed in finally so the dataset is released even when evaluation throws.
            dataSet.close();
        }
        Map<List<Object>, BigDecimal> result = new LinkedHashMap<>();
        groups.forEach((key, list) -> result.put(key, reduce(aggregate, list)));
        return result;
    }

    /**
     * Non-BigDecimal values are converted through text; non-numeric text throws
     * NumberFormatException.
     */
    private static BigDecimal toDecimal(Object value) {
        if (value == null) {
            return null;
        }
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(String.valueOf(value));
    }

    /**
     * Skips nulls and does not count them, so a group with only nulls gives null. MAX and MIN keep
     * the extreme value; every other aggregate sums. AVG divides by the non-null count, so [4,
     * null, 8] gives 6.
     */
    private static BigDecimal reduce(FAFIndexAggregateEnum aggregate, List<BigDecimal> list) {
        BigDecimal result = null;
        int count = 0;
        for (BigDecimal v : list) {
            if (v == null) {
                continue;
            }
            count++;
            if (result == null) {
                result = v;
            } else if (aggregate == FAFIndexAggregateEnum.MAX) {
                result = result.max(v);
            } else if (aggregate == FAFIndexAggregateEnum.MIN) {
                result = result.min(v);
            } else {
                result = result.add(v);
            }
        }
        if (aggregate == FAFIndexAggregateEnum.AVG && count > 0) {
            result = result.divide(BigDecimal.valueOf(count), MathContext.DECIMAL64);
        }
        return result;
    }

    /**
     * 各维度包含、不包含的值与匹配变量（期间维度除外）
     */
    private static void addParamFilters(FAFIndex fasIndex, Dimension period, List<QFilter> filters) {
        // The period dimension is skipped in all three kinds of filter.
        Object periodPk = period == null ? null : period.getPkValue();
        for (Map.Entry<Long, List<Object>> entry : fasIndex.getParams().entrySet()) {
            if (!entry.getKey().equals(periodPk) && !entry.getValue().isEmpty()) {
                // Values are typed first, so base-data keys given as text still match Long
                // columns.
                filters.add(new QFilter(dimensionNumber(entry.getKey()), "in", typed(entry.getKey(), entry.getValue())));
            }
        }
        for (Map.Entry<Long, List<Object>> entry : fasIndex.getNotIn().entrySet()) {
            if (!entry.getKey().equals(periodPk) && !entry.getValue().isEmpty()) {
                filters.add(new QFilter(dimensionNumber(entry.getKey()), "not in", typed(entry.getKey(), entry.getValue())));
            }
        }
        for (Map<String, Object> match : fasIndex.getMatchs()) {
            Long dimensionId = Long.valueOf(String.valueOf(match.get("dimensionid")));
            if (dimensionId.equals(periodPk)) {
                continue;
            }
            List<Object> variable = FAFIndex.toList(match.get("variable"));
            String number = dimensionNumber(dimensionId);
            // A date-between match takes the first variable as the lower bound and the second as
            // the upper bound, and either may be missing. Any other match type compares with
            // equals against the resolved system variable.
            if (FAFParamsCompareEnum.COMPARE_DATE_BETWEEN_AND_1.eq(match.get("comparetype"))) {
                if (variable.size() > 0) {
                    filters.add(new QFilter(number, ">=", variable.get(0)));
                }
                if (variable.size() > 1) {
                    filters.add(new QFilter(number, "<=", variable.get(1)));
                }
            } else if (!variable.isEmpty()) {
                // No calendar is passed here, so only the current-organization variable resolves;
                // any other code throws.
                filters.add(new QFilter(number, "=", systemVariable(String.valueOf(variable.get(0)), null, null)));
            }
        }
    }

    /**
     * 期间维度上匹配的系统变量（当前期间、上一期间），无则为 null
     */
    private static Object matchedPeriod(FAFIndex fasIndex, Dimension period, PeriodCalendar calendar) {
        // Only the first matching-type entry on the period dimension counts, with ids compared as
        // text. An empty variable list gives null, which imposes no restriction.
        for (Map<String, Object> match : fasIndex.getMatchs()) {
            if (String.valueOf(period.getPkValue()).equals(String.valueOf(match.get("dimensionid")))
                && FAFParamsCompareEnum.COMPARE_MATCHING_A.eq(match.get("comparetype"))) {
                List<Object> variable = FAFIndex.toList(match.get("variable"));
                return variable.isEmpty() ? null : systemVariable(String.valueOf(variable.get(0)), period, calendar);
            }
        }
        return null;
    }

    /**
     * The current organization comes from the request context. Otherwise CURRENT_PERIOD gives the
     * period containing today, and any other known code gives the period before it. When today
     * falls in no period, the result is null.
     */
    private static Object systemVariable(String code, Dimension period, PeriodCalendar calendar) {
        FAFSystemVariableEnum variable = FAFSystemVariableEnum.getEnum(code);
        if (variable == FAFSystemVariableEnum.CURRENT_ORG) {
            return RequestContext.get().getOrgId();
        }
        if (variable == null || calendar == null) {
            throw new KDBizException(String.format("维度“%s”不能匹配变量“%s”。", period == null ? "" : period.getName(), code));
        }
        Object current = calendar.current();
        return variable == FAFSystemVariableEnum.CURRENT_PERIOD || current == null ? current : calendar.shift(current, -1);
    }

    private static String dimensionNumber(Long dimensionId) {
        return Dimension.create(dimensionId).getNumber();
    }

    /**
     * 基础资料维度的值为主键（数），其他维度按文本
     */
    private static List<Object> typed(Long dimensionId, List<Object> values) {
        // On a base-data dimension, ["101", 102] becomes [101L, 102L], and non-numeric text throws
        // NumberFormatException. Other dimensions keep their values unchanged.
        FAFDimensionTypeEnum type = Dimension.create(dimensionId).getDimensiontype();
        if (type == null || !type.isDataBaseType()) {
            return values;
        }
        List<Object> ids = new ArrayList<>();
        values.forEach(v -> ids.add(Long.valueOf(String.valueOf(v))));
        return ids;
    }

    /**
     * 指标期间维度上某期间的上期（C_02）或上年同期（C_04），没有时为 null
     */
    public Object comparedPeriod(FAFIndex fasIndex, Object periodId, String comparison) {
        // Builds a new calendar on each call, querying all periods. C_04 gives the same number one
        // year back; any other code gives one step back.
        PeriodCalendar calendar = new PeriodCalendar(fasIndex.getIndex().getPeriod());
        return FAFComparisonEnum.C_04.getCode().equals(comparison) ? calendar.lastYear(periodId) : calendar.shift(periodId, -1);
    }

    /**
     * 期间维度的期间资料：按年度、期号排序，可前后推移与取上年同期
     */
    private static class PeriodCalendar {
        /**
         * Ids in year-then-number order. The three maps are keyed by id text, or by year and
         * number, for direct lookup.
         */
        private final List<Object> ordered = new ArrayList<>();
        private final Map<String, int[]> yearNumber = new HashMap<>();
        private final Map<String, Object> byYearNumber = new HashMap<>();
        private final Map<String, Date[]> range = new HashMap<>();

        PeriodCalendar(Dimension period) {
            String entity = period == null ? null : period.getBaseEntityNumber();
            // Date-type period dimensions, and ones without a base entity, leave the calendar
            // empty.
            if (entity == null || FAFDimensionTypeEnum.DATE == period.getDimensiontype()) {
                return;
            }
            // Loads every period of the entity, unfiltered, sorted by year then number.
            DynamicObjectCollection rows = QueryServiceHelper.query(entity, "id,periodyear,periodnumber,begindate,enddate",
                new QFilter[0], "periodyear,periodnumber");
            for (DynamicObject row : rows) {
                String id = String.valueOf(row.get("id"));
                ordered.add(row.get("id"));
                int[] yn = {row.getInt("periodyear"), row.getInt("periodnumber")};
                yearNumber.put(id, yn);
                // Year and number are joined by a dash, so lastYear can look up the same number
                // one year back.
                byYearNumber.put(yn[0] + "-" + yn[1], row.get("id"));
                range.put(id, new Date[]{row.getDate("begindate"), row.getDate("enddate")});
            }
        }

        /**
         * Position comes from the sorted list, not from period numbers, so stepping back from a
         * year's first period reaches the prior year's last period when both are loaded. An
         * unknown id, or moving past either end, gives null.
         */
        Object shift(Object periodId, int offset) {
            int pos = -1;
            for (int i = 0; i < ordered.size(); i++) {
                if (String.valueOf(ordered.get(i)).equals(String.valueOf(periodId))) {
                    pos = i;
                }
            }
            int target = pos + offset;
            return pos < 0 || target < 0 || target >= ordered.size() ? null : ordered.get(target);
        }

        Object lastYear(Object periodId) {
            int[] yn = yearNumber.get(String.valueOf(periodId));
            // An unknown id, or no same-numbered period in the previous year, gives null.
            return yn == null ? null : byYearNumber.get((yn[0] - 1) + "-" + yn[1]);
        }

        /**
         * 含今天的期间
         */
        Object current() {
            Date now = new Date();
            for (Object id : ordered) {
                Date[] r = range.get(String.valueOf(id));
                // Counts the whole end day by extending the end by 86,400,000 ms. Periods missing
                // either date are skipped, and the first match in calendar order wins.
                if (r[0] != null && r[1] != null && !now.before(r[0]) && now.before(new Date(r[1].getTime() + 86_400_000L))) {
                    return id;
                }
            }
            return null;
        }
    }
}
