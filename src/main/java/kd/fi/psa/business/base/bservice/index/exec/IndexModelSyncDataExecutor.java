/*
 * Checks a sync request, takes the model's sync lock, then on a pooled thread computes each index
 * of the index model through the calculation service and replaces that index's rows in the model
 * table. Callers poll ExecuteCache with the request id: one shared ExcuteCacheInfo is put again
 * after each index with a roll message and progress, and at the end with complete and a summary,
 * or with an error message. The lock taken in syncExecute is released only in the background
 * task's finally block.
 */
package kd.fi.psa.business.base.bservice.index.exec;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.fi.psa.business.base.bservice.BusinessDynamicFactory;
import kd.fi.psa.business.base.bservice.ExcuteCacheInfo;
import kd.fi.psa.business.base.bservice.ExecuteCache;
import kd.fi.psa.business.base.bservice.index.Index;
import kd.fi.psa.business.base.bservice.system.Dimension;
import kd.fi.psa.business.base.designer.model.IndexModelBusinessDynamic;
import kd.fi.psa.business.base.fas.index.model.FAFIndex;
import kd.fi.psa.business.base.fas.service.factory.FAFIndexServiceFactory;
import kd.fi.psa.common.base.bservice.index.IndexModelSyncDataExecParams;
import kd.fi.psa.common.base.bservice.lock.ModelDLock;
import kd.fi.psa.common.base.bservice.lock.ModelLockType;
import kd.fi.psa.common.base.common.FAFUtils;
import kd.fi.psa.common.base.designer.enums.FieldLang;
import kd.fi.psa.common.base.fas.enums.FAFComparisonEnum;
import kd.fi.psa.common.base.fas.enums.IndexModelPeriodType;

/**
 * 指标模型同步数据：按所选组织、期间（或日期范围）经指标计算服务算出模型每个指标的各值类型，
 * 按模型的维度汇总后写入模型数据表（先删除同一指标、组织、期间的旧数据）。
 * 在后台线程执行，进度按请求 id 写入 ExecuteCache。
 */
public class IndexModelSyncDataExecutor {

    private static final Log logger = LogFactory.getLog(IndexModelSyncDataExecutor.class);
    /**
     * Cached pool, so syncExecute returns while the sync is still running.
     */
    private static final ThreadPool POOL = ThreadPools.newCachedThreadPool("psa-indexmodel-syncdata");
    /**
     * Passed to the calculation service's commit together with each index.
     */
    private static final int CACHE_TIMEOUT_MINUTES = 10;

    private final IndexModelSyncDataExecParams params;

    private IndexModelSyncDataExecutor(IndexModelSyncDataExecParams params) {
        this.params = params;
    }

    public static IndexModelSyncDataExecutor create(IndexModelSyncDataExecParams params) {
        return new IndexModelSyncDataExecutor(params);
    }

    /**
     * 校验后在后台开始同步，返回 "success"；校验不通过或模型正在同步时返回 "error" 与提示
     */
    public ErrorCode syncExecute() {
        IndexModelBusinessDynamic model;
        ModelDLock lock;
        try {
            // Validation comes before locking, so a rejected request never holds the lock; any
            // exception here, from lock() too, is returned as an error code.
            model = IndexModelBusinessDynamic.create(params.getPkvalue());
            model.validToUse();
            String invalid = valid(model);
            if (invalid != null) {
                return new ErrorCode("error", invalid);
            }
            lock = new ModelDLock(model.getID(), ModelLockType.LOCK_SYNC_DATA);
            lock.lock();
        } catch (Exception ex) {
            return new ErrorCode("error", FAFUtils.getExceptionTipMessage(ex));
        }
        ExcuteCacheInfo info = new ExcuteCacheInfo();
        info.setRollMessage(ResManager.loadKDString("开始同步数据……", "IndexModelSyncDataExecutor_0", "fi-psa-business"));
        // First put before the task is queued, so a poll finds an entry right away.
        ExecuteCache.put(params.getRequestId(), info);
        POOL.submit(() -> {
            try {
                sync(model, info);
            } catch (Exception ex) {
                logger.error("psa.indexmodel.syncdata", ex);
                // Only the error text is set and complete stays false, so pollers must check the
                // error message as well as the flag.
                info.setErroMessage(FAFUtils.getExceptionTipMessage(ex));
                ExecuteCache.put(params.getRequestId(), info);
            } finally {
                // Runs on success and failure alike, freeing the model for the next sync.
                lock.unlock();
            }
            return null;
        });
        // Success means the task was queued, not that data was written.
        return new ErrorCode("success", ResManager.loadKDString("已开始同步数据。", "IndexModelSyncDataExecutor_1", "fi-psa-business"));
    }

