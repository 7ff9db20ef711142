/*
 * Runs one fetch for an analysis model. sync checks the preconditions, takes the model's sync lock
 * and saves a task record, then calls execute either inline or on POOL. execute builds detail rows
 * from every schema in memory, then replaces the in-scope source rows of the detail table in one
 * transaction, starts the incremental summary, and records the result on the task and in the
 * cache. It releases the lock in finally. The inner SchemaFetch turns each data source row into
 * detail rows through dimension mapping, conditional measures and column-to-row splitting. The
 * static helpers read field values and evaluate condition expressions with JEXL.
 */
package kd.fi.psa.business.base.datasync;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlContext;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.introspection.JexlPermissions;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.botp.CRValByCondition;
import kd.bos.entity.botp.CRValByConditions;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.exception.ErrorCode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.fi.psa.business.base.bservice.system.Dimension;
import kd.fi.psa.business.base.datasync.exec.AlgoXIncrementSummaryExecutor;
import kd.fi.psa.business.base.datasync.exec.data.DataSyncModel;
import kd.fi.psa.business.base.datasync.exec.data.DataSyncParams;
import kd.fi.psa.business.base.designer.model.ModelBusinessDynamic;
import kd.fi.psa.common.base.bservice.lock.ModelDLock;
import kd.fi.psa.common.base.bservice.lock.ModelLockType;
import kd.fi.psa.common.base.cache.DistributeCache;
import kd.fi.psa.common.base.cache.IDataCacheModule;
import kd.fi.psa.common.base.dto.DataExtractingDTO;
import kd.fi.psa.common.base.enums.DataStatusEnum;
import kd.fi.psa.common.base.enums.DimensionSelectTypeEnum;
import kd.fi.psa.common.base.enums.FAFCollectStatusEnum;
import kd.fi.psa.common.base.enums.FAFDimensionTypeEnum;
import kd.fi.psa.common.base.enums.SelectTypeEnum;
import kd.fi.psa.common.base.enums.TimeTypeEnum;
import kd.fi.psa.common.base.management.enums.TaskStatusEnum;
import kd.fi.psa.common.base.management.enums.TaskTypeEnum;

/**
 * 分析模型取数：登记取数任务（psa_taskmanagement），按模型的各数据同步方案从数据源取所选组织、期间（或日期区间）的数据，
 * 经维度映射、度量的取值条件与公式（及列转行）生成明细行写入明细表，再汇总到汇总表。
 * 进度与结果写在分布式缓存 "IBA|"+任务id 下：取数完成为 "true"，汇总完成为 "summarySuccess"，
 * 没有取到数据为 "success:…"，出错为 "error:…"；找不到组织、期间映射关系的来源写在 "IBA|"+任务id+"showView"。
 */
public class SyncDataExecutor {

    private static final Log log = LogFactory.getLog(SyncDataExecutor.class);

    /**
     * Used only when sync is asked to run in the background; each such call submits one execute
     * task.
     */
    private static final ThreadPool POOL = ThreadPools.newCachedThreadPool("psa-syncdata");
    /**
     * 表达式引擎：可读取数据行（DynamicObject）的字段
     */
    private static final JexlEngine JEXL = new JexlBuilder().permissions(JexlPermissions.RESTRICTED.compose("kd.bos.dataentity.entity.*"))
        .strict(false).silent(false).create();

    /**
     * Joined with requestId to form the cache key of a run; the mapping report uses the same key
     * followed by "showView".
     */
    private static final String CACHE_PREFIX = "IBA|";
    /**
     * 任务执行状态：执行成功、执行失败
     */
    private static final String STATUS_SUCCESS = "2";
    /**
     * Written straight to the task's execstatus when execute finishes, in place of TaskStatusEnum
     * codes.
     */
    private static final String STATUS_FAILED = "3";

    private final Long modelId;
    private final DataExtractingDTO dto;
    /**
     * Shared with the page that polls; every status string for a run is written here.
     */
    private final DistributeCache cache = DistributeCache.getCache(IDataCacheModule.FAF);
    /**
     * Stays null until sync has saved the task record; execute relies on it for the cache key and
     * for subexeclogid.
     */
    private String requestId;

