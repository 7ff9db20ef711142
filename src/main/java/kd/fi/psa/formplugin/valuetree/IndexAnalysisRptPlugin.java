/*
 * Validates a value-tree report query, then fills the tree's index values and sends them to a
 * custom front-end control. verifyQuery runs first and checks that a schema, an organization and a
 * period or date range are filled in. afterQuery then reloads the schema and its index model and
 * turns the org, period and filter-grid conditions into a combined QFilter plus a map of dimension
 * id to member value. It reads stored values from the model's view table, and indexes still
 * without a value are calculated on the fly from that dimension map. The steps share one IndexInfo
 * map keyed by index id, which each step updates in place before the whole list is pushed to the
 * front end as an INIT event.
 */
package kd.fi.psa.formplugin.valuetree;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.psa.business.diagnosis.fasindex.FasIndexHelper;
import kd.fi.psa.business.diagnosis.fasindex.QueryFasIndexParam;
import kd.fi.psa.business.diagnosis.index.front.FrontEventRequest;
import kd.fi.psa.business.diagnosis.index.front.IndexInfo;
import kd.fi.psa.business.diagnosis.index.front.Subvalue;
import kd.fi.psa.business.diagnosis.index.result.InitResult;
import kd.fi.psa.common.base.fas.enums.FAFComparisonEnum;
import kd.fi.psa.common.data.ModelBusinessDynamic;
import kd.fi.psa.common.diagnosis.data.DateRange;
import kd.fi.psa.common.diagnosis.data.indexmodel.IMDimension;
import kd.fi.psa.common.diagnosis.data.indexmodel.IndexModelDimension;
import kd.fi.psa.common.diagnosis.enums.AnalysisTypeEnum;
import kd.fi.psa.common.diagnosis.enums.DimensionTypeEnum;
import kd.fi.psa.common.diagnosis.enums.FasIndexComparisonEnum;
import kd.fi.psa.common.diagnosis.enums.IndexFrontActionEnum;
import kd.fi.psa.common.diagnosis.model.Dimension;
import kd.fi.psa.common.util.ModelTableHelper;
import kd.fi.psa.formplugin.valuetree.helper.FrontMessageHelper;
import kd.fi.psa.formplugin.valuetree.helper.IndexHelper;
import kd.fi.psa.formplugin.valuetree.helper.ValueTreeHelper;

/**
 * 指标价值树查询插件
 *
 */
public class IndexAnalysisRptPlugin extends AbstractReportFormPlugin {

    /**
     * Shared logger; most messages carry a bracketed tag so this plugin's query traces can be
     * found together.
     */
    private static final Log logger = LogFactory.getLog(IndexAnalysisRptPlugin.class);

    @Override
    public void onGetControl(OnGetControlArgs e) {
    }

