/*
 * Runs as a scheduled job that turns stored sync-data configurations into data extraction runs. It
 * reads a JSON string from the schedule parameters, checks it, and loads the enabled configuration
 * records, optionally limited to an "ids" array. Records whose model can no longer be used are
 * disabled and saved, then dropped from the run. Each remaining analysis-model record (operation
 * "1") goes straight to its own SyncDataExecutor. Index-model records (operation "2") are gathered
 * first and then run one by one through an IndexModelSyncDataExecutor built from the record's DTO.
 */
package kd.fi.psa.formplugin.bservice.task;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.psa.business.base.bservice.index.exec.IndexModelSyncDataExecutor;
import kd.fi.psa.business.base.datasync.SyncDataExecutor;
import kd.fi.psa.business.base.designer.model.IndexModelBusinessDynamic;
import kd.fi.psa.common.base.bservice.index.IndexModelSyncDataExecParams;
import kd.fi.psa.common.base.dto.DataExtractingDTO;
import kd.fi.psa.common.base.fas.enums.IndexModelPeriodType;
import kd.fi.psa.common.base.management.enums.TaskExecTypeEnum;
import kd.fi.psa.util.ValidatorTipsUtil;

public class PSAFetchDataScheduleTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(PSAFetchDataScheduleTask.class);

    /**
     * Schedule-parameter key whose value is the JSON configuration string; both validate and
     * execute parse it.
     */
    private static final String PARAM_KEY = "syncdataparam";

    /**
     * 调度任务入口：按调度参数执行数据提取
     * Map<String, Object> scheduleParamMap 为调度参数
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> scheduleParamMap) throws KDException {
        logger.info("FetchData ScheduleTask execute start. param is {}", SerializationUtils.toJsonString(scheduleParamMap));
        // validate returns false for a null or empty map, a blank string, or a "number" other than
        // "psa_syncdataparam"; the task then only logs and ends without touching any record.
        if (!validate(scheduleParamMap)) {
            logger.info("FetchData ScheduleTask validate error!");
            return;
        }
        Map<String, Object> paramMap = JSON.parseObject((String) scheduleParamMap.get(PARAM_KEY), new TypeReference<Map<String, Object>>() {
        });
        //查询数据提取记录
        Map<Object, DynamicObject> syncDataParamMap = querySyncDataParam(paramMap.get("ids"));
        // Keys of records to disable; the size of the loaded map is an upper bound, since each
        // record is added at most once.
        List<Object> paramIds = new ArrayList<Object>(syncDataParamMap.size());
        //模型已失效或指标模型不存在、未建表的配置需停用并移除
        for (Map.Entry<Object, DynamicObject> entry : syncDataParamMap.entrySet()) {
            // Operation "1" marks an analysis-model record and "2" an index-model record; records
            // with any other value are never disabled here and never run later.
            String operation = entry.getValue().getString("operation");
            if ("1".equals(operation)) {
                Long analysisModelId = entry.getValue().getLong("model_id");
                // A non-empty message from isModelNewVersion means the analysis model is not
                // usable as it stands, so the record is queued for disabling.
                if (StringUtils.isNotEmpty(ValidatorTipsUtil.isModelNewVersion(analysisModelId))) {
                    paramIds.add(entry.getKey());
                }
            }
            if ("2".equals(operation)) {
                long indexModelId = entry.getValue().getLong("indexmodel.id");
                // A null result means the index model record is gone, so the configuration is
                // disabled; otherwise it is disabled only when the model has no data table.
                DynamicObject analysisModel = BusinessDataServiceHelper.loadSingleFromCache(indexModelId, "psa_indexmodel");
                if (analysisModel == null) {
                    paramIds.add(entry.getKey());
                } else {
                    IndexModelBusinessDynamic modelBusinessDynamic = IndexModelBusinessDynamic.create(analysisModel);
                    if (!modelBusinessDynamic.exsitTable()) {
                        paramIds.add(entry.getKey());
                    }
                }
            }
        }
        if (!paramIds.isEmpty()) {
            // Loads the records again by id so they can be changed and written back as one batch.
            DynamicObject[] banSyncDataParamDys = BusinessDataServiceHelper.load(paramIds.toArray(),
                    MetadataServiceHelper.getDataEntityType("psa_syncdataparam"));
            for (DynamicObject dy : banSyncDataParamDys) {
                // Removing the entry keeps executeFetchDataTask from running it; the "id" value is
                // the same key the loaded map uses.
                syncDataParamMap.remove(dy.get("id"));
                // Setting enable to "0" takes the record out of later runs, because
                // querySyncDataParam only loads records with enable "1".
                dy.set("enable", "0");
            }
            BusinessDataWriter.save(EntityMetadataCache.getDataEntityType("psa_syncdataparam"), banSyncDataParamDys);
            logger.info("[FI-PA] FetchData ScheduleTask saveEnable success!");
        }

        executeFetchDataTask(syncDataParamMap);
    }

    /**
     * 执行数据提取任务
     */
    private Map<Object, ErrorCode> executeFetchDataTask(Map<Object, DynamicObject> syncDataParamMap) {
        // Collects one error code per configuration key from both executor kinds.
        Map<Object, ErrorCode> result = new HashMap<>(10);
        Map<Object, DataExtractingDTO> indexSyncDataParamMap = new HashMap<>(16);

        for (Map.Entry<Object, DynamicObject> entry : syncDataParamMap.entrySet()) {

            DynamicObject syncParamDynamicObject = entry.getValue();
            DataExtractingDTO dataExtractingDTO = DataExtractingDTO.parseSyncDataParam(syncParamDynamicObject);

            //分析模型数据处理
            if ("1".equals(dataExtractingDTO.getOperation())) {

                // Scheduled analysis-model runs are always forced, whatever the stored record
                // holds.
                dataExtractingDTO.setForce(true);
                long pkValue = syncParamDynamicObject.getLong("model.id");
                SyncDataExecutor executor = getExecutor(pkValue, dataExtractingDTO);
                ErrorCode sync = executor.sync(false);
                result.put(entry.getKey(), sync);
            }
            //指标数据处理
            if ("2".equals(dataExtractingDTO.getOperation())) {
                // Index-model records are held back, so every analysis-model run finishes before
                // any index-model run starts.
                indexSyncDataParamMap.put(entry.getKey(), dataExtractingDTO);
            }
        }

        for (Map.Entry<Object, DataExtractingDTO> entry : indexSyncDataParamMap.entrySet()) {

            IndexModelSyncDataExecutor executor = getIndexModelExecutor(entry.getValue());

            ErrorCode errorCode = executor.syncExecute();
            result.put(entry.getKey(), errorCode);

        }

        return result;
    }


    /**
     * Protected factory so a subclass can supply a different executor.
     */
    protected SyncDataExecutor getExecutor(long pkValue, DataExtractingDTO dataExtractingDTO) {
        return new SyncDataExecutor(pkValue, dataExtractingDTO);
    }

    protected IndexModelSyncDataExecutor getIndexModelExecutor(DataExtractingDTO dataExtractingDTO) {

        IndexModelSyncDataExecParams params = new IndexModelSyncDataExecParams();
        // The task id becomes the request id as a string, and the run is tagged AUTO to mark it as
        // scheduled.
        params.setRequestId(dataExtractingDTO.getTaskId() + "");
        params.setTaskExecType(TaskExecTypeEnum.AUTO.getCode());
        params.setPkvalue(dataExtractingDTO.getIndexModelPkId());
        params.setOrgList(new ArrayList<>(dataExtractingDTO.getOrgIdSet()));

        // Loads the index model again to read the period type of its period field; the stored
        // record does not carry it.
        IndexModelBusinessDynamic dynamic = IndexModelBusinessDynamic.create(params.getPkvalue());
        IndexModelPeriodType periodType = dynamic.getPeriodField().getPeriodType();
        params.setPeriodType(periodType);
        params.setPeriodList(new ArrayList<>(dataExtractingDTO.getPeriodIdSet()));

        params.setStartDate(dataExtractingDTO.getStartDate());
        params.setEndDate(dataExtractingDTO.getEndDate());

        params.setOrgText(dataExtractingDTO.getOrgText());
        params.setPeriodText(dataExtractingDTO.getPeriodText());


        return IndexModelSyncDataExecutor.create(params);
    }

    /**
     * 查询数据规则配置
     *
     * @param ids 数据配置id集合
     */
    private Map<Object, DynamicObject> querySyncDataParam(Object ids) {
        // Only enabled configurations are loaded. For {"ids":[1,2]} the filter becomes enable =
        // "1" and id in (1, 2). With no ids, every enabled record is loaded.
        QFilter basicFilter = new QFilter("enable", "=", "1");
        if (ids != null) {
            // fastjson parses a JSON array inside a Map<String, Object> into a JSONArray, which is
            // why this cast holds for an "ids" array.
            basicFilter.and(new QFilter("id", "in", ((JSONArray) ids).toArray(new Object[0])));
        }
        return BusinessDataServiceHelper.loadFromCache("psa_syncdataparam", new QFilter[]{basicFilter});
    }

    private boolean validate(Map<String, Object> scheduleParamMap) {
        if (scheduleParamMap == null || scheduleParamMap.isEmpty()) {
            return false;
        }
        String syncDataParam = (String) scheduleParamMap.get(PARAM_KEY);
        if (StringUtils.isEmpty(syncDataParam)) {
            return false;
        }
        Map<String, Object> resultMap = JSON.parseObject(syncDataParam, new TypeReference<Map<String, Object>>() {
        });
        // The "number" entry must name the psa_syncdataparam entity; any other value, or an empty
        // one, rejects the parameters.
        String number = (String) resultMap.get("number");

        if (!StringUtils.isEmpty(number) && "psa_syncdataparam".equals(number)) {
            return true;
        } else {
            return false;
        }
    }
}