    /**
     * The pk is turned into a string and parsed, so a Long, a numeric String or any value whose
     * text is a number is accepted; anything else throws NumberFormatException.
     */
    public SyncDataExecutor(Object modelPk, DataExtractingDTO dto) {
        this.modelId = Long.valueOf(String.valueOf(modelPk));
        this.dto = dto;
    }

    /**
     * 本次取数任务的 id（psa_taskmanagement）
     */
    public String getRequestId() {
        return requestId;
    }

    /**
     * 登记并执行取数。返回 "success"；模型正被其他数据任务占用时为 TO_CONFIRM_OK；
     * 有未完成的取数任务且未强制时为 TO_CONFIRM_YesNo；其他不能取数的情形为 "error"。
     *
     * @param async 是否在后台执行（页面按缓存轮询进度）；否则执行完才返回
     */
    public ErrorCode sync(boolean async) {
        DynamicObject modelDy = BusinessDataServiceHelper.loadSingle(modelId, ModelBusinessDynamic.ENTITY);
        if (modelDy == null) {
            return new ErrorCode("error", ResManager.loadKDString("分析模型已不存在，请重新选择。", "SyncDataExecutor_0", "fi-psa-business"));
        }
        ModelBusinessDynamic model = ModelBusinessDynamic.create(modelDy);
        if (!model.isTableCreated()) {
            return new ErrorCode("error", ResManager.loadKDString("该模型还没有数据表，请先建表。", "SyncDataExecutor_1", "fi-psa-business"));
        }
        DynamicObject[] schemas = BusinessDataServiceHelper.load("psa_syncdataschema", "",
            new QFilter("analysismodel", "=", modelId).toArray(), "id");
        if (schemas.length == 0) {
            return new ErrorCode("error", String.format(ResManager.loadKDString("分析模型“%s”还没有数据同步方案，请先配置数据同步方案。",
                "SyncDataExecutor_2", "fi-psa-business"), model.getName()));
        }
        if (ModelDLock.isLocked(modelId)) {
            return new ErrorCode("TO_CONFIRM_OK", ResManager.loadKDString("分析模型正在执行其他数据任务，请稍后再试。", "SyncDataExecutor_3", "fi-psa-business"));
        }
        QFilter unfinished = new QFilter("anamodel", "=", modelId).and("tasktype", "=", TaskTypeEnum.SYNC.getCode())
            .and("execstatus", "in", new String[]{TaskStatusEnum.TODO.getCode(), TaskStatusEnum.PROCESSING.getCode()});
        if (!dto.isForce() && QueryServiceHelper.exists("psa_taskmanagement", unfinished.toArray())) {
            return new ErrorCode("TO_CONFIRM_YesNo", ResManager.loadKDString("该分析模型有未完成的取数任务，是否仍要取数？", "SyncDataExecutor_4", "fi-psa-business"));
        }
        // The lock is taken before the task is registered and is released only in execute's
        // finally block, which covers both the inline and the background path.
        ModelDLock lock = new DataSyncModel(modelId).getDLock(ModelLockType.LOCK_SYNC_DATA);
        lock.lock();
        DynamicObject task = register(model, schemas);
        // requestId must be set before execute runs, because the cache key and each detail's
        // subexeclogid are built from it.
        requestId = String.valueOf(task.getPkValue());
        if (async) {
            // In async mode the call returns "success" as soon as the job is submitted; the caller
            // then follows progress through the cache key.
            POOL.submit(() -> {
                execute(model, schemas, task, lock);
                return null;
            });
        } else {
            execute(model, schemas, task, lock);
        }
        return new ErrorCode("success", "");
    }

