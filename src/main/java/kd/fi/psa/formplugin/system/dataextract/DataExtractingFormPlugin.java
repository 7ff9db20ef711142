/*
 * Drives a data-extraction form. The user picks an analysis system, an analysis model within it,
 * organizations and a time filter, and the fetchdata operation then registers a manual sync task
 * through SyncDataExecutor. When registration succeeds, the task's request id is stored in the
 * page cache and a progress bar starts. Each onProgress tick reads a status string from the
 * distributed cache under "IBA|" plus that id and moves the view into the summarizing, finished or
 * error layout. Property changes keep the time type and the visible, mandatory period or date
 * controls in step with the chosen model's time dimension, and the view-data button opens the
 * query review form with the same filter.
 */
package kd.fi.psa.formplugin.system.dataextract;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.exception.ErrorCode;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.psa.business.base.dataquery.dto.FAFDataQueryReviewFormPluginDTO;
import kd.fi.psa.business.base.datasync.SyncDataExecutor;
import kd.fi.psa.business.base.designer.ModelBusinessServiceHelper;
import kd.fi.psa.common.base.cache.DistributeCache;
import kd.fi.psa.common.base.cache.IDataCacheModule;
import kd.fi.psa.common.base.dto.DataExtractingDTO;
import kd.fi.psa.common.base.enums.DimensionNecessityEnum;
import kd.fi.psa.common.base.enums.DimensionTypeEnum;
import kd.fi.psa.common.base.enums.TimeTypeEnum;
import kd.fi.psa.common.base.helper.FAFAnalysisModelHelper;
import kd.fi.psa.common.base.helper.FAFSyncDataSchemeHelper;
import kd.fi.psa.common.base.helper.OrgHelper;
import kd.fi.psa.common.base.management.enums.TaskExecTypeEnum;
import kd.fi.psa.common.base.model.anamodel.AnalysisModelDimension;
import kd.fi.psa.common.base.mservice.AppParamServiceHelper;
import kd.fi.psa.common.base.util.DateUtil;
import kd.fi.psa.common.base.util.DimensionDyUtil;
import kd.fi.psa.formplugin.helper.PluginExceptionHelper;
import kd.fi.psa.formplugin.system.dataquery.DataQueryReviewFormPlugin;

/**
 * 数据提取
 *
 */
public class DataExtractingFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, ProgresssListener {
    //引导页图片
    private static final String staticUrl = "/images/pc/other/zncw_cwgx_200_200.png";
    //转圈的图片
    private static final String gifUrl = "/icons/pc/other/zncw_sjtb_214_214.gif";

    /**
     * Panel keys: both panels are hidden by init and by the close button, and
     * changeVIewToInitialSart shows the filter panel while a task runs.
     */
    private static final String FILTER_FLEXPANEL = "filter_flexpanel";
    private static final String COMPLETEFLEXPANEL = "completeflexpanel";

    private static final String BUTTON_CLOSE = "close";
    private static final String BUTTON_VIEWDATA = "viewdata";
    /**
     * PARAMETERFLEX is the parameter area; it is shown by default and hidden while an extraction
     * runs.
     */
    private static final String PARAMETERFLEX = "parameterflex";
    /**
     * Property read from each row of the multi-select org collection to get that organization's
     * id.
     */
    private static final String FBASEDATAID_ID = "fbasedataid_id";

    /**
     * Time filter field keys; KEY_PERIOD_BASEDATA holds an entity name ("bd_period" or
     * "psa_analysisperiod") that decides which period control is used.
     */
    private static final String KEY_TIME_TYPE = "timetype";
    private static final String KEY_DATE_RANGE = "daterange";
    private static final String KEY_PERIOD_BASEDATA = "periodbasedata";
    private static final String KEY_ACCOUNT_PERIOD = "accountperiod";
    private static final String KEY_ANALYSIS_PERIOD = "analysisperiod";
    private static final String KEY_START_DATE = "range_startdate";
    private static final String KEY_END_DATE = "range_enddate";

    // 分布式缓存工具
    private final DistributeCache cache = DistributeCache.getCache(IDataCacheModule.FAF);

