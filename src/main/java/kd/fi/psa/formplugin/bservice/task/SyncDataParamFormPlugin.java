/*
 * Drives the edit form for a sync-data configuration. Its "operation" field picks between an
 * analysis model ("model") and an index model ("indexmodel"), and both need an analysis system to
 * be chosen first. F7 lookups for the model fields and for organizations are limited by that
 * system, by enabled state, and for analysis models by data-extraction permission in the current
 * app. Changing a field clears the fields that depend on it. Choosing a model runs a usability
 * check and fills the time type and period source from the model's period dimension. Saving
 * repeats the check and is cancelled if it fails.
 */
package kd.fi.psa.formplugin.bservice.task;

import java.util.EventObject;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.psa.business.base.dataquery.ModelTableHelper;
import kd.fi.psa.business.base.designer.model.IndexModelBusinessDynamic;
import kd.fi.psa.common.base.enums.TimeTypeEnum;
import kd.fi.psa.common.base.helper.OrgHelper;
import kd.fi.psa.common.base.model.anamodel.AnalysisModelDimension;
import kd.fi.psa.common.base.model.anasystem.Dimension;
import kd.fi.psa.common.diagnosis.data.indexmodel.IndexModelDimension;
import kd.fi.psa.common.enums.DimensionTypeEnum;
import kd.fi.psa.util.ValidatorTipsUtil;

/**
 * 设置同步数据插件
 */
public class SyncDataParamFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {


    /**
     * 操作类型：1-分析模型，2-指标模型
     */
    private static final String KEY_OPERATION = "operation";
    /**
     * 分析体系
     */
    private static final String KEY_SYSTEM = "system";

    /**
     * 模型
     */
    private static final String KEY_MODEL = "model";

    /**
     * 组织
     */
    private static final String KEY_ORG = "org";

    /**
     * 期间类型
     */
    private static final String KEY_TIME_TYPE = "timetype";