    private String valid(IndexModelBusinessDynamic model) {
        if (model.getIndexPkIds().isEmpty()) {
            return ResManager.loadKDString("指标模型没有指标。", "IndexModelSyncDataExecutor_2", "fi-psa-business");
        }
        if (params.getOrgList() == null || params.getOrgList().isEmpty()) {
            return ResManager.loadKDString("请选择组织。", "IndexModelSyncDataExecutor_3", "fi-psa-business");
        }
        // Date mode needs both dates; every other period type needs a non-empty period list.
        if (IndexModelPeriodType.DATE.eq(params.getPeriodType())) {
            if (params.getStartDate() == null || params.getEndDate() == null) {
                return ResManager.loadKDString("请选择日期范围。", "IndexModelSyncDataExecutor_4", "fi-psa-business");
            }
        } else if (params.getPeriodList() == null || params.getPeriodList().isEmpty()) {
            return ResManager.loadKDString("请选择期间。", "IndexModelSyncDataExecutor_5", "fi-psa-business");
        }
        return null;
    }

    private void sync(IndexModelBusinessDynamic model, ExcuteCacheInfo info) {
        Dimension org = model.getOrgField();
        Dimension period = model.getPeriodField();
        List<Dimension> dimensions = model.getDimensions();
        List<Object> indexPks = model.getIndexPkIds();
        // Counts value rows saved across all indexes for the final message.
        int written = 0;
        for (int i = 0; i < indexPks.size(); i++) {
            // A missing index throws and stops the sync; indexes already processed stay written
            // because each one commits in its own transaction.
            Index index = BusinessDynamicFactory.createIndex(indexPks.get(i));
            info.setRollMessage(String.format(ResManager.loadKDString("正在计算指标“%1$s”（%2$s/%3$s）……", "IndexModelSyncDataExecutor_6", "fi-psa-business"),
                index.getName(), i + 1, indexPks.size()));
            ExecuteCache.put(params.getRequestId(), info);

            FAFIndex fafIndex = new FAFIndex(index);
            Map<Object, Object> indexParams = new LinkedHashMap<>();
            // Parameters are keyed by dimension primary key; in date mode no period is passed, and
            // rows are filtered by date below instead.
            indexParams.put(org.getPkValue(), params.getOrgList());
            if (!IndexModelPeriodType.DATE.eq(params.getPeriodType())) {
                indexParams.put(period.getPkValue(), params.getPeriodList());
            }
            fafIndex.setParams(indexParams);
            // Asks for every comparison code, joined with commas, with a trailing comma.
            StringBuilder types = new StringBuilder();
            for (FAFComparisonEnum type : FAFComparisonEnum.values()) {
                types.append(type.getCode()).append(',');
            }
            fafIndex.setComparisonTypes(types.toString());
            Map<String, Object> result = FAFIndexServiceFactory.getCalculateService().commit(fafIndex, CACHE_TIMEOUT_MINUTES);

            // 按模型的维度汇总：指标多出的维度上的值相加，变动率由汇总后的本期值与比较期值算得
            Map<List<Object>, BigDecimal[]> sums = new LinkedHashMap<>();
            // The result is fetched by the cacheId from commit; the data set is closed when the
            // loop ends.
            try (DataSet dataSet = Algo.getCacheDataSet((String) result.get("cacheId")).toDataSet(Algo.create(getClass().getName()), false)) {
                for (Row row : dataSet) {
                    // In date mode rows whose period date is null or outside the range are
                    // skipped.
                    if (IndexModelPeriodType.DATE.eq(params.getPeriodType()) && !inDateRange(row.getDate(period.getNumber()))) {
                        continue;
                    }
                    // The key holds values in model dimension order; List equality groups rows
                    // with equal values, so two rows differing only in a dimension the model lacks
                    // add into one key.
                    List<Object> key = new ArrayList<>();
                    for (Dimension dimension : dimensions) {
                        key.add(row.get(dimension.getNumber()));
                    }
                    // Slot 0 holds C_00, slot 1 C_02 and slot 2 C_04; a slot stays null if every
                    // value added to it was null.
                    BigDecimal[] sum = sums.computeIfAbsent(key, k -> new BigDecimal[3]);
                    sum[0] = add(sum[0], row.getBigDecimal(FAFComparisonEnum.C_00.getCode()));
                    sum[1] = add(sum[1], row.getBigDecimal(FAFComparisonEnum.C_02.getCode()));
                    sum[2] = add(sum[2], row.getBigDecimal(FAFComparisonEnum.C_04.getCode()));
                }
            }

            List<DynamicObject> rows = new ArrayList<>();
            for (Map.Entry<List<Object>, BigDecimal[]> entry : sums.entrySet()) {
                BigDecimal[] sum = entry.getValue();
                Map<FAFComparisonEnum, BigDecimal> values = new LinkedHashMap<>();
                values.put(FAFComparisonEnum.C_00, sum[0]);
                // Rates are worked out again from the sums, not added up: sums 120 and 100 give
                // 0.2.
                values.put(FAFComparisonEnum.C_01, rate(sum[0], sum[1]));
                values.put(FAFComparisonEnum.C_02, sum[1]);
                values.put(FAFComparisonEnum.C_03, rate(sum[0], sum[2]));
                values.put(FAFComparisonEnum.C_04, sum[2]);
                for (Map.Entry<FAFComparisonEnum, BigDecimal> value : values.entrySet()) {
                    // Each group key yields five rows, one per value type, so rows total five
                    // times the number of keys.
                    DynamicObject row = BusinessDataServiceHelper.newDynamicObject(model.getTableNumber());
                    for (int d = 0; d < dimensions.size(); d++) {
                        row.set(dimensions.get(d).getNumber(), entry.getKey().get(d));
                    }
                    row.set(FieldLang.index_pk.name(), index.getPkValue());
                    row.set(FieldLang.index_valuetype.name(), value.getKey().getCode());
                    // Rounded half up to the index scale; a null value is saved as null.
                    row.set(FieldLang.index_value.name(), value.getValue() == null ? null : value.getValue().setScale(index.getScale(), BigDecimal.ROUND_HALF_UP));
                    rows.add(row);
                }
            }
            // Delete and save share one transaction; any failure marks rollback and rethrows, so
            // the old rows of this index survive a failed save.
            try (TXHandle tx = TX.required()) {
                try {
                    DeleteServiceHelper.delete(model.getTableNumber(), oldDataFilter(index, org, period).toArray());
                    SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
                } catch (Throwable e) {
                    tx.markRollback();
                    throw e;
                }
            }
            written += rows.size();
            // Integer progress: with 3 indexes it goes 33, 66, 100.
            info.setProgress((i + 1) * 100 / indexPks.size());
            ExecuteCache.put(params.getRequestId(), info);
        }
        // Set only after every index has committed.
        info.setComplete(true);
        info.setProgress(100);
        info.setMessage(String.format(ResManager.loadKDString("同步完成：组织“%1$s”，期间“%2$s”，%3$s个指标，写入%4$s行数据。", "IndexModelSyncDataExecutor_7", "fi-psa-business"),
            params.getOrgText(), periodText(), indexPks.size(), written));
        ExecuteCache.put(params.getRequestId(), info);
    }