    private DynamicObject register(ModelBusinessDynamic model, DynamicObject[] schemas) {
        DynamicObject task = BusinessDataServiceHelper.newDynamicObject("psa_taskmanagement");
        Date now = new Date();
        // The task number is the model number plus a timestamp to the millisecond, for example
        // "M01-" followed by 17 digits.
        task.set("number", model.getNumber() + "-" + new SimpleDateFormat("yyyyMMddHHmmssSSS").format(now));
        task.set("anamodel", modelId);
        task.set("tasktype", TaskTypeEnum.SYNC.getCode());
        task.set("execstatus", TaskStatusEnum.TODO.getCode());
        task.set("starttime", now);
        task.set("fetchcount", 0);
        for (DynamicObject schema : schemas) {
            // One task entry line per schema, named after the schema.
            task.getDynamicObjectCollection("entryentity").addNew().set("taskname", schema.getString("name"));
        }
        SaveServiceHelper.save(new DynamicObject[]{task});
        return task;
    }

    private void execute(ModelBusinessDynamic model, DynamicObject[] schemas, DynamicObject task, ModelDLock lock) {
        String key = CACHE_PREFIX + requestId;
        try {
            // Moving the task to PROCESSING is saved before fetching, so the task record shows the
            // run as in progress while rows are being read.
            task.set("execstatus", TaskStatusEnum.PROCESSING.getCode());
            SaveServiceHelper.save(new DynamicObject[]{task});
            DataSyncParams params = new DataSyncParams();
            params.setOrgIdSet(dto.getOrgIdSet());
            params.setPeriodIdSet(dto.getPeriodIdSet());
            params.setStartDate(dto.getStartDate());
            params.setEndDate(dto.getEndDate());
            params.setTimeType(dto.getTimeType());
            // Collects the org and period mapping misses from all schemas; a LinkedHashSet drops
            // repeats and keeps the order in which they were first found.
            Set<String> missingMappings = new LinkedHashSet<>();
            List<DynamicObject> details = new ArrayList<>();
            // Every schema is fetched fully before anything is written, so an exception during
            // fetching leaves the detail table unchanged.
            for (DynamicObject schema : schemas) {
                details.addAll(new SchemaFetch(model, schema).fetch(missingMappings));
            }
            // The delete and the save share one transaction. Any Throwable marks it for rollback
            // and is rethrown, so old rows are never removed without the new ones being saved.
            try (TXHandle tx = TX.required()) {
                try {
                    QFilter scope = scope(model.getOrgNumber(), model.getPeriodNumber());
                    // Only rows with SOURCE data status inside the selected orgs and periods (or
                    // dates) are replaced; rows with other statuses or outside the scope stay.
                    DeleteServiceHelper.delete(model.getTableNumber_d(), new QFilter[]{scope, new QFilter("datastatus", "=", DataStatusEnum.SOURCE.getCode())});
                    SaveServiceHelper.save(details.toArray(new DynamicObject[0]));
                } catch (Throwable e) {
                    tx.markRollback();
                    throw e;
                }
            }
            // "true" is written before the summary starts, so a poller can tell that fetching
            // finished even while summarising is still under way.
            cache.put(key, "true");
            // The summary gets the same orgs, periods, dates and time type as the fetch, copied
            // into params at the start.
            new AlgoXIncrementSummaryExecutor(model.getDynamic(), params).commit();
            task.set("execstatus", STATUS_SUCCESS);
            task.set("fetchcount", details.size());
            SaveServiceHelper.save(new DynamicObject[]{task});
            if (!missingMappings.isEmpty()) {
                // The mapping report is written only when a miss occurred, with one "name：key
                // JSON" entry per line.
                cache.put(key + "showView", "showView:" + String.join("\n", missingMappings));
            }
            // Written last, so this value overrides the earlier "true". Zero details gives the
            // "success:" message, otherwise "summarySuccess".
            cache.put(key, details.isEmpty() ? "success:" + ResManager.loadKDString("所选组织和期间没有可获取的数据。", "SyncDataExecutor_5", "fi-psa-business")
                : "summarySuccess");
        } catch (RuntimeException e) {
            log.error("[FI-PA] sync data of model " + modelId + " failed", e);
            task.set("execstatus", STATUS_FAILED);
            SaveServiceHelper.save(new DynamicObject[]{task});
            cache.put(key, "error:" + e.getMessage());
        } finally {
            lock.unlock();
        }
    }

