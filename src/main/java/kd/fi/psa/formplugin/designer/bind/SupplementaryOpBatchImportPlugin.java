/*
 * Imports supplementary rows for a data-sync model while holding the model's supplementary lock,
 * then starts an incremental summary for the rows that were saved. save wraps the parent save and
 * records the id of every row that the result marks successful. importData takes the lock and runs
 * the parent import. It then queries the org, period and account fields (plus any extra dimension
 * fields) of the recorded rows and passes them, with the lock, to excuteSummary. The DataSyncModel
 * and its model id are looked up once from the bill form id and cached in fields.
 */
package kd.fi.psa.formplugin.designer.bind;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.psa.business.base.bservice.BusinessDynamicFactory;
import kd.fi.psa.business.base.datasync.exec.AlgoXIncrementSummaryExecutor;
import kd.fi.psa.business.base.datasync.exec.data.DataSyncModel;
import kd.fi.psa.business.base.datasync.exec.data.DataSyncParams;
import kd.fi.psa.business.base.designer.ModelBusinessServiceHelper;
import kd.fi.psa.common.base.bservice.lock.ModelDLock;
import kd.fi.psa.common.base.bservice.lock.ModelLockType;
import kd.fi.psa.common.base.common.FAFUtils;
import kd.fi.psa.common.base.enums.TimeTypeEnum;

public class SupplementaryOpBatchImportPlugin extends BatchImportPlugin {

    public static final Log log = LogFactory.getLog(SupplementaryOpBatchImportPlugin.class);