    /**
     * Old rows are scoped to this index, the chosen organizations and the chosen periods or date
     * range, so rows of other organizations or periods are kept.
     */
    private QFilter oldDataFilter(Index index, Dimension org, Dimension period) {
        QFilter filter = new QFilter(FieldLang.index_pk.name(), "=", index.getPkValue());
        filter.and(org.getNumber(), "in", params.getOrgList());
        if (IndexModelPeriodType.DATE.eq(params.getPeriodType())) {
            // Inclusive range, matching inDateRange.
            filter.and(period.getNumber(), ">=", params.getStartDate()).and(period.getNumber(), "<=", params.getEndDate());
        } else {
            filter.and(period.getNumber(), "in", params.getPeriodList());
        }
        return filter;
    }

    private String periodText() {
        if (params.getPeriodText() != null) {
            return params.getPeriodText();
        }
        // In date mode the text is both dates in yyyy-MM-dd form joined by " ~ ".
        return String.format("%tF ~ %tF", params.getStartDate(), params.getEndDate());
    }

    private boolean inDateRange(Date date) {
        // Both ends inclusive; a row without a date is outside.
        return date != null && !date.before(params.getStartDate()) && !date.after(params.getEndDate());
    }

    private static BigDecimal add(BigDecimal sum, BigDecimal value) {
        // Null means no value: adding null keeps the sum, and a null sum takes the value.
        return value == null ? sum : sum == null ? value : sum.add(value);
    }

    /**
     * 变动率：(本期 - 比较期) / |比较期|，比较期为空或 0 时为空
     */
    private static BigDecimal rate(BigDecimal current, BigDecimal compare) {
        if (current == null || compare == null || compare.signum() == 0) {
            return null;
        }
        // Dividing by the absolute value keeps the sign of the change: current -30 and compare -50
        // give 20 / 50 = 0.4; the result uses 16 significant digits.
        return current.subtract(compare).divide(compare.abs(), MathContext.DECIMAL64);
    }
}