    /**
     * 所选组织与期间（或日期区间）在某对组织、期间字段上的过滤
     */
    private QFilter scope(String orgField, String periodField) {
        // Applied to detail-table fields: orgField must be in the selected org ids, combined with
        // the period or date condition.
        return new QFilter(orgField, "in", dto.getOrgIdSet()).and(periodScope(periodField));
    }

    /**
     * For TimeTypeEnum.DATE the range is half-open, start inclusive and end exclusive; any other
     * time type matches period ids.
     */
    private QFilter periodScope(String periodField) {
        if (TimeTypeEnum.DATE.getCode().equals(dto.getTimeType())) {
            return new QFilter(periodField, ">=", dto.getStartDate()).and(periodField, "<", dto.getEndDate());
        }
        return new QFilter(periodField, "in", dto.getPeriodIdSet());
    }

    /**
     * 一个数据同步方案的取数：数据源行 → 模型明细行
     */
    private class SchemaFetch {
        private final ModelBusinessDynamic model;
        private final DataSyncModel syncModel;
        private final DynamicObject schema;
        private final String sourceEntity;
        private final Map<Object, DynamicObject> mappings = new HashMap<>();

        SchemaFetch(ModelBusinessDynamic model, DynamicObject schema) {
            this.model = model;
            this.syncModel = new DataSyncModel(modelId);
            this.schema = schema;
            // The source entity is the paramsrc field of the schema's data source.
            this.sourceEntity = BusinessDynamicObjectFactory.createDataSyncSchema(schema).getDataSource().getEntityNumber();
        }

        /**
         * Scans the dimension mappings for org and period dimensions taken straight from a source
         * field. If more than one row matches, the last one wins.
         */
        List<DynamicObject> fetch(Set<String> missingMappings) {
            String orgField = null;
            String periodField = null;
            for (DynamicObject row : schema.getDynamicObjectCollection("dimensionmapentry")) {
                if (DimensionSelectTypeEnum.SOURCE_DIMENSION.getCode().equals(row.getString("dimensionselecttype"))) {
                    if (syncModel.isOrg(row.getDynamicObject("dimension"))) {
                        orgField = row.getString("dimensionfield");
                    } else if (syncModel.isPeriod(row.getDynamicObject("dimension"))) {
                        periodField = row.getString("dimensionfield");
                    }
                }
            }
            // 组织、期间直接取数据源字段时在数据源上过滤，经映射的在映射后过滤
            List<QFilter> filters = new ArrayList<>();
            if (orgField != null) {
                filters.add(new QFilter(orgField, "in", dto.getOrgIdSet()));
            }
            if (periodField != null) {
                filters.add(periodScope(periodField));
            }
            QFilter[] sourceFilters = filters.toArray(new QFilter[0]);
            // The condition id sets are queried with the same pushed-down filters as the main
            // load, so they only hold ids of rows that the load can return.
            Map<DynamicObject, Set<Object>[]> conditionIds = conditionIds(sourceFilters);
            List<DynamicObject> details = new ArrayList<>();
            for (DynamicObject source : BusinessDataServiceHelper.load(sourceEntity, "", sourceFilters, "id")) {
                details.addAll(toDetails(source, conditionIds, missingMappings));
            }
            return details;
        }

        /**
         * 按条件取值的度量：各条件行过滤表格所选的数据源行 id（条件无过滤表格时为 null）
         */
        @SuppressWarnings("unchecked")
        private Map<DynamicObject, Set<Object>[]> conditionIds(QFilter[] sourceFilters) {
            Map<DynamicObject, Set<Object>[]> ids = new HashMap<>();
            for (DynamicObject row : schema.getDynamicObjectCollection("measuremapentry")) {
                CRValByConditions conditions = conditions(row);
                if (conditions == null) {
                    continue;
                }
                Set<Object>[] sets = new Set[conditions.getConditions().size()];
                for (int i = 0; i < sets.length; i++) {
                    CRValByCondition condition = conditions.getConditions().get(i);
                    String filter = condition.getCondition() == null || condition.getCondition().getFilterCondition() == null ? null
                        : condition.getCondition().getFilterCondition().getFilter();
                    if (filter != null && !filter.trim().isEmpty()) {
                        // The condition filter is added to the schema's source filters, so an id
                        // matches only if both apply.
                        List<QFilter> all = new ArrayList<>(java.util.Arrays.asList(sourceFilters));
                        all.add(QFilter.of(filter));
                        sets[i] = new HashSet<>();
                        for (DynamicObject r : QueryServiceHelper.query(sourceEntity, "id", all.toArray(new QFilter[0]))) {
                            sets[i].add(r.get("id"));
                        }
                    }
                }
                ids.put(row, sets);
            }
            return ids;
        }