    /**
     * Collects the label of every missing required input into nullProperty and reports them in one
     * notification, so the user sees all gaps at once. A vanished index model, or one lacking the
     * org ("0") or period ("1") necessary dimension, stops the check at once with its own message.
     * Returning false keeps the query from running.
     */
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        List<String> nullProperty = new ArrayList<>(16);
        DynamicObject schema;
        FilterInfo filter = queryParam.getFilter();
        IDataModel model = this.getModel();
        schema = (DynamicObject) model.getValue("valuetreeschema");
        if (schema == null) {
            IDataEntityProperty property = model.getProperty("valuetreeschema");
            nullProperty.add(String.format("“%s”", property.getDisplayName().toString()));
        } else {
            // The form value is reloaded from cache so its index model reference can be read; the
            // reloaded object replaces schema, which keeps the schema-null check further down from
            // firing.
            schema = BusinessDataServiceHelper.loadSingleFromCache(schema.getLong("id"), "psa_valuetreeschema");
            DynamicObject indexModel = BusinessDataServiceHelper.loadSingleFromCache(schema.getLong("indexmodel.id"), "psa_indexmodel");
            if (indexModel == null) {
                this.getView().showTipNotification(ResManager.loadKDString("指标模型已不存在。", "IndexAnalysisRptPlugin_0", "fi-psa-formplugin"));
                return false;
            }
            ModelBusinessDynamic modelBusinessDynamic = ModelBusinessDynamic.create(indexModel);
            Map<String, String> necessaryDim = modelBusinessDynamic.getNecessaryDim();
            // Keys "0" and "1" are the org and period dimension fields that afterQuery later
            // filters on, so both must exist before any query is built.
            if (!necessaryDim.containsKey("0") || !necessaryDim.containsKey("1")) {
                this.getView().showTipNotification(ResManager.loadKDString("该模型不存在组织或期间必要维度。", "IndexAnalysisRptPlugin_1", "fi-psa-formplugin"));
                return false;
            }
            long modelId = indexModel.getLong("id");
            IndexModelDimension analysisModelDimension = this.getAnalysisModelDimension(modelId);
            Dimension dimension = analysisModelDimension.getPeriodDim();
            DimensionTypeEnum dimensionType = dimension.getDimensionType();
            // The required period input depends on the period dimension's type: database-backed
            // types need a period item, DATE needs both ends of the range, and other types add no
            // requirement.
            switch (dimensionType) {
                case DATABASE:
                case PERIOD:
                case ASSISTANTDATA:
                    String periodFieldNumber = getPeriodFieldNumber(dimension);
                    // Only a source entity of exactly bd_period uses the "period" item; any other
                    // source, including null from a non-database type, falls back to "paperiod".
                    String fieldNumber = "bd_period".equals(periodFieldNumber) ? "period" : "paperiod";
                    DynamicObject period = (DynamicObject) filter.getFilterItem(fieldNumber).getValue();
                    if (period == null) {
                        nullProperty.add(ResManager.loadKDString("期间", "IndexAnalysisRptPlugin_3", "fi-psa-formplugin"));
                    }
                    break;
                case DATE:
                    Date startDate = (Date) filter.getFilterItem("startdate").getValue();
                    Date endDate = (Date) filter.getFilterItem("enddate").getValue();
                    if (startDate == null || endDate == null) {
                        nullProperty.add(ResManager.loadKDString("日期范围", "IndexAnalysisRptPlugin_2", "fi-psa-formplugin"));
                    }
                    break;
                default:
            }
        }
        DynamicObject org = (DynamicObject) filter.getFilterItem("org").getValue();
        if (org == null) {
            IDataEntityProperty property = model.getProperty("org");
            nullProperty.add(String.format("“%s”", property.getDisplayName().toString()));
        }
        // Reached with a null schema only when none was chosen; the period field is then listed
        // too, because the type-specific period checks above were skipped.
        if (schema == null) {
            IDataEntityProperty property = model.getProperty("period");
            nullProperty.add(String.format("“%s”", property.getDisplayName().toString()));
        }
        if (!nullProperty.isEmpty()) {
            // For example, two missing labels A and B become “A”、“B” inside the single prompt.
            String join = String.join("、", nullProperty);
            this.getView().showTipNotification(String.format(ResManager.loadKDString("请按要求填写%s。", "IndexAnalysisRptPlugin_5", "fi-psa-formplugin"), join));
            return false;
        }

