/*
 * Rebuilds the summary rows for one scope of organizations and periods or dates. It loads the
 * detail rows in that scope and groups them by the values of every model dimension, summing the
 * ordinary measures of each group into a new summary row. Then, in one transaction, it deletes the
 * existing summary rows in the same scope, saves the new ones, and writes each detail's summaryid
 * and status. asyncCommit runs commit and releases the given model lock in a finally block, so the
 * lock is freed even when commit throws.
 */
package kd.fi.psa.business.base.datasync.exec;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.psa.business.base.bservice.system.Dimension;
import kd.fi.psa.business.base.datasync.exec.data.DataSyncParams;
import kd.fi.psa.business.base.designer.model.ModelBusinessDynamic;
import kd.fi.psa.common.base.bservice.lock.ModelDLock;
import kd.fi.psa.common.base.enums.FAFCollectStatusEnum;
import kd.fi.psa.common.base.enums.TimeTypeEnum;

/**
 * 增量汇总：把范围内的明细行按全部维度分组、普通度量求和，重建汇总表中同一范围的行，并回写明细行的 summaryid。
 */
public class AlgoXIncrementSummaryExecutor {

    private final ModelBusinessDynamic model;
    private final DataSyncParams params;

    /**
     * The raw model record is wrapped once here, and its table and field names drive every later
     * query.
     */
    public AlgoXIncrementSummaryExecutor(DynamicObject model, DataSyncParams params) {
        this.model = ModelBusinessDynamic.create(model);
        this.params = params;
    }

    /**
     * 执行汇总，结束后释放模型锁
     */
    public void asyncCommit(ModelDLock lock) {
        try {
            commit();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Returns the number of summary rows written, which is the number of distinct dimension-value
     * combinations. When the scope has no detail rows, the old summaries in scope are still
     * deleted, nothing is saved, and the result is 0.
     */
    public int commit() {
        // The same filter is used to load details and to delete summaries, so both tables are
        // filtered on the same org and period field names.
        QFilter scope = new QFilter(model.getOrgNumber(), "in", params.getOrgIdSet());
        // A DATE time type gives a closed date range on the period field. Any other value,
        // including null, filters by the period id set.
        if (Objects.equals(TimeTypeEnum.DATE.getCode(), params.getTimeType())) {
            scope.and(model.getPeriodNumber(), ">=", params.getStartDate()).and(model.getPeriodNumber(), "<=", params.getEndDate());
        } else {
            scope.and(model.getPeriodNumber(), "in", params.getPeriodIdSet());
        }
        List<String> dims = new ArrayList<>();
        for (Dimension dimension : model.getDimensions()) {
            dims.add(dimension.getNumber());
        }
        List<String> measures = model.getOrdinaryMeasureNumbers();
        DynamicObject[] details = BusinessDataServiceHelper.load(model.getTableNumber_d(), "", scope.toArray(), "id");
        Map<List<Object>, DynamicObject> groups = new LinkedHashMap<>();
        Map<List<Object>, List<DynamicObject>> members = new LinkedHashMap<>();
        for (DynamicObject detail : details) {
            // The key lists the dimension values in dims order. Base data references are reduced
            // to their primary keys so that two loaded objects for the same member give equal
            // keys: org 100 and period 5 give [100, 5].
            List<Object> key = new ArrayList<>();
            for (String dim : dims) {
                Object v = detail.get(dim);
                key.add(v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
            }
            DynamicObject summary = groups.get(key);
            if (summary == null) {
                // The first detail of a group seeds its summary: dimension values are copied from
                // that detail, and measures start at zero before the add below.
                summary = BusinessDataServiceHelper.newDynamicObject(model.getTableNumber());
                summary.set("collectstatus", FAFCollectStatusEnum.COLLECT.getLongCode());
                for (String dim : dims) {
                    summary.set(dim, detail.get(dim));
                }
                for (String measure : measures) {
                    summary.set(measure, BigDecimal.ZERO);
                }
                groups.put(key, summary);
                members.put(key, new ArrayList<>());
            }
            for (String measure : measures) {
                summary.set(measure, summary.getBigDecimal(measure).add(detail.getBigDecimal(measure)));
            }
            members.get(key).add(detail);
        }
        // The delete, the save and the detail write-back commit or roll back together, so a
        // failure leaves the old summaries and detail links in place.
        try (TXHandle tx = TX.required()) {
            try {
                DeleteServiceHelper.delete(model.getTableNumber(), scope.toArray());
                // Summaries are saved before the loop below, so each one has a primary key by the
                // time it is copied into its details.
                SaveServiceHelper.save(groups.values().toArray(new DynamicObject[0]));
                for (Map.Entry<List<Object>, List<DynamicObject>> group : members.entrySet()) {
                    for (DynamicObject detail : group.getValue()) {
                        detail.set("summaryid", groups.get(group.getKey()).getPkValue());
                        // Details are stamped with the DETAIL status, while their summaries carry
                        // the COLLECT status.
                        detail.set("collectstatus", FAFCollectStatusEnum.DETAIL.getLongCode());
                    }
                    SaveServiceHelper.save(group.getValue().toArray(new DynamicObject[0]));
                }
            } catch (Throwable e) {
                tx.markRollback();
                throw e;
            }
        }
        return groups.size();
    }
}