        /**
         * Returns null unless selecttype is CONDITION and condition_tag is not blank. That covers
         * field measures and column-to-row measures alike.
         */
        private CRValByConditions conditions(DynamicObject measureRow) {
            String json = measureRow.getString("condition_tag");
            if (!SelectTypeEnum.CONDITION.getCode().equals(measureRow.getString("selecttype")) || json == null || json.trim().isEmpty()) {
                return null;
            }
            return SerializationUtils.fromJsonString(json, CRValByConditions.class);
        }

        /**
         * 一行数据源数据生成的明细行：有列转行设置时按列转行维度的每个值各一行，列转行的度量取该值对应的数据源度量字段，
         * 其他度量在各行照常取值
         */
        private List<DynamicObject> toDetails(DynamicObject source, Map<DynamicObject, Set<Object>[]> conditionIds, Set<String> missingMappings) {
            // values holds the final dimension values written to the detail row. mappingSources
            // holds the inputs used for mapping lookups. Mapping rows are resolved only after this
            // loop, so every input is collected whatever the entry order.
            Map<String, Object> values = new LinkedHashMap<>();
            Map<String, Object> mappingSources = new HashMap<>();
            List<DynamicObject> mappingRows = new ArrayList<>();
            for (DynamicObject row : schema.getDynamicObjectCollection("dimensionmapentry")) {
                DynamicObject dimension = row.getDynamicObject("dimension");
                String type = row.getString("dimensionselecttype");
                if (dimension == null) {
                    continue;
                }
                if (DimensionSelectTypeEnum.SOURCE_DIMENSION.getCode().equals(type)) {
                    // A source dimension is both a final value and a possible input to mapping.
                    values.put(dimension.getString("number"), fieldValue(source, row.getString("dimensionfield")));
                    mappingSources.put(dimension.getString("number"), fieldValue(source, row.getString("dimensionfield")));
                } else if (DimensionSelectTypeEnum.MAPPING_DIM.getCode().equals(type)) {
                    // MAPPING_DIM values only feed mapping lookups and are not written to the
                    // detail row themselves.
                    mappingSources.put(dimension.getString("number"), fieldValue(source, row.getString("dimensionfield")));
                } else if (DimensionSelectTypeEnum.DEFAULT_VALUE.getCode().equals(type)) {
                    values.put(dimension.getString("number"), defaultValue(dimension, row.getString("dimdefaultvalue")));
                } else if (DimensionSelectTypeEnum.MAPPING.getCode().equals(type)) {
                    mappingRows.add(row);
                }
            }
            for (DynamicObject row : mappingRows) {
                DynamicObject dimension = row.getDynamicObject("dimension");
                Object value = mapped(row.getDynamicObject("mappingrelationship"), dimension, mappingSources, missingMappings);
                values.put(dimension.getString("number"), value);
            }
            List<DynamicObject> details = new ArrayList<>();
            // The scope check runs after mapping, so an org or period that comes only from mapping
            // is filtered here. A source row outside the scope, or with no org or period, yields
            // no detail.
            if (!inScope(values.get(model.getOrgNumber()), values.get(model.getPeriodNumber()))) {
                return details;
            }
            // 列转行：度量行的映射值设置为 [数据源度量字段, 维度值] 各行
            String col2RowDimension = null;
            for (DynamicObject row : schema.getDynamicObjectCollection("dimensionmapentry")) {
                if (DimensionSelectTypeEnum.COL2ROW.getCode().equals(row.getString("dimensionselecttype")) && row.getDynamicObject("dimension") != null) {
                    col2RowDimension = row.getDynamicObject("dimension").getString("number");
                }
            }
            Map<DynamicObject, Map<Object, String>> col2RowFields = new HashMap<>();
            Set<Object> col2RowValues = new LinkedHashSet<>();
            for (DynamicObject row : schema.getDynamicObjectCollection("measuremapentry")) {
                String json = row.getString("condition_tag");
                if (col2RowDimension != null && SelectTypeEnum.COL2ROW.getCode().equals(row.getString("selecttype")) && json != null && !json.trim().isEmpty()) {
                    Map<Object, String> fields = new LinkedHashMap<>();
                    // Each entryentity item is a [source field, dimension value] pair. A numeric
                    // value becomes a Long, so the same value from different measure rows gives
                    // the same key; for example ["amt1", 3] maps 3L to "amt1".
                    for (Object item : JSON.parseObject(json).getJSONArray("entryentity")) {
                        Object value = ((JSONArray) item).get(1);
                        fields.put(value instanceof Number ? Long.valueOf(((Number) value).longValue()) : value, ((JSONArray) item).getString(0));
                    }
                    col2RowFields.put(row, fields);
                    col2RowValues.addAll(fields.keySet());
                }
            }
            List<String> measures = model.getOrdinaryMeasureNumbers();
            // With no column-to-row measures, a single pass with null builds one detail. Otherwise
            // each distinct value in first-seen order builds its own detail; values {1, 2} give
            // two details from one source row.
            for (Object col2RowValue : col2RowFields.isEmpty() ? java.util.Collections.singletonList(null) : col2RowValues) {
                DynamicObject detail = BusinessDataServiceHelper.newDynamicObject(model.getTableNumber_d());
                for (String field : syncModel.getAllDimensionFields()) {
                    // A null dimension value is not set, so the field keeps its default in the new
                    // object.
                    if (values.get(field) != null) {
                        detail.set(field, values.get(field));
                    }
                }
                if (col2RowValue != null) {
                    detail.set(col2RowDimension, col2RowValue);
                }
                for (DynamicObject row : schema.getDynamicObjectCollection("measuremapentry")) {
                    DynamicObject measure = row.getDynamicObject("measure");
                    // Only measure rows whose measure is among the model's ordinary measures are
                    // filled; the others are ignored.
                    if (measure != null && measures.contains(measure.getString("number"))) {
                        // A column-to-row measure with no entry for the current value finds a null
                        // field name, which fieldValue turns into null and decimal turns into
                        // zero.
                        detail.set(measure.getString("number"), col2RowFields.containsKey(row)
                            ? decimal(fieldValue(source, col2RowFields.get(row).get(col2RowValue)))
                            : measureValue(source, row, conditionIds.get(row)));
                    }
                }
                // Start conditions are checked on the built detail row, using model field names,
                // not on the source row.
                if (meetsStartConditions(detail)) {
                    detail.set("datastatus", DataStatusEnum.SOURCE.getCode());
                    detail.set("collectstatus", FAFCollectStatusEnum.DETAIL.getLongCode());
                    detail.set("sourceformid", sourceEntity);
                    detail.set("sourcebillid", source.getPkValue());
                    detail.set("subexeclogid", Long.valueOf(requestId));
                    detail.set("createtime", new Date());
                    details.add(detail);
                }
            }
            return details;
        }