    /**
     * Holds the source entity number of the model's period dimension; it is filled only for
     * period-like dimension types.
     */
    private static final String KEY_PERIOD_BASEDATA = "periodbasedata";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        this.addClickListeners(new String[]{"tbmain"});
        // All three lookup fields send their F7 events to beforeF7Select below, which tells them
        // apart by property name.
        BasedataEdit model = this.getControl(KEY_MODEL);
        model.addBeforeF7SelectListener(this);
        BasedataEdit org = this.getControl(KEY_ORG);
        org.addBeforeF7SelectListener(this);
        BasedataEdit indexmodel = this.getControl("indexmodel");
        indexmodel.addBeforeF7SelectListener(this);
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        // The app id is needed for the org permission lookup, which is scoped to the app that
        // opened the form.
        String appId = view.getFormShowParameter().getAppId();
        String key = evt.getProperty().getName();
        if (StringUtils.equals("indexmodel", key)) {
            // A system id of null or 0 means no analysis system is chosen, so the lookup is
            // cancelled with a tip. The model and org branches apply the same rule.
            Long systemId = (Long) model.getValue(KEY_SYSTEM + "_id");
            if (systemId == null || systemId == 0L) {
                this.getView().showTipNotification(ResManager.loadKDString("请先录入“分析体系”。", "PASyncDataParamEditPlugin_0", "fi-pa-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            // 指定F7列表表单
            param.setFormId("bos_listf7");
            ListFilterParameter listFilterParameter = param.getListFilterParameter();
            listFilterParameter.getQFilters().add(new QFilter("system", QCP.equals, systemId));
            listFilterParameter.getQFilters().add(new QFilter("enable", QCP.equals, "1"));
            listFilterParameter.setOrderBy("createtime desc");
        } else if (StringUtils.equals("model", key)) {

            // 分析体系没选不能录入分析模型
            Long systemId = (Long) model.getValue(KEY_SYSTEM + "_id");
            if (systemId == null || systemId == 0L) {
                this.getView().showTipNotification(ResManager.loadKDString("请先录入“分析体系”。", "PASyncDataParamEditPlugin_0", "fi-pa-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();

            ListFilterParameter listFilterParameter = listShowParameter.getListFilterParameter();
            listFilterParameter.getQFilters().add(new QFilter("analysis_system", QCP.equals, systemId));
            listFilterParameter.getQFilters().add(new QFilter("enable", QCP.equals, "1"));

            // Besides the system and enabled conditions, analysis models must also pass the
            // helper's table-created filter. Each is added to the list's filters, since setFilter
            // would replace the one before.
            listFilterParameter.getQFilters().add(ModelTableHelper.tableCreatedQFilter());

            listFilterParameter.setOrderBy("createtime desc");

        } else if (StringUtils.equals(KEY_ORG, key)) {
            // 分析体系没选不能录入组织
            Long systemId = (Long) model.getValue(KEY_SYSTEM + "_id");
            if (systemId == null || systemId == 0L) {
                view.showTipNotification(ResManager.loadKDString("请先录入“分析体系”。", "PASyncDataParamEditPlugin_0", "fi-pa-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }

            // An org lookup also needs the model that matches the operation; operation "1" checks
            // model_id and "2" checks indexmodel_id.
            String operation = (String) this.getModel().getValue(KEY_OPERATION);
            if (operation.equals("1")) {
                Long modelId = (Long) model.getValue("model_id");
                if (modelId == null || modelId == 0L) {
                    view.showTipNotification(ResManager.loadKDString("请先录入“分析模型”。", "PASyncDataParamEditPlugin_5", "fi-pa-formplugin", new Object[0]));
                    evt.setCancel(true);
                    return;
                }
            } else if (operation.equals("2")) {
                Long modelId = (Long) model.getValue("indexmodel_id");
                if (modelId == null || modelId == 0L) {
                    view.showTipNotification(ResManager.loadKDString("请先录入“指标模型”。", "PASyncDataParamEditPlugin_5", "fi-pa-formplugin", new Object[0]));
                    evt.setCancel(true);
                    return;
                }
            }


            ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter listFilterParameter = listShowParameter.getListFilterParameter();

            //分析模型：按当前应用的数据提取权限过滤组织
            OrgHelper.PermOrgResult permOrgResult = null;
            // Only analysis-model configurations limit the org list to orgs permitted for
            // "psa_dataextracting". Without full permission the list becomes id in the permitted
            // set, and index-model org lookups are not limited here.
            switch (operation) {
                case "1":
                    permOrgResult = OrgHelper.getPermOrgSet("psa_dataextracting", appId);
                    if (!permOrgResult.hasAllOrgPerm()) {
                        QFilter fetchDataOrgIdFilter = new QFilter("id", QCP.in, permOrgResult.getPermOrgs());
                        listFilterParameter.setFilter(fetchDataOrgIdFilter);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        String appId = view.getFormShowParameter().getAppId();
        String key = e.getProperty().getName();
        if (StringUtils.equals(KEY_OPERATION, key)) {
            // A new operation makes the system, both models and the orgs invalid, so all four are
            // cleared.
            model.setValue(KEY_MODEL, null);
            model.setValue(KEY_SYSTEM, null);
            model.setValue(KEY_ORG, null);
            model.setValue("indexmodel", null);

            String operation = (String) model.getValue(KEY_OPERATION);
            DynamicObjectCollection orgDyCol = (DynamicObjectCollection) model.getValue(KEY_ORG);
            if (orgDyCol == null || orgDyCol.isEmpty()) {
                return;
            }
            // Each org row is a multi-select base-data entry, and "fbasedataid_id" is the id of
            // the org it points to.
            Set<Long> orgIdSet = orgDyCol.stream().map(dy -> dy.getLong("fbasedataid_id")).collect(Collectors.toSet());
            //分析模型：按当前应用的数据提取权限校验已选组织
            OrgHelper.PermOrgResult permOrgResult = null;
            switch (operation) {
                case "1":
                    permOrgResult = OrgHelper.getPermOrgSet("psa_dataextracting", appId);
                    // Selected orgs are kept only when all of them are permitted. With permitted
                    // {10, 20} and selected {10, 30}, containsAll is false, so the whole org
                    // selection is cleared. Any operation other than "1" always clears it.
                    if (!permOrgResult.hasAllOrgPerm() && !permOrgResult.getPermOrgs().containsAll(orgIdSet)) {
                        model.setValue(KEY_ORG, null);
                    }
                    break;
                default:
                    model.setValue(KEY_ORG, null);
                    break;
            }
        } else if (StringUtils.equals(KEY_SYSTEM, key)) {
            // Both model lookups are filtered by system, so a new system clears both models.
            model.setValue(KEY_MODEL, null);
            model.setValue("indexmodel", null);
        } else if (StringUtils.equals(KEY_MODEL, key) || StringUtils.equals("indexmodel", key)) {
            // mid takes the id of whichever model the operation uses. When that model has just
            // been cleared, its id is null or 0, so the handler stops here.
            Long mid = null;
            if (model.getValue(KEY_OPERATION).equals("1")) {
                Long modelId = (Long) this.getModel().getValue("model_id");
                if (modelId == null || modelId == 0L) {
                    return;
                }
                mid = modelId;
            } else if (model.getValue(KEY_OPERATION).equals("2")) {
                Long modelId = (Long) this.getModel().getValue("indexmodel_id");
                if (modelId == null || modelId == 0L) {
                    return;
                }
                mid = modelId;
            }

            // An unusable model is cleared and its message shown before any period data is read
            // from it.
            String modelNewVersionMsg = getModelNewVersion();
            if (StringUtils.isNotEmpty(modelNewVersionMsg)) {
                model.setValue(model.getValue(KEY_OPERATION).equals("2") ? "indexmodel" : KEY_MODEL, null);
                view.showTipNotification(modelNewVersionMsg);
                return;
            }
            String periodDimensionTypeCode = "";
            String getSrcEntityNum = "";
            if (model.getValue(KEY_OPERATION).equals("1")) {
                AnalysisModelDimension analysisModelDimension = new AnalysisModelDimension(mid);
                Dimension periodDim = analysisModelDimension.getPeriodDim();
                getSrcEntityNum = periodDim.getSrcEntityNum();
                periodDimensionTypeCode = periodDim.getDimensionType().getCode();
            } else if (model.getValue(KEY_OPERATION).equals("2")) {

                IndexModelDimension indexModelDimension = new IndexModelDimension(mid);
                getSrcEntityNum = indexModelDimension.getPeriodDim().getSrcEntityNum();
                periodDimensionTypeCode = indexModelDimension.getPeriodDim().getDimensionType().getCode();
            }
            DimensionTypeEnum periodDimensionTypeEnum = DimensionTypeEnum.getEnum(periodDimensionTypeCode);
            // Base-data, assistant-data and period dimensions set time type to PERIOD and store
            // the dimension's source entity number. A DATE dimension sets time type to DATE only.
            // Any other type clears the model.
            switch (periodDimensionTypeEnum) {
                case DATABASE:
                case ASSISTANTDATA:
                case PERIOD:
                    model.setValue(KEY_TIME_TYPE, TimeTypeEnum.PERIOD.getCode());
                    model.setValue(KEY_PERIOD_BASEDATA, getSrcEntityNum);
                    break;
                case DATE:
                    model.setValue(KEY_TIME_TYPE, TimeTypeEnum.DATE.getCode());

                    break;
                default:
                    model.setValue(model.getValue(KEY_OPERATION).equals("2") ? "indexmodel" : KEY_MODEL, null);
                    break;
            }
        }
    }

    /**
     * Returns a message when the model chosen for the current operation cannot be used, and null
     * when it can or when the operation is neither "1" nor "2". For an index model with no data
     * table, it also clears the indexmodel field as a side effect.
     */
    private String getModelNewVersion() {
        Long analysisModelId = (Long) this.getModel().getValue("model_id");
        Long indexmodelId = (Long) this.getModel().getValue("indexmodel_id");
        String operation = (String) this.getModel().getValue(KEY_OPERATION);
        if (operation.equals("1")) {
            return ValidatorTipsUtil.isModelNewVersion(analysisModelId);
        } else if (operation.equals("2")) {
            DynamicObject analysisModel = BusinessDataServiceHelper.loadSingleFromCache(indexmodelId, "psa_indexmodel");
            if (analysisModel == null) {
                return ResManager.loadKDString("指标模型已不存在，请重新选择。", "ValidatorTipsUtil_0", "fi-psa-formplugin", new Object[0]);
            }
            IndexModelBusinessDynamic modelBusinessDynamic = IndexModelBusinessDynamic.create(analysisModel);
            if (!modelBusinessDynamic.exsitTable()) {
                getModel().setValue("indexmodel", null);
                return ResManager.loadKDString("该模型还没有数据表，请先建表。", "ValidatorTipsUtil_2", "fi-psa-formplugin", new Object[0]);
            }
        }

        return null;
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        String key = formOperate.getOperateKey();
        // Only the save operation is checked. The model may have become unusable since it was
        // picked, so the check runs again and a message cancels the save after clearing the model
        // field.
        if (StringUtils.equals("save", key)) {

            Long modelId = (Long) model.getValue("model_id");
            String modelNewVersionMsg = getModelNewVersion();
            if (StringUtils.isNotEmpty(modelNewVersionMsg)) {
                model.setValue(model.getValue(KEY_OPERATION).equals("2") ? "indexmodel" : KEY_MODEL, null);
                view.showTipNotification(modelNewVersionMsg);
                args.setCancel(true);
            }
        }
    }

}