    private final List<String> otherBaseDimNumberList = new ArrayList<>(4);///除组织、期间、科目以外需要查询的维度编码列表
    /**
     * Ids of rows that save saw succeed; it keeps growing over every save call, and importData
     * checks it only after callParentImportData returns.
     */
    private List<Long> successImportIdList = new ArrayList<>();
    ///模型id
    private String cacheModelid;
    private DataSyncModel syncModel;

    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        // The parent result is returned unchanged. The bookkeeping below only reads it, and any
        // failure while reading is logged, not thrown.
        ApiResult result = callParentSave(rowdatas, logger);
        try {
            if (successImportIdList == null) {
                successImportIdList = new ArrayList<>();
            }
            Object data = result.getData();
            // Each element is read as a map holding success and id. success is compared through
            // its string form, so a Boolean true and the text true both count, and other values
            // are skipped.
            if (data instanceof List) {
                List<Map<String, Object>> dataList = (List<Map<String, Object>>) FAFUtils.cast(data);
                for (Map<String, Object> dataMap : dataList) {
                    Object success = dataMap.get("success");
                    if(Boolean.parseBoolean(String.valueOf(success))){
                        Long dataId = Long.parseLong(String.valueOf(dataMap.get("id")));
                        successImportIdList.add(dataId);
                    }
                }

            }
        } catch (Exception ex) {
            log.error(String.format("[faf]importdata,model:%s ,save erro.", getDataSyncModel().getNumber()), ex);
        }
        return result;
    }

    /**
     * Overridable hook that only forwards to the parent save, so the parent call can be replaced
     * without losing the id bookkeeping.
     */
    protected ApiResult callParentSave(List<ImportBillData> rowdatas, ImportLogger logger) {
        return super.save(rowdatas, logger);
    }


    @Override
    protected void importData() throws Throwable {
        log.info("[faf]importdata,begin.");
        DataSyncModel syncModel = getDataSyncModel();
        // The lock is taken before the parent import runs, so both the saving and the later
        // summary for this model happen while it is held.
        ModelDLock modelDLock = syncModel.getDLock(ModelLockType.LOCK_SUPPLEMENTARY);
        try {
            modelDLock.lock();
            log.info("[faf]importdata,begin save data.");
            callParentImportData();
            if (syncModel.isCK()) {// 不执行汇总，直接释放锁结束
                modelDLock.unlock();
            } else {
                if (!successImportIdList.isEmpty()) {
                    log.info("[faf]importdata,begin build period and summary calculate.");
                    // Only rows saved by this import are re-read, by id, so the summary covers
                    // exactly the new data.
                    QFilter idFilter = new QFilter("id", "in", successImportIdList);
                    // Column names come from the model; e.g. org field a, period field b, account
                    // field c and an extra dimension d give the string a,b,c,d.
                    String selectFields = syncModel.getOrgNumber() + "," + syncModel.getPeriodNumber() + "," + syncModel.getAccountFieldNumber();
                    //添加其它维度字段
                    if (!otherBaseDimNumberList.isEmpty()) {
                        selectFields += "," + String.join(",", otherBaseDimNumberList);
                    }
                    //查询成功导入的数据
                    DynamicObjectCollection successImportData = QueryServiceHelper
                            .query(syncModel.getEntitynumber_d(), selectFields,
                                    idFilter.toArray());
                    if (!successImportData.isEmpty()) {
                        // On this path the lock is handed to excuteSummary instead of being
                        // released in this method.
                        excuteSummary(successImportData, modelDLock);
                    } else {
                        modelDLock.unlock();
                    }
                } else {
                    modelDLock.unlock();// No execution summary execution. No lock is held
                    log.info("[faf]importdata,end，no data to save, try to release lock");
                }
            }
        } catch (Exception ex) {
            // On any exception the lock is released. Progress is set to 100 with the error message
            // so the import is reported as finished, and the save API's pending data is cleared.
            log.error("[faf]importData,ex", ex);
            modelDLock.unlock();
            ctx.feedbackProgress(100, null, ex.getMessage());// it is finish
            getSaveWebApi().clear();
        }
    }

    protected void callParentImportData() throws Throwable {
        super.importData();
    }

    /**
     * 执行汇总
     */
    private void excuteSummary(DynamicObjectCollection importDataList, ModelDLock dLock) {
        // The success id count serves only as the logged size and as a capacity hint for the sets.
        int size = successImportIdList.size();
        log.info("[faf]importdata,start execute summary. size: {}", size);
        DataSyncModel model = getDataSyncModel();
        DataSyncParams params = new DataSyncParams();
        Set<Long> orgIdSet = new HashSet<>(size);
        Set<Long> periodIdSet = new HashSet<>(size);
        Date startDate = null;
        Date endDate = null;
        for (DynamicObject data : importDataList) {
            orgIdSet.add(data.getLong(model.getOrgNumber()));
            // The period field holds either a Date, which widens the start/end range, or a Long
            // period id, which is collected; e.g. rows dated d2, d1, d3, with d1 earliest and d3
            // latest, give startDate d1 and endDate d3.
            Object object = data.get(model.getPeriodNumber());
            if (object instanceof Date) {
                Date currentDate = (Date) object;
                if (startDate == null || currentDate.before(startDate)) {
                    startDate = currentDate;
                }
                if (endDate == null || currentDate.after(endDate)) {
                    endDate = currentDate;
                }
            } else if (object instanceof Long) {
                periodIdSet.add((Long) object);
            }
        }
        params.setOrgIdSet(orgIdSet);
        params.setPeriodIdSet(periodIdSet);
        params.setStartDate(startDate);
        params.setEndDate(endDate);
        // If no Long period id was seen, the model is treated as date-based; otherwise it is
        // treated as period-based.
        if (periodIdSet.isEmpty()) {
            params.setTimeType(TimeTypeEnum.DATE.getCode());
        } else {
            params.setTimeType(TimeTypeEnum.PERIOD.getCode());
        }
        if (Objects.equals(TimeTypeEnum.DATE.getCode(), params.getTimeType())) {
            // Date mode submits one summary covering every org and the whole range from start to
            // end.
            AlgoXIncrementSummaryExecutor executor = new AlgoXIncrementSummaryExecutor(model.getDynamic(), params);
            executor.asyncCommit(dLock);
        } else {
            // Period mode runs one summary per period in ascending id order; e.g. periods {7, 3}
            // give a run for 3 and then one for 7. Before each executor is built, the full period
            // set in params is replaced by that single period, and every run gets the same lock.
            Set<Long> collect = periodIdSet.stream().sorted(Comparator.naturalOrder()).collect(Collectors.toCollection(LinkedHashSet::new));
            for (Long period : collect) {
                params.setPeriodIdSet(Collections.singleton(period));
                AlgoXIncrementSummaryExecutor executor = new AlgoXIncrementSummaryExecutor(model.getDynamic(), params);
                executor.asyncCommit(dLock);
            }
        }
    }

    private DataSyncModel getDataSyncModel() {
        if (syncModel == null) {
            syncModel = BusinessDynamicFactory.createDataSyncModel(getModelId());
        }
        return syncModel;
    }

    /**
     * After the first lookup by bill form id, the id is cached as a string. Any failure in parsing
     * or lookup is rethrown as a KDBizException carrying the original message.
     */
    private Long getModelId() {
        try {
            if (StringUtils.isNotBlank(cacheModelid)) {
                return Long.valueOf(cacheModelid);
            } else {
                String billFormId = getBillFormId();
                Long modelId = ModelBusinessServiceHelper.queryModelIdByFormId(billFormId);
                cacheModelid = String.valueOf(modelId);
                return modelId;
            }
        } catch (Exception ex) {
            throw new KDBizException(String.format("throw exception: %s ,modelId not find.", ex.getMessage()));
        }
    }


}