        /**
         * 维度映射行的起始维度条件（模型字段上的过滤）都成立
         */
        private boolean meetsStartConditions(DynamicObject detail) {
            for (DynamicObject row : schema.getDynamicObjectCollection("dimensionmapentry")) {
                String condition = row.getString("dimconditionval_tag");
                String filter = condition == null || condition.trim().isEmpty() ? null
                    : SerializationUtils.fromJsonString(condition, FilterCondition.class).getFilter();
                if (filter != null && !filter.trim().isEmpty() && !Boolean.TRUE.equals(evaluate(filter, detail))) {
                    return false;
                }
            }
            return true;
        }

        private boolean inScope(Object org, Object period) {
            // Org ids are compared as Long, so an Integer or a numeric string from the source
            // still matches the selected set.
            if (org == null || period == null || !dto.getOrgIdSet().contains(toLong(org))) {
                return false;
            }
            if (TimeTypeEnum.DATE.getCode().equals(dto.getTimeType())) {
                // In date mode the period value must be a Date. The range is start inclusive and
                // end exclusive, the same as periodScope.
                Date date = (Date) period;
                return !date.before(dto.getStartDate()) && date.before(dto.getEndDate());
            }
            return dto.getPeriodIdSet().contains(toLong(period));
        }

        /**
         * A field measure reads its field directly. Anything else goes through the conditions, so
         * a column-to-row measure in a schema without a column-to-row dimension finds no
         * conditions and gets zero.
         */
        private BigDecimal measureValue(DynamicObject source, DynamicObject row, Set<Object>[] filterIds) {
            String selectType = row.getString("selecttype");
            if (SelectTypeEnum.MEASUREFIELD.getCode().equals(selectType)) {
                return decimal(fieldValue(source, row.getString("measurefield")));
            }
            CRValByConditions conditions = conditions(row);
            if (conditions == null) {
                return BigDecimal.ZERO;
            }
            // 第一条成立的条件给出取值公式；"2" 为条件不成立时取值
            for (int i = 0; i < conditions.getConditions().size(); i++) {
                CRValByCondition condition = conditions.getConditions().get(i);
                // filterIds is the array that conditionIds built for this row; the source pk must
                // be in the condition's id set unless that slot is null.
                boolean holds = filterIds[i] == null || filterIds[i].contains(source.getPkValue());
                String expression = condition.getCondition() == null ? null : condition.getCondition().getExpression();
                if (holds && expression != null && !expression.trim().isEmpty()) {
                    holds = Boolean.TRUE.equals(evaluate(expression, source));
                }
                // For example, a source row that passes both the filter and the expression, under
                // a condition with selectType "2", ends with holds false, and the loop moves on to
                // the next condition.
                if ("2".equals(condition.getSelectType())) {
                    holds = !holds;
                }
                if (holds) {
                    // A missing formula gives zero; otherwise the formula is evaluated on the
                    // source row and converted with decimal.
                    return condition.getFormula() == null || condition.getFormula().getExpression() == null ? BigDecimal.ZERO
                        : decimal(evaluate(condition.getFormula().getExpression(), source));
                }
            }
            // Zero when no condition holds.
            return BigDecimal.ZERO;
        }