        return true;
    }

    /**
     * Returns the source entity number only for database-typed dimensions, otherwise null; callers
     * treat null like any source other than bd_period.
     */
    public String getPeriodFieldNumber(Dimension periodDim) {
        return periodDim.getDimensionType().isDataBaseType() ? periodDim.getSrcEntityNum() : null;
    }

    /**
     * Runs after verifyQuery has passed, so the schema value is assumed present. The steps must
     * stay in this order: stored values are read first, the real-time calculation fills only what
     * is still empty, and the front end receives the final map. Empty schema entries or an
     * uncreated model table end the method quietly. Any exception is logged and rethrown as a
     * KDBizException whose text ends with the original message.
     */
    @Override
    public void afterQuery(ReportQueryParam queryParam) {
        super.afterQuery(queryParam);

        try {
            // 准备数据
            IDataModel model = this.getModel();
            DynamicObject schema = (DynamicObject) model.getValue("valuetreeschema");
            schema = BusinessDataServiceHelper.loadSingleFromCache(schema.getLong("id"), "psa_valuetreeschema");

            // 获取指标信息映射
            Map<Long, IndexInfo> indexInfoMap = buildIndexInfoMap(schema);
            // There is nothing to query or display when the schema has no enabled entries and no
            // top index.
            if (indexInfoMap.isEmpty()) {
                return;
            }

            // 获取指标模型和维度配置
            DynamicObject indexModel = BusinessDataServiceHelper.loadSingleFromCache(
                    schema.getLong("indexmodel.id"), "psa_indexmodel");
            ModelBusinessDynamic modelBusinessDynamic = ModelBusinessDynamic.create(indexModel);
            // Without the model's result table there are no stored values to read, so nothing is
            // sent to the front end.
            if (!ModelTableHelper.isTableCreated(modelBusinessDynamic)) {
                return;
            }

            // 构建过滤器
            FilterBuilder filterBuilder = modelBusinessDynamic.buildAndValidateFilter(
                    (FilterGrid) this.getView().getControl("filtergridap"), true);
            // A null builder means the filter grid failed the model's validation; the notification
            // explains the single-value, AND-only rule.
            if (filterBuilder == null) {
                showFilterErrorMessage();
                return;
            }

            // 获取分析维度
            IndexModelDimension analysisModelDimension = this.getAnalysisModelDimension(indexModel.getLong("id"));
            // Key "0" names the org field, compared below with the chosen org's id. Key "1" names
            // the period field used by the period filter.
            Map<String, String> necessaryDim = modelBusinessDynamic.getNecessaryDim();

            // 构建基础过滤条件
            QFilter orgFilter = new QFilter(necessaryDim.get("0"), "=", model.getValue("org_id"));
            QFilter periodFilter = buildPeriodFilter(model, analysisModelDimension, queryParam, necessaryDim.get("1"));

            // 构建维度过滤映射
            Map<Long, Object[]> dimFilters = buildDimensionFilters(analysisModelDimension, filterBuilder,
                    model.getValue("org_id"), periodFilter);
            // Null comes back when a grid condition repeats an already handled dimension.
            if (dimFilters == null) {
                showFilterErrorMessage();
                return;
            }
            // Index master records are loaded once after this and shared by value formatting and
            // the real-time calculation, which reads each index's number from them.
            logger.info("[fi-psa-IndexAnalysisRptPlugin] dimFilters:\n{}", JSON.toJSONString(dimFilters));
            // 查询指标详细信息
            Map<Object, DynamicObject> indexMap = BusinessDataServiceHelper.loadFromCache("psa_fasindex",
                    new QFilter[] { new QFilter("id", "in", indexInfoMap.keySet()) });

            // 查询指标值
            queryIndexValues(modelBusinessDynamic, orgFilter, periodFilter, filterBuilder.getQFilter(), indexInfoMap,
                    indexMap);
            logger.info("[fi-psa-IndexAnalysisRptPlugin] indexMap:\n{}", JSON.toJSONString(indexInfoMap));
            // 处理未保存指标（实时计算）
            processMissingIndexValues(indexInfoMap, dimFilters, indexMap);

            // 发送结果到前端
            sendResultToFront(schema, indexInfoMap);
            return;

        } catch (Exception ex) {
            logger.error("[fi-psa-IndexAnalysisRptPlugin] Query processing failed", ex);
            throw new KDBizException(
                    ResManager.loadKDString("指标价值树查询处理失败: ", "IndexAnalysisRptPlugin_6", "fi-psa-formplugin") + ex.getMessage());
        }
    }

    // 构建指标信息映射
    private Map<Long, IndexInfo> buildIndexInfoMap(DynamicObject schema) {
        // Every enabled schema entry becomes an IndexInfo keyed by its index id, with an empty
        // value and the flag set to true. Collectors.toMap throws IllegalStateException if two
        // enabled entries share an index, and that surfaces through afterQuery's handler.
        DynamicObjectCollection entryEntity = schema.getDynamicObjectCollection("entryentity");

        // 构建非顶层指标映射
        Map<Long, IndexInfo> indexInfoMap = entryEntity.stream()
                .filter(x -> x.getBoolean("isuse")) // 只处理启用的指标项
                .collect(Collectors.toMap(
                        x -> x.getLong("fasindex.id"), // 指标ID
                        x -> new IndexInfo(
                                x.getString("fasindex.id"), // 指标ID
                                x.getString("fasindex.name"), // 指标名称
                                "", // 指标值 (初始为空)
                                true) // 是否非顶层指标
                ));

        // 添加顶层指标
        DynamicObject topIndex = schema.getDynamicObject("topindex");
        // The top index is put after the entries, so if it also appears as an entry, its IndexInfo
        // replaces that one and carries the flag false.
        if (topIndex != null) {
            indexInfoMap.put(
                    topIndex.getLong("id"),
                    new IndexInfo(
                            topIndex.getString("id"),
                            topIndex.getString("name"),
                            "",
                            false));
        }

        return indexInfoMap;
    }

    // 构建期间过滤器
    private QFilter buildPeriodFilter(IDataModel model, IndexModelDimension analysisModelDimension,
            ReportQueryParam queryParam, String necessaryDimKey) {
        // Builds the condition on the model's period field. Database-backed types get an equality
        // on the selected period's id, and DATE gets a time section over the start and end dates.
        // Null is returned when the matching input is empty or the type is not handled, and
        // callers then apply no period restriction.
        Dimension dimension = analysisModelDimension.getPeriodDim();
        DimensionTypeEnum dimensionType = dimension.getDimensionType();

        switch (dimensionType) {
            case DATABASE:
            case PERIOD:
            case ASSISTANTDATA:
                String periodFieldNumber = getPeriodFieldNumber(dimension);
                String fieldNumber = "bd_period".equals(periodFieldNumber) ? "period" : "paperiod";
                // Unlike verifyQuery, this reads the period from the data model rather than from
                // the query's filter items.
                DynamicObject period = (DynamicObject) model.getValue(fieldNumber);
                return period != null ? new QFilter(necessaryDimKey, "=", period.get("id")) : null;

            case DATE:
                Date startDate = (Date) queryParam.getFilter().getFilterItem("startdate").getValue();
                Date endDate = (Date) queryParam.getFilter().getFilterItem("enddate").getValue();
                return (startDate != null && endDate != null)
                        ? ValueTreeHelper.timeSection(necessaryDimKey, new DateRange(startDate, endDate))
                        : null;

            default:
                return null;
        }
    }

    // 构建维度过滤映射
    private Map<Long, Object[]> buildDimensionFilters(IndexModelDimension analysisModelDimension,
            FilterBuilder filterBuilder, Object orgId, QFilter periodFilter) {
        // Maps each dimension id to a one-element array holding its member value, for the
        // real-time index calculation. Org is handled first, then period, then each filter-grid
        // condition. processedDims records the handled dimensions, so a second condition on one of
        // them shows the notice and returns null.
        Map<Long, Object[]> dimFilters = new HashMap<>(8);
        LinkedHashMap<String, IMDimension> dimensionMap = analysisModelDimension.getDimensionMap();
        Set<String> processedDims = new HashSet<>(8);

        // 1. 处理组织维度
        addDimensionFilter(dimFilters, dimensionMap, null, orgId, processedDims, "org");

        // 2. 处理期间维度
        if (periodFilter != null) {
            // The period QFilter's own property and value are reused, so the dimension is looked
            // up under the necessary period field.
            addDimensionFilter(dimFilters, dimensionMap, periodFilter.getProperty(),
                    periodFilter.getValue(), processedDims, "period");
        }

        // 3. 处理过滤构建器中的维度
        for (QFilter filter : filterBuilder.getQFilters()) {
            // A grid property such as "dimA.number" splits into the dimension field "dimA" and the
            // member field "number"; a bare "dimA" yields only the field.
            String[] split = filter.getProperty().split("\\.");
            String field = split[0];
            // Org is recorded under the literal key "org", and only dimensions found in the map
            // are recorded at all, so the repeat check below matches only those keys.
            Object value = filter.getValue();

            // 检查是否重复处理
            if (processedDims.contains(field)) {
                showFilterErrorMessage();
                return null;
            }

            addDimensionFilter(dimFilters, dimensionMap, field, value, processedDims, split);
        }

        return dimFilters;
    }

    // 添加维度过滤器的辅助方法
    private void addDimensionFilter(Map<Long, Object[]> dimFilters,
            LinkedHashMap<String, IMDimension> dimensionMap,
            String property,
            Object value,
            Set<String> processedDims,
            Object context) {
        // Works out which model dimension a value belongs to from context. "org" takes the first
        // entry of the ordered dimension map, and "period" looks up the given property. A String[]
        // looks up its first segment and converts the value to a member id. Nothing is stored when
        // no dimension matches or the value resolves to null, though a matched grid dimension is
        // still marked as processed.
        Dimension dim = null;
        Object resolvedValue = value;

        // 根据上下文确定处理方式
        if ("org".equals(context)) { // 组织维度
            // This relies on the org dimension being first in the LinkedHashMap's insertion order;
            // an empty map leaves org unfiltered.
            Optional<IMDimension> orgDimOptional = dimensionMap.values().stream().findFirst();
            if (orgDimOptional.isPresent()) {
                dim = orgDimOptional.get().getDimension();
                processedDims.add(property != null ? property : "org");
            }

        } else if ("period".equals(context)) { // 期间维度
            dim = Optional.ofNullable(dimensionMap.get(property))
                    .map(IMDimension::getDimension)
                    .orElse(null);
            if (dim != null) {
                processedDims.add(property);
            }

        } else if (context instanceof String[]) { // 普通维度
            String[] split = (String[]) context;
            String field = split[0];
            dim = Optional.ofNullable(dimensionMap.get(field))
                    .map(IMDimension::getDimension)
                    .orElse(null);
            if (dim != null) {
                resolvedValue = resolveDimensionValue(dim, split, value);
                processedDims.add(field);
            }
        }

        // 添加到过滤器映射
        if (dim != null && resolvedValue != null) {
            // Each dimension keeps exactly one member, so a later put for the same dimension id
            // overwrites the earlier value.
            dimFilters.put(dim.getId(), new Object[] { resolvedValue });
            logger.info("[fi-psa-IndexAnalysisRptPlugin] {} => {}", dim.getSrcEntityNum(), resolvedValue);
        }
    }

    // 解析维度值
    private Object resolveDimensionValue(Dimension dim, String[] split, Object value) {
        // Dimensions without a source entity keep the raw filter value. Otherwise the member is
        // looked up by the field after the dot, or by id when there is not exactly one sub-field.
        // For example, "dimA.number" = "X01" searches number = X01 and returns the matching
        // record's primary key. No match returns null, and the dimension is then left out.
        if (StringUtils.isEmpty(dim.getSrcEntityNum())) {
            return value;
        }

        String valueField = split.length == 2 ? split[1] : "id";
        QFilter qFilter = new QFilter(valueField, "=", value);

        if (DimensionTypeEnum.ASSISTANTDATA == dim.getDimensionType()) {
            // Assistant data members are looked up only within the dimension's own assistant
            // group, so equal values in other groups are not matched.
            qFilter.and("group", "=", dim.getAssistantSourceId());
        }

        return Optional.ofNullable(
                BusinessDataServiceHelper.loadSingleFromCache(dim.getSrcEntityNum(), qFilter.toArray()))
                .map(DataEntityBase::getPkValue)
                .orElse(null);
    }

    // 查询指标值
    private void queryIndexValues(ModelBusinessDynamic modelBusinessDynamic, QFilter orgFilter,
            QFilter periodFilter, QFilter qFilter, Map<Long, IndexInfo> indexInfoMap, Map<Object, DynamicObject> indexMap) {
        // Reads stored rows for all requested indexes under the combined org, period, grid and
        // index-id conditions and writes them into the matching IndexInfo objects. Rows that reach
        // the main-value branch set the main value. C_01 and C_03 rows with a value fill the
        // Subvalue slots as percentages with a sign marker.
        String tableView = modelBusinessDynamic.getTableNumberView();

        // 构建最终过滤条件
        QFilter combinedFilter = orgFilter;
        if (periodFilter != null) {
            combinedFilter = combinedFilter.and(periodFilter);
        }
        if (qFilter != null) {
            combinedFilter = combinedFilter.and(qFilter);
        }
        combinedFilter = combinedFilter.and("index_pk", "in", indexInfoMap.keySet());
        logger.info("[MACC-IBA-IndexAnalysisRptPlugin] QFilter:\n{}",combinedFilter.toString());
        // Tracks the indexes that already received a main value, so a second row for one of them
        // can be detected.
        Set<Long> seenIndexPks = Sets.newHashSetWithExpectedSize(indexInfoMap.size());
        // 查询并处理结果
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("kd.data.rsa.formplugin.penetrate.diagnosis.valuetree.IndexAnalysisRptPlugin", tableView,
                "index_pk, index_value, index_valuetype", new QFilter[] { combinedFilter }, null)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Long indexPk = row.getLong("index_pk");
                IndexInfo indexInfo = indexInfoMap.get(indexPk);
                String valuetype = row.getString("index_valuetype");
                // Rows for indexes outside the map, or with a value type other than C_00, C_01 or
                // C_03, are skipped.
                if (indexInfo == null
                        || !(FAFComparisonEnum.C_00.getCode().equals(valuetype) || FAFComparisonEnum.C_01.getCode().equals(valuetype)
                                || FAFComparisonEnum.C_03.getCode().equals(valuetype))) {
                    continue;
                }
                String value = row.getString("index_value");
                // 变动值设置
                if (FAFComparisonEnum.C_01.getCode().equals(valuetype) || FAFComparisonEnum.C_03.getCode().equals(valuetype)) {
                    // A comparison row without a value (e.g. no prior-year data) leaves its slot empty.
                    if (value == null) {
                        continue;
                    }
                    // Comparison values are scaled to percentages, e.g. 0.125 becomes 12.500
                    // before formatting by the index's settings. Non-numeric text throws
                    // NumberFormatException, which aborts the whole query.
                    BigDecimal valueBD = new BigDecimal(value).multiply(new BigDecimal(100));
                    value = IndexHelper.convertIndexValue(indexMap.get(indexPk), String.valueOf(valueBD));
                    String arrow = "";
                    // The marker follows the sign of the scaled value: "+" above zero, "-" below
                    // zero, and empty for zero.
                    if (valueBD.compareTo(BigDecimal.ZERO) > 0) {
                        arrow = "+";
                    } else if (valueBD.compareTo(BigDecimal.ZERO) < 0) {
                        arrow = "-";
                    }
                    Subvalue subvalue = indexInfo.getSubvalue();
                    if (subvalue == null) {
                        subvalue = new Subvalue();
                        indexInfo.setSubvalue(subvalue);
                    }
                    // C_01 fills the first sub-value slot and C_03 the second; the Subvalue is
                    // created only when the first such row arrives.
                    if (FAFComparisonEnum.C_01.getCode().equals(valuetype)) {
                        subvalue.setSubvalue1(value);
                        subvalue.setSubarrow1(arrow);
                    } else if (FAFComparisonEnum.C_03.getCode().equals(valuetype)) {
                        subvalue.setSubvalue2(value);
                        subvalue.setSubarrow2(arrow);
                    }
                    continue;
                }
                // 指标值设置
                if (seenIndexPks.contains(indexPk)) { // 当查询出多条数据时--则清除值
                    // More than one main row for an index means the filters did not narrow it to a
                    // single member, so the value is cleared. For example, rows 12 and 15 for
                    // index 101 leave null, and the real-time step then recomputes it. Further
                    // rows keep it null because the index stays in seenIndexPks.
                    indexInfo.setValue(null);
                } else {
                    indexInfo.setValue(IndexHelper.convertIndexValue(indexMap.get(indexPk), value));
                    seenIndexPks.add(indexPk);
                }
            }
        }
    }

    // 处理未保存指标（实时计算）
    private void processMissingIndexValues(Map<Long, IndexInfo> indexInfoMap, Map<Long, Object[]> dimFilters,
            Map<Object, DynamicObject> indexMap) {
        // Only the base comparison type is calculated, so sub-values are never filled here.
        String comparisonTypes = FasIndexComparisonEnum.C_00.getCode();

        for (Map.Entry<Long, IndexInfo> entry : indexInfoMap.entrySet()) {
            // Both the initial empty string and the null set for duplicate rows count as missing
            // and get recalculated.
            Long fasIndexId = entry.getKey();
            IndexInfo indexInfo = entry.getValue();

            // 如果指标值为空，则尝试实时计算
            if (StringUtils.isNotEmpty(indexInfo.getValue())) {
                continue;
            }
            // This lookup sits outside the try block, so an index without a loaded master record
            // stops the whole query through afterQuery's handler.
            String number = indexMap.get(fasIndexId).getString("number");
            // The calculated data set exposes each index as a column named with this prefix
            // followed by the index number.
            String indexKey = "_index_" + number;
            // 执行实时计算
            QueryFasIndexParam queryParam = new QueryFasIndexParam(fasIndexId, comparisonTypes, dimFilters);

            // The first row whose column is non-null wins, and later rows are not read. The value
            // is then flagged as coming from the calculation rather than the stored table.
            try (DataSet dataSet = FasIndexHelper.queryFasIndexData(queryParam)) {
                // 取第一个非空的计算结果
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    Object value = row.get(indexKey);
                    if (value != null) {
                        indexInfo.setValue(IndexHelper.convertIndexValue(indexMap.get(fasIndexId), value.toString()));
                        indexInfo.setFromCommitMix(true);
                        break;
                    }
                }
            } catch (Exception e) {
                // A failed calculation is logged and leaves that index empty while the loop
                // continues with the next index.
                logger.error("[fi-psa-IndexAnalysisRptPlugin]，试计算获取指标值失败，indexNumber：{}，error：{}",
                        number, e.getMessage(), e);
            }
        }
    }

    // 发送结果到前端
    private void sendResultToFront(DynamicObject schema, Map<Long, IndexInfo> indexInfoMap) {
        // Composition analysis is switched on when any selected analysis type's number equals the
        // COMPOSITION_ANALYSIS value.
        boolean hasCompositionAnalysis = schema.getDynamicObjectCollection("analysistype").stream()
                .anyMatch(dy -> AnalysisTypeEnum.COMPOSITION_ANALYSIS.getValue()
                        .equals(dy.getString("fbasedataid.number")));

        // The list is copied from the map's values, so it follows the map's iteration order.
        InitResult initResult = new InitResult(
                schema.getString("indexdatainfo_tag"), // 数据标记
                new ArrayList<>(indexInfoMap.values()), // 指标信息列表
                schema.getString("status"), // 状态
                hasCompositionAnalysis // 是否有构成分析
        );

        // The payload reaches the front end through the custom control as an INIT action.
        FrontMessageHelper.sendRequestToFront(
                (CustomControl) this.getView().getControl("customcontrolap"),
                FrontEventRequest.of(IndexFrontActionEnum.INIT.getCode(), initResult));
    }

    // 显示过滤器错误消息
    private void showFilterErrorMessage() {
        // Shared notice for filter conditions the value tree cannot use: more than one member per
        // dimension, or any logic other than AND.
        this.getView().showTipNotification(
                ResManager.loadKDString("指标价值树查询逻辑只支持维度成员值单选，逻辑只允许使用“并且”，请修改。",
                        "IndexAnalysisRptPlugin_4", "fi-psa-formplugin"));
    }

    /**
     * A fresh dimension object is built on each call, so verifyQuery and afterQuery each read the
     * model's dimensions separately; subclasses can override this to supply another source.
     */
    protected IndexModelDimension getAnalysisModelDimension(long modelId) {
        return new IndexModelDimension(modelId);
    }
}