    /**
     * Runs init only after data binding, so hiding panels and setting the time controls works on
     * the values already loaded into the model.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //界面初始化
        init();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Clicks on close and viewdata are handled in click.
        addClickListeners(BUTTON_CLOSE, "cancel", BUTTON_VIEWDATA);
        // The F7 listeners below all route to beforeF7Select, which tells the controls apart by
        // key.
        BasedataEdit anaSystem = (BasedataEdit) this.getControl("analysis_system");
        // 增加基础资料F7过滤
        anaSystem.addBeforeF7SelectListener(this);
        BasedataEdit analysisModel = (BasedataEdit) this.getControl("analysismodel");
        analysisModel.addBeforeF7SelectListener(this);

        BasedataEdit org = (BasedataEdit) this.getControl("org");
        org.addBeforeF7SelectListener(this);

        // Registering here is what makes each progress tick arrive in onProgress while the bar is
        // running.
        ProgressBar bar = this.getControl("progressbarap");
        bar.addProgressListener(this);

        // The period controls are null-checked, so the form still registers when a layout lacks
        // them; analysisperiod has no case in beforeF7Select and opens unfiltered.
        BasedataEdit accountPeriod = this.getControl(KEY_ACCOUNT_PERIOD);
        if (accountPeriod != null) {
            accountPeriod.addBeforeF7SelectListener(this);
        }
        BasedataEdit analysisPeriod = this.getControl(KEY_ANALYSIS_PERIOD);
        if (analysisPeriod != null) {
            analysisPeriod.addBeforeF7SelectListener(this);
        }

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        IDataModel model = this.getModel();
        // Any exception from either branch is shown as a tip through PluginExceptionHelper instead
        // of propagating. For example, openPADataReview dereferences fields that may be empty.
        try {
            switch (key) {
                case BUTTON_CLOSE:
                    // 切换引导页及爬取页到默认页面
                    getView().setVisible(Boolean.TRUE, PARAMETERFLEX);
                    getView().setVisible(Boolean.FALSE, FILTER_FLEXPANEL, COMPLETEFLEXPANEL);
                    model.setValue("statusinfo", "");
                    model.setValue("executioninfo", "");
                    model.setValue("successcout", "");
                    model.setValue("failcount", "");
                    break;
                case BUTTON_VIEWDATA:
                    // 点击后跳转到数据查询页面
                    openPADataReview();
                    break;
                default:
            }
        } catch (Exception e) {
            PluginExceptionHelper.showExceptionTip(e, getView());
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {

        IDataModel model = this.getModel();
        ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        ListFilterParameter listFilterParameter = listShowParameter.getListFilterParameter();
        String key = ((BasedataEdit) (beforeF7SelectEvent.getSource())).getKey();
        // Each case may cancel the event, which stops the selection list from opening at all.
        switch (key) {
            case "analysismodel":
                //加载当前体系下分析模型
                Long anaSystemId = (Long) model.getValue("analysis_system_id");
                // A zero id is treated the same as null, meaning no system has been chosen yet.
                if (anaSystemId == null || anaSystemId == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先录入“分析体系”。", "FAFDataExtractingFormPlugin_1", "fi-psa-formplugin", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                //分析模型的F7只显示当前分析体系下的模型
                QFilter qFilter = ModelBusinessServiceHelper.getAllModelQFilter(anaSystemId);
                ListShowParameter param = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                // Replaces the whole filter parameter with the system's model filter and sorts the
                // list by creation time, newest first.
                param.setListFilterParameter(new ListFilterParameter(Collections.singletonList(qFilter), "createtime desc"));
                break;
            case "org":
                // validate requires both system and model and shows its own tip, so no extra
                // message is needed here.
                if (!validate()) {
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                //获取用户有权限的组织
                OrgHelper.PermOrgResult permOrgResult = OrgHelper.getPermOrgSet("psa_dataextracting", this.getView().getFormShowParameter().getAppId());
                // The list is narrowed to permitted org ids only when the user lacks all-org
                // permission; with full permission no filter is added.
                if (!permOrgResult.hasAllOrgPerm()) {
                    QFilter orgIdFilter = new QFilter("id", "in", permOrgResult.getPermOrgs());
                    listFilterParameter.setFilter(orgIdFilter);
                }
                break;
            case KEY_ACCOUNT_PERIOD:
                if (!validate()) {
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }

                // validate has already ensured a model is chosen, so this id is the one the time
                // dimension lookup needs.
                Long modelId = (Long) this.getModel().getValue("analysismodel_id");

                DynamicObject timeDimension = FAFAnalysisModelHelper.queryModelNecessityTimeDimension(modelId);

                // 按分析模型时间维度的期间类型过滤
                Long periodType = timeDimension.getLong("dimension_entry.dimension.group");
                QFilter periodTypeFilter = new QFilter("periodtype", "=", periodType);
                listFilterParameter.setFilter(periodTypeFilter);
                break;
            default:
                break;
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // The key checks are independent ifs, so every matching block runs for the changed
        // property.
        super.propertyChanged(e);
        IDataModel model = getModel();
        String key = e.getProperty().getName();
        if (StringUtils.equals("analysis_system", key)) {//分析体系
            //改变值清空分析模型
            model.setValue("analysismodel", null);
            //重置时间类型
            model.setValue(KEY_TIME_TYPE, TimeTypeEnum.PERIOD.getCode());
        }

        if (StringUtils.equals("analysismodel", key)) {
            Long modelId = (Long) this.getModel().getValue("analysismodel_id");
            // With no model, the form defaults to period with bd_period, the account period case.
            // This branch refreshes the time controls before returning.
            if (modelId == null || modelId == 0) {
                model.setValue(KEY_TIME_TYPE, TimeTypeEnum.PERIOD.getCode());
                model.setValue(KEY_PERIOD_BASEDATA, "bd_period");
                setTimeFieldAttr();
                return;
            }
            //加载对应的时间维度
            DynamicObject timeDimension = FAFAnalysisModelHelper.queryModelNecessityTimeDimension(modelId);

            String dimType = timeDimension.getString("dimension_entry.dimension.dimensiontype");
            String dimBaseData = timeDimension.getString("dimension_entry.dimension.dimensionsource");
            // getEnum gives null for an unrecognized type code; that maps to OTHER and returns
            // early, skipping setTimeFieldAttr.
            DimensionTypeEnum dimensionTypeEnum = DimensionTypeEnum.getEnum(dimType);
            if (dimensionTypeEnum == null) {
                model.setValue(KEY_TIME_TYPE, TimeTypeEnum.OTHER.getCode());
                return;
            }
            // 若是期间维度，需要设置 基础资料||期间
            switch (dimensionTypeEnum) {
                // DATABASE, ASSISTANTDATA and PERIOD all count as period-like. Their
                // dimensionsource becomes the period base data, so setTimeFieldAttr shows
                // accountperiod for "bd_period", analysisperiod for "psa_analysisperiod" and
                // neither for any other source.
                case DATABASE:
                case ASSISTANTDATA:
                case PERIOD:
                    //设置对应的时间类型
                    model.setValue(KEY_TIME_TYPE, TimeTypeEnum.PERIOD.getCode());
                    model.setValue(KEY_PERIOD_BASEDATA, dimBaseData);
                    break;
                case DATE:
                    model.setValue(KEY_TIME_TYPE, TimeTypeEnum.DATE.getCode());
                    break;
                default:
                    model.setValue(KEY_TIME_TYPE, TimeTypeEnum.OTHER.getCode());
            }
            // Called after both timetype and periodbasedata are set, so visibility reflects the
            // final pair.
            setTimeFieldAttr();
        }
        if (StringUtils.equals(KEY_TIME_TYPE, key)) {
            setTimeFieldAttr();
        }

        // Only the first change row is examined, and only a collection new value is checked
        // against the org limit.
        if (StringUtils.equals("org", key) && null != e.getChangeSet() && e.getChangeSet().length > 0) {
            Object oldValue = e.getChangeSet()[0].getOldValue();
            Object newValue = e.getChangeSet()[0].getNewValue();
            if (newValue instanceof DynamicObjectCollection) {

                DynamicObjectCollection orgIds = (DynamicObjectCollection) newValue;
                // The limit comes from an app parameter. Example: with a limit of 50 and 60 orgs
                // picked, the field goes back to the previous collection if that had at most 100
                // entries, otherwise it is cleared. In both cases a tip shows 50.
                int size = AppParamServiceHelper.getSyncDataOrgSize();
                if (orgIds.size() > size) {
                    if (oldValue != null && ((DynamicObjectCollection) oldValue).size() <= 100) {
                        model.setValue("org", oldValue);
                    } else {
                        model.setValue("org", null);
                    }
                    getView().showTipNotification(String.format(ResManager.loadKDString("最多只允许选择%s个组织。", "FAFDataExtractingFormPlugin_21", "fi-psa-formplugin", new Object[0]), size));
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // fetchdata is a do-nothing operation, so the real work starts here after it completes;
        // the first attempt is never forced.
        if (args.getSource() instanceof Donothing && "fetchdata".equals(((Donothing) args.getSource()).getOperateKey())) {
            exeRegisterExtract(false);
        }
    }

    /**
     * 执行注册（同步）
     * @param force 是否强制注册
     */
    public void exeRegisterExtract(boolean force) {
        // The analysis model id serves as the executor's primary key value; the DTO carries the
        // rest of the user's input.
        Object pkvalue = getModel().getValue("analysismodel_id");
        //构建对同步任务的参数
        DataExtractingDTO dataExtractingDTO = buildDataExtractingDTO();
        //是手动任务
        dataExtractingDTO.setTaskExecType(TaskExecTypeEnum.MANUAL.getCode());
        //是否强制注册
        dataExtractingDTO.setForce(force);

        //构造同步任务的执行器
        SyncDataExecutor executor = new SyncDataExecutor(pkvalue, dataExtractingDTO);
        //触发同步任务注册
        ErrorCode sync = executor.sync(true);
        // The sync result code picks the outcome. "success" starts tracking. "TO_CONFIRM_YesNo"
        // asks with callback id forceRegister, and a Yes there reruns with force true.
        // "TO_CONFIRM_OK" only informs, and any other code shows its message as a tip.
        if ("success".equals(sync.getCode())) {
            //注册成功的话，把本次同步的任务id缓存
            getPageCache().put("syncTaskId", executor.getRequestId());
            // The request id must be in the page cache before polling begins, because onProgress
            // builds its cache key from syncTaskId.
            changeVIewToInitialSart();
            getModel().setValue("statusinfo", ResManager.loadKDString("数据获取中", "FAFDataExtractingFormPlugin_10", "fi-psa-formplugin", new Object[0]));
            startProgressBar();
            getView().setVisible(Boolean.FALSE, "progressbarap");
        } else if ("TO_CONFIRM_YesNo".equals(sync.getCode())) {
            getView().showConfirm(sync.getMessage(), MessageBoxOptions.YesNo, new ConfirmCallBackListener("forceRegister", this));
        } else if ("TO_CONFIRM_OK".equals(sync.getCode())) {
            getView().showConfirm(sync.getMessage(), MessageBoxOptions.OK);
        } else {
            getView().showTipNotification(sync.getMessage());
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        // Only a Yes on the forceRegister prompt retries; No or other prompts do nothing.
        if ("forceRegister".equals(event.getCallBackId()) && MessageBoxResult.Yes.equals(event.getResult())) {
            exeRegisterExtract(true);
        }
    }

    /**
     * The cached status drives this. "true" means fetching is done and summarizing is under way
     * (95%). "summarySuccess" means finished (100%). Strings starting "error:" or "success:" are
     * also final, and anything else, including null while the task is still working, leaves the
     * view unchanged.
     */
    public void onProgress(ProgressEvent progressEvent) {
        // 每次接收前端刷新，后台获取缓存的同步结果，进行结果不同状态的处理
        IFormView view = getView();
        ProgressBar bar = (ProgressBar) this.getControl("progressbarap");
        String taskId = this.getPageCache().get("syncTaskId");
        String cacheStatusStr = cache.get("IBA|" + taskId);
        // 取数完成，进入汇总
        if ("true".equals(cacheStatusStr)) {
            // The entry is removed so later ticks do not re-enter this branch; they see only what
            // the task writes next.
            cache.remove("IBA|" + taskId);
            progressEvent.setProgress(95);
            getModel().setValue("statusinfo", ResManager.loadKDString("取数完成，正在执行数据汇总。", "FAFDataExtractingFormPlugin_3", "fi-psa-formplugin", new Object[0]));
        } else if ("summarySuccess".equals(cacheStatusStr)) {
            progressEvent.setProgress(100);
            changeImage("imageap", staticUrl);
            view.setVisible(Boolean.TRUE, BUTTON_CLOSE, BUTTON_VIEWDATA);
            view.setEnable(Boolean.TRUE, "fetch_data");
            Long modelId = (Long) this.getModel().getValue("analysismodel_id");
            AnalysisModelDimension modelDimension = new AnalysisModelDimension(modelId);
            // The fetched-row count is shown only when the model's period dimension comes from
            // bd_period. Long.valueOf requires the stored task id to be numeric.
            if ("bd_period".equals(modelDimension.getPeriodDim().getSrcEntityNum())) {
                String fetchCount = String.valueOf(FAFSyncDataSchemeHelper.getFetchDataCount(Long.valueOf(taskId)));
                getModel().setValue("statusinfo", ResManager.loadKDString("取数已完成，本次获取数据%s条。", "FAFDataExtractingFormPlugin_4", "fi-psa-formplugin", new Object[]{fetchCount}));
            } else {
                getModel().setValue("statusinfo", ResManager.loadKDString("取数已完成。", "FAFDataExtractingFormPlugin_22", "fi-psa-formplugin", new Object[0]));
            }
            getShowViewTips(taskId);
            // Stopping the bar ends the polling; fetch_data was re-enabled just above so a new run
            // can start.
            bar.stop();
        } else if (StringUtils.isNotEmpty(cacheStatusStr) && (cacheStatusStr.startsWith("error:") || cacheStatusStr.startsWith("success:"))) {
            changeImage("imageap", staticUrl);
            view.setVisible(Boolean.TRUE, BUTTON_CLOSE, BUTTON_VIEWDATA);
            view.setEnable(Boolean.TRUE, "fetch_data");
            if (cacheStatusStr.startsWith("success:")) {
                // substring(8) drops the eight-character "success:" prefix, so "success:xyz" shows
                // "xyz" after the completion text.
                getModel().setValue("statusinfo", String.format(ResManager.loadKDString("取数完成，%s", "FAFDataExtractingFormPlugin_20", "fi-psa-formplugin", new Object[0]), cacheStatusStr.substring(8)));
            } else {
                getModel().setValue("statusinfo", String.format(ResManager.loadKDString("取数时发生错误：%s。", "FAFDataExtractingFormPlugin_5", "fi-psa-formplugin", new Object[0]), cacheStatusStr));
            }
            getShowViewTips(taskId);
            bar.stop();
        }
    }

    /**
     * Reads a separate entry, the task key plus "showView". substring(9) strips the nine-character
     * "showView:" prefix, and the rest is shown as detail under the missing org and period mapping
     * message.
     */
    private void getShowViewTips(String taskId) {
        String showViewTips = cache.get("IBA|" + taskId + "showView");
        if (StringUtils.isNotEmpty(showViewTips) && showViewTips.startsWith("showView:")) {
            this.getView().showMessage(ResManager.loadKDString("所选组织和期间找不到映射关系，请先维护映射关系再获取数据。", "FAFDataExtractingFormPlugin_19", "fi-psa-formplugin", new Object[0]),
                    showViewTips.substring(9), MessageTypes.Default);
        }
    }

    /**
     * 界面初始化
     */
    private void init() {
        // Hides the result panels, progress bar, cancel button and textfield, so the form opens on
        // the parameter area.
        this.getView().setVisible(Boolean.FALSE, FILTER_FLEXPANEL, COMPLETEFLEXPANEL, "progressbarap", "cancel", "textfield");
        //初始化设置时间字段
        setTimeFieldAttr();
    }

    /**
     * 根据时间类型、时间基础资料，设置日期控件以及其他时间类型的显示状态
     */
    private void setTimeFieldAttr() {
        // Builds one set of controls to show and one to hide, then applies the same sets to
        // mandatory and visible state, so a hidden time control is never mandatory. Example: DATE
        // shows and requires daterange; PERIOD with psa_analysisperiod shows analysisperiod and
        // hides accountperiod and daterange.
        IDataModel model = getModel();
        Set<String> trueFieldSet = new HashSet<>();
        Set<String> falseFieldSet = new HashSet<>();
        String timeType = (String) model.getValue(KEY_TIME_TYPE);
        TimeTypeEnum timeTypeEnum = TimeTypeEnum.getTimeTypeEnum(timeType);
        switch (timeTypeEnum) {
            case DATE:
                trueFieldSet.add(KEY_DATE_RANGE);
                falseFieldSet.add(KEY_ACCOUNT_PERIOD);
                falseFieldSet.add(KEY_ANALYSIS_PERIOD);
                break;
            case PERIOD:
                String periodBaseData = (String) model.getValue(KEY_PERIOD_BASEDATA);
                if (StringUtils.equals("bd_period", periodBaseData)) {
                    trueFieldSet.add(KEY_ACCOUNT_PERIOD);
                    falseFieldSet.add(KEY_ANALYSIS_PERIOD);
                } else if (StringUtils.equals("psa_analysisperiod", periodBaseData)) {
                    trueFieldSet.add(KEY_ANALYSIS_PERIOD);
                    falseFieldSet.add(KEY_ACCOUNT_PERIOD);
                } else {
                    falseFieldSet.add(KEY_ACCOUNT_PERIOD);
                    falseFieldSet.add(KEY_ANALYSIS_PERIOD);
                }
                falseFieldSet.add(KEY_DATE_RANGE);
                break;
            // OTHER, or any type without a case, hides and un-requires all three time controls.
            default:
                falseFieldSet.add(KEY_DATE_RANGE);
                falseFieldSet.add(KEY_ACCOUNT_PERIOD);
                falseFieldSet.add(KEY_ANALYSIS_PERIOD);
        }

        String[] trueFields = trueFieldSet.toArray(new String[0]);
        String[] falseFields = falseFieldSet.toArray(new String[0]);
        setFieldMustInput(true, trueFields);
        setFieldMustInput(false, falseFields);
        setFieldVisible(true, trueFields);
        setFieldVisible(false, falseFields);
    }

    private void setFieldMustInput(boolean flag, String... fields) {
        IFormView view = getView();
        for (String field : fields) {
            // Every key must resolve to a FieldEdit on this form; unlike registerListener, there
            // is no null check here.
            FieldEdit fieldEdit = view.getControl(field);
            fieldEdit.setMustInput(flag);
        }
    }

    private void setFieldVisible(boolean flag, String... fields) {
        IFormView view = getView();
        view.setVisible(flag, fields);
    }

    /**
     * 打开PA数据查询 并把查询条件透传进去
     */
    public void openPADataReview() {
        // Collects the same filter the extraction used and passes it to the review form. Org ids
        // go into a set, so duplicates collapse. The system and model must be filled, since both
        // are cast and dereferenced.
        IDataModel model = getModel();
        //主组织ID
        Object org = model.getValue("org");
        MulBasedataDynamicObjectCollection orgIds = (MulBasedataDynamicObjectCollection) org;
        Set<Long> orgSet = orgIds.stream().map(p -> p.getLong(FBASEDATAID_ID)).collect(Collectors.toSet());
        //分析体系ID
        Long analysisSystemId = (Long) ((DynamicObject) model.getValue("analysis_system")).getPkValue();
        //分析模型ID
        Long analysisModelId = (Long) ((DynamicObject) model.getValue("analysismodel")).getPkValue();
        //查询分析模型有时间维度
        DimensionTypeEnum dimensionTypeFromNess = DimensionDyUtil.getDimensionTypeCodeFromNess(analysisModelId, DimensionNecessityEnum.PERIOD);
        //时间维度的来源
        DynamicObject timeDimension = FAFAnalysisModelHelper.queryModelNecessityTimeDimension(analysisModelId);
        String dimensionsource = timeDimension.getString("dimension_entry.dimension.dimensionsource");
        FAFDataQueryReviewFormPluginDTO formDTO = new FAFDataQueryReviewFormPluginDTO(analysisSystemId, analysisModelId);
        formDTO.setOrgIds(new ArrayList<>(orgSet));

        // PERIOD and DATABASE send one period id from the control that matches dimensionsource.
        // DATE sends the raw start and end dates. Any other type sends no time filter.
        if (dimensionTypeFromNess == DimensionTypeEnum.PERIOD || dimensionTypeFromNess == DimensionTypeEnum.DATABASE) {
            //期间（结算期间/分析期间）
            String periodKey = KEY_ACCOUNT_PERIOD;
            if ("psa_analysisperiod".equals(dimensionsource)) {
                periodKey = KEY_ANALYSIS_PERIOD;
            }
            Object period = model.getValue(periodKey);
            Long periodId = ((DynamicObject) period).getLong("id");
            formDTO.setPeriodId(periodId);
        } else if (dimensionTypeFromNess == DimensionTypeEnum.DATE) {
            Date range_startdate = (Date) this.getModel().getValue(KEY_START_DATE);
            Date range_enddate = (Date) this.getModel().getValue(KEY_END_DATE);
            formDTO.setStartDate(range_startdate);
            formDTO.setEndDate(range_enddate);
        }
        // Auto search makes the review form run its query as soon as it opens.
        formDTO.setAutoSearch(true);
        DataQueryReviewFormPlugin.showForm(this, formDTO);
    }

    /**
     * Checks the system before the model, so only the first missing field is reported.
     */
    public boolean validate() {
        IDataModel model = this.getModel();
        Object analysisSystem = model.getValue("analysis_system");
        Object analysisModel = model.getValue("analysismodel");
        if (analysisSystem == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先录入“分析体系”。", "FAFDataExtractingFormPlugin_1", "fi-psa-formplugin", new Object[0]));
            return false;
        } else if (analysisModel == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先录入“分析模型”。", "FAFDataExtractingFormPlugin_6", "fi-psa-formplugin", new Object[0]));
            return false;
        } else {
            return true;
        }
    }

    /**
     * 构建同步任务的执行参数，即用户的界面录入
     */
    public DataExtractingDTO buildDataExtractingDTO() {
        // Turns the form input into the task parameters. Org ids become a set; org names become a
        // ";"-joined text, so orgs A and B give "A;B".
        IDataModel model = this.getModel();
        //组织的动态对象数据集合
        MulBasedataDynamicObjectCollection orgDyCol = (MulBasedataDynamicObjectCollection) model.getValue("org");
        //组织的id 抽成set
        Set<Long> orgIdSet = orgDyCol.stream().map(dy -> dy.getLong(FBASEDATAID_ID)).collect(Collectors.toSet());
        //组织的名称 抽成list
        List<String> orgNameSet = orgDyCol.stream().map(dy -> dy.getString("fbasedataid.name")).collect(Collectors.toList());
        //把名称用“;”分割
        String orgText = String.join(";", orgNameSet);
        //获取到用户选择的时间类型
        String timeType = (String) model.getValue(KEY_TIME_TYPE);
        TimeTypeEnum timeTypeEnum = TimeTypeEnum.getTimeTypeEnum(timeType);
        //期间基础资料（bd_period ；psa_analysisperiod）
        String periodBaseData = null;
        //结算/分析期间的id集合
        Set<Long> periodIdSet = null;
        //开始日期
        Date startDate = null;
        //结束日期(自然时间)
        Date endDate = null;
        //期间的名称
        String periodText = null;
        switch (timeTypeEnum) {
            case DATE:
                startDate = (Date) model.getValue(KEY_START_DATE);
                // The start date is passed as entered, while the end date is moved forward by one
                // day through DateUtil.getNextDay.
                endDate = DateUtil.getNextDay((Date) model.getValue(KEY_END_DATE), 1);
                break;
            case PERIOD:
                // Period mode always sends a single period id and its name. A base data other than
                // the two known entities leaves periodIdSet and periodText null, and OTHER leaves
                // every time value null.
                periodBaseData = (String) model.getValue(KEY_PERIOD_BASEDATA);
                //筛选器的结算期间
                if (StringUtils.equals("bd_period", periodBaseData)) {
                    long periodId = ((DynamicObject) model.getValue(KEY_ACCOUNT_PERIOD)).getLong("id");
                    periodText = ((DynamicObject) model.getValue(KEY_ACCOUNT_PERIOD)).getString("name");
                    periodIdSet = Collections.singleton(periodId);
                } else if (StringUtils.equals("psa_analysisperiod", periodBaseData)) {
                    //筛选器的分析期间
                    long periodId = ((DynamicObject) model.getValue(KEY_ANALYSIS_PERIOD)).getLong("id");
                    periodText = ((DynamicObject) model.getValue(KEY_ANALYSIS_PERIOD)).getString("name");
                    periodIdSet = Collections.singleton(periodId);
                }
                break;
        }
        //分析模型的维度
        DynamicObjectCollection dimEntry = this.getAnalysisModel().getDynamicObjectCollection("dimension_entry");
        String orgDimNumber = null;
        String periodDimNumber = null;
        // Scans the model's dimensions for the org- and period-necessity entries. If one kind
        // repeats, the last match wins; if it is absent, its number stays null.
        for (DynamicObject dim : dimEntry) {
            if (DimensionNecessityEnum.ORG.getCode().equals(dim.get("necessity_dim"))) {
                //维度里标记必须为组织
                //组织维度number
                orgDimNumber = dim.getDynamicObject("dimension").getString("number");
            } else if (DimensionNecessityEnum.PERIOD.getCode().equals(dim.get("necessity_dim"))) {
                periodDimNumber = dim.getDynamicObject("dimension").getString("number");
            }
        }
        //将这些值构造成一个dto，传入同步任务中使用。
        DataExtractingDTO dataExtractingDTO = new DataExtractingDTO(orgIdSet, timeType, startDate, endDate, periodBaseData, periodIdSet, orgDimNumber, periodDimNumber);
        dataExtractingDTO.setOrgText(orgText);
        dataExtractingDTO.setPeriodText(periodText);
        return dataExtractingDTO;
    }

    /**
     * 数据获取中效果
     */
    private void changeVIewToInitialSart() {
        // Switches to the running layout and disables fetch_data, so a second fetch cannot start
        // until onProgress re-enables it on a final status.
        IFormView view = getView();
        view.setVisible(Boolean.TRUE, "progressbarap", FILTER_FLEXPANEL);
        view.setEnable(Boolean.FALSE, "fetch_data");
        view.setVisible(Boolean.FALSE, "textfield", PARAMETERFLEX, BUTTON_CLOSE, BUTTON_VIEWDATA, "cancel");
        changeImage("imageap", gifUrl);
        getModel().setValue("statusinfo", ResManager.loadKDString("任务正在初始化", "FAFDataExtractingFormPlugin_11", "fi-psa-formplugin", new Object[0]));
    }

    private void startProgressBar() {
        ProgressBar ap = this.getControl("progressbarap");
        // The percent is reset to zero on every run, so a new extraction never starts from the
        // previous run's position.
        ap.setPercent(0);
        ap.start();
    }

    private void changeImage(String apMark, String imageUrl) {
        // Swaps the picture by updating the control's imageKey metadata: the animated image while
        // running, the static one when done.
        Map<String, Object> data = new HashMap<>();
        data.put("imageKey", imageUrl);
        getView().updateControlMetadata(apMark, data);
    }

    private DynamicObject getAnalysisModel() {
        // Reloads the full analysis model by id on every call, because the field value alone may
        // not carry dimension_entry with its necessity_dim flags.
        Long analysisModelId = ((DynamicObject) this.getModel().getValue("analysismodel")).getLong("id");
        return BusinessDataServiceHelper.loadSingle(analysisModelId, "psa_analysismodel");
    }
}