        /**
         * 映射关系中来源维度取值与本行相同的映射值行给出的目标维度值；找不到时组织、期间维度记下来源
         */
        private Object mapped(DynamicObject mappingRef, DynamicObject target, Map<String, Object> sources, Set<String> missingMappings) {
            if (mappingRef == null) {
                return null;
            }
            // Loaded on first use for each mapping pk and reused for later source rows of this
            // schema.
            DynamicObject mapping = mappings.computeIfAbsent(mappingRef.getPkValue(),
                pk -> BusinessDataServiceHelper.loadSingle(pk, "psa_mappingrelationship"));
            // The key keeps the order of the mapping's sourcedim list and stores a missing input
            // as "".
            JSONObject key = new JSONObject(true);
            for (DynamicObject source : mapping.getDynamicObjectCollection("sourcedim")) {
                String number = source.getDynamicObject("fbasedataid").getString("number");
                Object value = sources.get(number);
                key.put(number, value == null ? "" : value);
            }
            for (DynamicObject row : mapping.getDynamicObjectCollection("entryentity")) {
                JSONObject rowSource = JSON.parseObject(row.getString("sourcedimtext"));
                boolean same = true;
                // Values are compared as strings with null, "" and "0" treated alike. So an
                // Integer 100 stored in the entry matches a Long 100 from the source, and a blank
                // entry matches a missing input. The first matching entry wins.
                for (String number : key.keySet()) {
                    Object expected = rowSource.get(number);
                    same &= Objects.equals(blankToEmpty(expected), blankToEmpty(key.get(number)));
                }
                if (same) {
                    Object value = JSON.parseObject(row.getString("targetdimtext")).get(target.getString("number"));
                    // A numeric target becomes a Long to match base data ids. A blank target
                    // becomes null and is not written to the detail.
                    return value instanceof Number ? Long.valueOf(((Number) value).longValue()) : blankToNull(value);
                }
            }
            // Only misses for org or period dimensions are reported. Other unmatched dimensions
            // just stay null.
            if (syncModel.isOrg(target) || syncModel.isPeriod(target)) {
                missingMappings.add(mapping.getString("name") + "：" + key.toJSONString());
            }
            return null;
        }
    }

