/*
 * Handles the list toolbar's vector actions for AI semantic index records (psa_agentindex),
 * syncing selected records into a vector repository and removing them from it. beforeDoOperation
 * dispatches on the synvector and delete_vector operation keys. For delete_vector with no
 * selection, a confirm box is shown, and its callback calls deleteSchemaVector with null to drop
 * the whole schema. Both paths load records with the same field list, call
 * AgentIndexVectorProcessor.synData with a parameter map, then write back synstatus, syndatetime
 * and modifytime through SaveServiceHelper.update. The psa app parameters indexvector and
 * indexvectornumber, read at the root org, decide whether a repository already exists.
 */
package kd.fi.psa.formplugin.fas;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.param.ParamOperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.JSONUtils;
import kd.fi.psa.business.base.vector.VectorSchemaHelper;
import kd.fi.psa.business.base.vector.dto.CreateSchemaResult;
import kd.fi.psa.business.base.vector.processor.AgentIndexVectorProcessor;
import kd.fi.psa.formplugin.helper.PluginExceptionHelper;

/**
 * AI 语义指标信息 list 页面
 *
 */
public class AgentIndexListPlugin extends AbstractListPlugin {

    private static final Log log = LogFactory.getLog(AgentIndexListPlugin.class);

    /**
     * Ties the delete-all confirm box to confirmCallBack, so both places must use this same
     * constant.
     */
    private static final String DELETE_VECTOR_CALLBACK_ID = "delete_vector_callback_id";


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        IFormView view = this.getView();
        String operateKey = ((FormOperate) args.getSource()).getOperateKey();
        // 列表选中行
        BillList billlistap = this.getControl("billlistap");
        // These rows from billlistap are used only for delete_vector; synvector takes its keys
        // from the event's own selection.
        ListSelectedRowCollection listSelectedData = billlistap.getSelectedRows();
        try {
            if ("synvector".equals(operateKey)) {
                Object[] pkValues = args.getListSelectedData().getPrimaryKeyValues();
                // 同步指标信息到向量
                boolean synSuccess = this.synSchemaVector(pkValues);
                // Cancelling here stops the operation and skips the success notification below;
                // synSchemaVector has already shown its own tip.
                if (!synSuccess) {
                    args.setCancel(true);
                    return;
                }
                view.showSuccessNotification(ResManager.loadKDString("指标信息开始同步。", "AgentIndexListPlugin_0", "fi-psa-formplugin"));
            } else if ("delete_vector".equals(operateKey)) {
                // 获取当前页面选中行的数据的primaryKeyValue 列表
                List<Object> pkValueList = (List<Object>) listSelectedData.stream()
                        .map(data -> data.getPrimaryKeyValue())
                        .collect(Collectors.toList());
                // 如果未勾选行数据，则确认是否删除所有语义指标向量
                if (pkValueList == null || pkValueList.size() == 0) {
                    // 提醒框提示是否确定删除所有的AI语义指标向量
                    ConfirmCallBackListener callBackListener = new ConfirmCallBackListener(DELETE_VECTOR_CALLBACK_ID, this);
                    // Nothing is deleted at this point; the answer arrives later in
                    // confirmCallBack, which calls deleteSchemaVector(null).
                    String confirmTip = ResManager.loadKDString("是否确认从向量库中删除所有AI语义指标？", "AgentIndexListPlugin_10000000", "fi-psa-formplugin");
                    this.getView().showConfirm(confirmTip, MessageBoxOptions.OKCancel, ConfirmTypes.Default, callBackListener);

                } else {
                    // With a selection, only those records' vectors are removed and the schema
                    // itself is kept.
                    boolean deleteResult = this.deleteSchemaVector(pkValueList.toArray());
                    if (deleteResult) {
                        view.showSuccessNotification(ResManager.loadKDString("指标信息开始删除。", "AgentIndexListPlugin_10000000", "fi-psa-formplugin"));
                    } else {
                        args.setCancel(true);
                    }
                }
            }
        } catch (Exception e) {
            PluginExceptionHelper.throwKDBizException(e);
        }
    }

    /**
     * 删除选中的指标向量，为 null 时删除所有指标向量
     */
    private boolean deleteSchemaVector(Object[] pkValues) {

        boolean result = false;
        try {
            String field = "id,name,enable,synstatus,syndatetime,modifytime,entryentity.deriveindexname";
            // A null pkValues loads every psa_agentindex record through the always-true filter
            // 1=1; otherwise only the given ids are loaded.
            QFilter qFilter = Objects.isNull(pkValues) ? QFilter.of("1=1", new Object[0]) : new QFilter("id", "in", pkValues);
            DynamicObject[] agentIndexes = BusinessDataServiceHelper.load("psa_agentindex", field, qFilter.toArray());
            // 过滤出已同步向量的数据。
            List<DynamicObject> canDeleteVectorList = Arrays.stream(agentIndexes)
                    .filter(Objects::nonNull)
                    .filter(dynamicObject -> "C".equals(dynamicObject.getString("synstatus")))
                    .collect(Collectors.toList());
            if (CollectionUtils.isEmpty(canDeleteVectorList)) {
                this.getView().showTipNotification(ResManager.loadKDString("不存在已经同步向量的指标数据。", "AgentIndexListPlugin_10000000", "fi-psa-formplugin"));
                return false;
            }

            // An empty array takes the drop-schema branch like null does, but the parameter reset
            // further down runs only for null.
            if (Objects.isNull(pkValues) || pkValues.length == 0) {
                // 删除所有的向量
                Map<String, String> agentParam = AgentIndexVectorProcessor.getAgentParam();
                // The whole schema is dropped by its number from the agent parameters. If that
                // number is empty, no vector call is made, but statuses are still reset below.
                String schemanumber = agentParam.get("indexvectornumber");
                if (!StringUtils.isEmpty(schemanumber)) {
                    VectorSchemaHelper.delSchema(schemanumber);
                }
            } else {
                // 从向量中删除选中的数据
                AgentIndexVectorProcessor vectorProcessor = this.getVectorProcessor();
                // Reuses the same synData call that syncing uses, here with existRepo and
                // deleteVector both set to true.
                Map<String, Object> paramMap = new HashMap<>(8);
                paramMap.put("existRepo", true);
                paramMap.put("deleteVector", true);
                result = vectorProcessor.synData(canDeleteVectorList.toArray(new DynamicObject[0]), paramMap);
                if (!result) {
                    this.getView().showTipNotification(ResManager.loadKDString("指标信息删除向量失败。", "AgentIndexListPlugin_10000000", "fi-psa-formplugin"));
                    return false;
                }
            }

            // 更新指标同步状态和时间
            Date date = new Date();
            // Every deletable record gets synstatus "A" with syndatetime cleared and modifytime
            // set to now. This happens whatever synData returned.
            String synstatus = "A";
            for (DynamicObject indexDy : canDeleteVectorList) {
                indexDy.set("synstatus", synstatus);
                indexDy.set("syndatetime", null);
                indexDy.set("modifytime", date);
            }
            SaveServiceHelper.update(canDeleteVectorList.toArray(new DynamicObject[0]));

            // Only the null (delete-all) path clears indexvectornumber and indexvector in the psa
            // app parameters at the root org. A later synSchemaVector then finds them empty and
            // creates a new schema. Whether that save succeeds decides the result here; for a
            // selection the result is true once statuses are saved.
            if (Objects.isNull(pkValues)) {
                // 更新参数
                AppParam appParams = new AppParam(AppMetadataCache.getAppInfo("psa").getId(), "15",
                        Long.valueOf(OrgUnitServiceHelper.getRootOrgId()), Long.valueOf(0L));
                Map<String, Object> cacheParam = SystemParamServiceHelper.loadAppParameterFromCache(appParams);
                log.info("AgentIndexListPlugin.deleteSchemaVector-cacheParam:{}", JSONUtils.toString(cacheParam));
                cacheParam.put("indexvectornumber", "");
                cacheParam.put("indexvector", "");
                ParamOperationResult operationResult = SystemParamServiceHelper.saveAppParameter(appParams, cacheParam);
                if (operationResult.isSuccess()) {
                    result = true;
                }
            } else {
                result = true;
            }

        } catch (Exception e) {
            // Failures are logged and shown as a tip. The result keeps whatever value it had when
            // the exception was thrown.
            log.error("delete syn index data error", e);
            this.getView().showTipNotification(ResManager.loadKDString("指标信息删除向量失败。", "AgentIndexListPlugin_10000000", "fi-psa-formplugin"));
        }
        return result;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        // 判断是否是删除所有向量的提示
        if (StringUtils.equals(event.getCallBackId(), DELETE_VECTOR_CALLBACK_ID)) {
            // The OKCancel dialog answers OK; only OK (or Yes) runs the delete-all.
            if (MessageBoxResult.Yes.equals(event.getResult()) || MessageBoxResult.OK.equals(event.getResult())) {
                // 如果确认删除则删除所有的向量
                this.deleteSchemaVector(null);
            }
        }
    }

    /**
     * 同步选中的指标向量
     */
    private boolean synSchemaVector(Object[] pkValues) {
        // Returns true only when synData succeeds and the status update that follows does not
        // throw.
        boolean result = false;
        try {
            // 查询选中的指标数据
            String field = "id,name,enable,synstatus,syndatetime,modifytime,entryentity.deriveindexname";
            QFilter qFilter = new QFilter("id", "in", pkValues);
            DynamicObject[] agentIndexes = BusinessDataServiceHelper.load("psa_agentindex", field, qFilter.toArray());

            // 判断是否已经存在创建好的向量
            Long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
            // Both parameters are read from the cache at the root org. If either is empty, a
            // schema is created first and synData then receives existRepo=false.
            AppParam appParams = new AppParam(AppMetadataCache.getAppInfo("psa").getId(), rootOrgId);
            String indexvector = (String) SystemParamServiceHelper.loadAppParameterFromCache(appParams, "indexvector");
            String indexvectornumber = (String) SystemParamServiceHelper.loadAppParameterFromCache(appParams, "indexvectornumber");
            boolean existRepo = true;
            if (StringUtils.isEmpty(indexvector) || StringUtils.isEmpty(indexvectornumber)) {
                // 创建向量知识库名称。
                String schemaNumber = this.createVectorSchema(null);
                // createVectorSchema has already shown a failure tip, so false is returned without
                // touching any record.
                if (StringUtils.isEmpty(schemaNumber)) {
                    return false;
                }
                existRepo = false;
            }

            // 判断如果状态是不可用，则不允许同步
            for (DynamicObject dynamicObject : agentIndexes) {
                String enable = dynamicObject.getString("enable");
                if ("0".equals(enable)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择使用状态为“可用”的指标。", "AgentIndexListPlugin_2", "fi-psa-formplugin"));
                    return result;
                }
            }
            // 同步数据到向量
            AgentIndexVectorProcessor vectorProcessor = this.getVectorProcessor();
            Map<String, Object> paramMap = new HashMap<>(8);
            paramMap.put("existRepo", existRepo);
            result = vectorProcessor.synData(agentIndexes, paramMap);

            // 更新指标同步状态和时间
            Date date = new Date();
            // All loaded records get the same status: "B" when synData returns true, "D"
            // otherwise. In both cases syndatetime and modifytime are set to now.
            String synstatus = "D";
            if (result) {
                synstatus = "B";
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("指标信息同步向量失败。", "AgentIndexListPlugin_3", "fi-psa-formplugin"));
            }

            for (DynamicObject indexDy : agentIndexes) {
                indexDy.set("synstatus", synstatus);
                indexDy.set("syndatetime", date);
                indexDy.set("modifytime", date);
            }
            SaveServiceHelper.update(agentIndexes);
        } catch (Exception e) {
            log.error("syn index data error", e);
            this.getView().showTipNotification(ResManager.loadKDString("指标信息同步向量失败。", "AgentIndexListPlugin_3", "fi-psa-formplugin"));
        }
        return result;
    }

    /**
     * 创建向量知识库
     */
    private String createVectorSchema(DynamicObject agentParamDy) {
        // Called with null from synSchemaVector. An empty schema number from the processor is
        // reported to the user and returned as "", which the caller's isEmpty check treats as
        // failure.
        AgentIndexVectorProcessor vectorProcessor = this.getVectorProcessor();
        CreateSchemaResult createSchemaResult = vectorProcessor.createSchema(agentParamDy);
        String schemaNumber = createSchemaResult.getSchemaNumber();
        if (StringUtils.isEmpty(schemaNumber)) {
            this.getView().showTipNotification(ResManager.loadKDString("指标向量库创建失败。", "AgentIndexListPlugin_1", "fi-psa-formplugin"));
            return "";
        }
        return schemaNumber;
    }

    /**
     * 可由子类重写此方法
     */
    protected AgentIndexVectorProcessor getVectorProcessor() {
        // Builds a new processor on every call, so the sync and delete paths never share processor
        // state.
        return new AgentIndexVectorProcessor();
    }
}