    /**
     * 数据源字段的值：基础资料为其 id
     */
    private static Object fieldValue(DynamicObject source, String field) {
        if (field == null || field.isEmpty()) {
            return null;
        }
        Object value = source.get(field);
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    /**
     * 维度默认值：基础资料取所选的第一项 id，日期为 yyyy-MM-dd，其他为其文本
     */
    private static Object defaultValue(DynamicObject dimension, String value) {
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        FAFDimensionTypeEnum type = Dimension.create(dimension.getPkValue()).getDimensiontype();
        if (type != null && type.isDataBaseType()) {
            return Long.valueOf(value.split(",")[0].trim());
        }
        if (FAFDimensionTypeEnum.DATE == type) {
            try {
                return new SimpleDateFormat("yyyy-MM-dd").parse(value);
            } catch (ParseException e) {
                return null;
            }
        }
        return value;
    }

    /**
     * 条件或公式表达式在一行数据源数据上的值；字段以编码引用，基础资料可取其属性（如 account.number）
     */
    private static Object evaluate(String expression, DynamicObject source) {
        // Turns the filter syntax into JEXL: "<>" becomes "!=", a lone "=" becomes "==", "not in
        // (…)" and "in (…)" become "!~ […]" and "=~ […]", and and/or/not are lowercased. For
        // example "a = 1 AND b in (2,3)" becomes "a == 1 and b =~ [2,3]". "not in" is rewritten
        // before "in" so the shorter rule cannot take part of it, and the "=" inside "!=", ">=" or
        // "<=" is left alone.
        String jexl = expression.replace("<>", "!=").replaceAll("(?<![=!<>])=(?!=)", "==")
            .replaceAll("(?i)\\bnot\\s+in\\s*\\(([^)]*)\\)", "!~ [$1]").replaceAll("(?i)\\bin\\s*\\(([^)]*)\\)", "=~ [$1]")
            .replaceAll("(?i)\\band\\b", "and").replaceAll("(?i)\\bor\\b", "or").replaceAll("(?i)\\bnot\\b", "not");
        // A read-only context: names resolve only to properties declared on the row's type, and
        // any assignment in an expression throws UnsupportedOperationException.
        JexlContext context = new JexlContext() {
            @Override
            public Object get(String name) {
                return source.get(name);
            }

            @Override
            public void set(String name, Object value) {
                throw new UnsupportedOperationException(name);
            }

            @Override
            public boolean has(String name) {
                return source.getDynamicObjectType().getProperties().get(name) != null;
            }
        };
        return JEXL.createExpression(jexl).evaluate(context);
    }

    /**
     * null gives zero, and any other non-BigDecimal value goes through its text, so Integer 5
     * gives 5 and Double 0.1 gives 0.1. Text that is not a number throws NumberFormatException.
     */
    private static BigDecimal decimal(Object value) {
        if (value == null) {
            return BigDecimal.ZERO;
        }
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(String.valueOf(value));
    }

    /**
     * A Number is narrowed to long; any other value is parsed from its text, which throws if it is
     * not numeric.
     */
    private static Long toLong(Object value) {
        return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(String.valueOf(value));
    }

    private static Object blankToNull(Object value) {
        return value == null || String.valueOf(value).isEmpty() ? null : value;
    }

    /**
     * null and "0" both become "", so an unset id, a zero id and an empty string compare equal in
     * mapping lookups.
     */
    private static String blankToEmpty(Object value) {
        return value == null || "0".equals(String.valueOf(value)) ? "" : String.valueOf(value);
    }
}
