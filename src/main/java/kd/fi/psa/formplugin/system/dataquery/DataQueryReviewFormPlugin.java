/*
 * Runs a report query form where the user picks an analysis system and model, a period or date
 * range, organizations, accounts and filter-grid rows, queries summary rows, and drills from a row
 * into its details. Setup runs in order: registerListener, afterCreateNewData (reads the opener's
 * custom parameters), beforeBindData (builds the filter-grid columns), then afterBindData (sets
 * visibility, prefills filter rows and may search at once). propertyChanged keeps the dependent
 * fields consistent when the system, model or data range changes. The chosen model's period
 * dimension decides which of the two multi-select period fields, or the date range, is shown,
 * filled and validated. The current user's dimension-member permissions are cached as JSON in the
 * page cache and turned into QFilters for F7 pickers and into trimmed enum items for filter
 * columns.
 */
package kd.fi.psa.formplugin.system.dataquery;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.CompareTypeDto;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.IReportView;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.events.SortAndFilterEvent;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.psa.business.base.bservice.perm.DimMemPermissionServiceHelper;
import kd.fi.psa.business.base.bservice.perm.service.dto.DimMemPermission;
import kd.fi.psa.business.base.bservice.perm.service.dto.UserDimMemPermission;
import kd.fi.psa.business.base.dataquery.ModelTableHelper;
import kd.fi.psa.business.base.dataquery.dto.FAFDataQueryDetailDTO;
import kd.fi.psa.business.base.dataquery.dto.FAFDataQueryReviewFormPluginDTO;
import kd.fi.psa.business.base.designer.model.ModelBusinessDynamic;
import kd.fi.psa.common.base.common.FAFUtils;
import kd.fi.psa.common.base.dto.TagTextFiledData;
import kd.fi.psa.common.base.enums.DataRangeEnum;
import kd.fi.psa.common.base.enums.ImportSystemSourceTypeEnum;
import kd.fi.psa.common.base.helper.FAFDataQueryHelper;
import kd.fi.psa.common.base.helper.FAFDimensionHelper;
import kd.fi.psa.common.base.helper.OrgHelper;
import kd.fi.psa.common.base.model.anamodel.AnalysisModelDimension;
import kd.fi.psa.common.base.model.anamodel.AnalysisModelMeasure;
import kd.fi.psa.common.base.model.anamodel.Measure;
import kd.fi.psa.common.base.model.anasystem.Dimension;
import kd.fi.psa.common.base.util.CollectionUtils;
import kd.fi.psa.common.base.util.DateUtil;
import kd.fi.psa.common.base.util.M;
import kd.fi.psa.common.enums.DimensionTypeEnum;
import kd.fi.psa.formplugin.helper.PluginExceptionHelper;
import kd.fi.psa.util.BaseDataUtil;
import kd.fi.psa.util.ValidatorTipsUtil;

/**
 * 明细数据钻取
 */
public class DataQueryReviewFormPlugin extends AbstractReportFormPlugin implements BeforeFilterF7SelectListener, HyperLinkClickListener, BeforeF7SelectListener {
    /**
     * Used only by buildCommonFilter, which logs its failures here instead of showing them to the
     * user.
     */
    private final static Log logger = LogFactory.getLog(DataQueryReviewFormPlugin.class);
    /**
     * Form id that showForm opens; beforeF7Select passes the same literal when it looks up the
     * user's permitted organizations.
     */
    public static final String FORMID = "psa_data_query";
    /**
     * 分析体系
     */
    public static final String ANA_SYSTEM = "anasystem";
    /**
     * 分析模型
     */
    public static final String ANA_MODEL = "anamodel";
    /**
     * 会计期间
     */
    public static final String BD_PERIOD = "bdperiod";
    /**
     * 分析期间
     */
    public static final String PA_PERIOD = "paperiod";

    /**
     * Multi-select period fields: getPeriodFieldNumber picks one of the two from the period
     * dimension's source entity, and setQueryControlVisible shows only that one.
     */
    public static final String MUL_BD_PERIOD = "mulbdperiod";
    public static final String MUL_PA_PERIOD = "mulpaperiod";
    /**
     * 日期范围 开始时间
     */
    public static final String DATE_RANGE_START = "startdate";
    /**
     * 日期范围 结束时间
     */
    public static final String DATE_RANGE_END = "enddate";
    /**
     * 组织
     */
    public static final String ORG = "org";

    /**
     * Key of a custom parameter only, holding the period id from showForm; initPeriodValue writes
     * that id into whichever multi-select period field applies.
     */
    public static final String PERIOD = "period";
    /**
     * ACCOUNT holds the comma-joined display names and ACCOUNT_STORAGE the comma-joined ids; both
     * are written together by initAccountValue and by the F7 callback, and clearing ACCOUNT also
     * clears ACCOUNT_STORAGE.
     */
    public static final String ACCOUNT = "account";
    public static final String ACCOUNT_STORAGE = "accountstorage";
    /**
     * Key of the date-range control, whose two parts are the startdate and enddate fields.
     */
    public static final String DATE_RANGE = "daterange";
    /**
     * Custom parameter holding a serialized FilterCondition whose rows buildCommonFilter copies
     * into the filter grid.
     */
    public static final String ORIGIN_FILTER_JSON = "originFilterJson";
    /**
     * 关联查询时filterGrid需要的列信息
     */
    public static final String FILTER_GRID_COLUMN = "filterGridColumn";
    /**
     * Callback id that links the account picker opened by showF7FilterForm to its handling in
     * closedCallBack.
     */
    public static final String ACTION_SET_ACCOUNT = "action_set_account";
    /**
     * 关联查询参数之一，是否自动查询
     */
    public static final String AUTO_SEARCH = "autosearch";
    /**
     * Page-cache key under which the user's dimension-member permissions for the current analysis
     * system are stored as JSON.
     */
    public static final String USER_DIM_PERMISSION_KEY = "userDimPermissionKey";

    /**
     * 数据报告预览传过来的filtergrid过滤条件
     */
    public static final String DATASERVICE_FILTER_JSON = "dataServiceFilterJson";

    /**
     * Compare-type ids matched against CompareTypeDto.getId(); getFilterColumns removes them from
     * measure columns only.
     */
    public static final String[] removeTypes = {"-1","-2","-3","-4","-5","-6"};

    /**
     * The casts assume these controls exist on the form. The same plugin serves as F7 listener for
     * the model, organization and both period fields, while the filter grid's F7 events reach the
     * overload that takes BeforeFilterF7SelectEvent.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Toolbar clicks reach beforeItemClick, and a click on the account field reaches click,
        // which opens a separate account picker.
        this.addItemClickListeners("toolbarap");
        this.addClickListeners(ACCOUNT);

        BasedataEdit anaModel = (BasedataEdit) this.getView().getControl(ANA_MODEL);
        anaModel.addBeforeF7SelectListener(this);
        BasedataEdit org = (BasedataEdit) this.getView().getControl(ORG);
        org.addBeforeF7SelectListener(this);

        BasedataEdit bdPeriod = (BasedataEdit)this.getView().getControl(MUL_BD_PERIOD);
        bdPeriod.addBeforeF7SelectListener(this);

        BasedataEdit paPeriod = (BasedataEdit) this.getView().getControl(MUL_PA_PERIOD);
        paPeriod.addBeforeF7SelectListener(this);

        // Hyperlink clicks on report rows reach hyperLinkClick, which drills into details.
        ReportList reportList = this.getView().getControl("reportlistap");
        reportList.addHyperClickListener(this);

        FilterGrid filterGrid = (FilterGrid) this.getView().getControl("filtergridap");
        filterGrid.addBeforeF7SelectListener(this);
    }

    /**
     * Declaring reportfilterap as a custom control makes the view ask onGetControl for it, so the
     * stock report filter can be swapped for DataQueryReportFilter.
     */
    @Override
    public void initialize() {
        this.getView().addCustomControls(new String[]{"reportfilterap"});
    }

    @Override
    public void onGetControl(OnGetControlArgs args) {
        String key = args.getKey();
        try {
            if ("reportfilterap".equals(key)) {
                Control control = args.getControl();
                // The instanceof check wraps the control only once, even if the control is
                // requested again.
                if (control != null && !(control instanceof DataQueryReportFilter)) {
                    args.setControl(DataQueryReportFilter.create((ReportFilter) control));
                }
            }
        } catch (Exception e) {
            PluginExceptionHelper.showExceptionTip(e, this.getView());
        }
    }

    /**
     * Runs after a saved scheme is applied. In link-query mode the filter panel is hidden and the
     * period and date fields stop being mandatory, because verifyQuery then takes the opener's
     * custom filters instead of these fields.
     */
    @Override
    public void afterSetModelValue(DynamicObject scheme) {
        try {
            super.afterSetModelValue(scheme);
            if (isLinkQuery()) {
                this.getView().setVisible(Boolean.FALSE, new String[]{"reportfilterap"});
                ((FieldEdit) this.getControl(MUL_BD_PERIOD)).setMustInput(false);
                ((FieldEdit) this.getControl(MUL_PA_PERIOD)).setMustInput(false);
                ((FieldEdit) this.getControl(DATE_RANGE)).setMustInput(false);
            }
            // A scheme with no data range falls back to ALL, because verifyQuery rejects an empty
            // data range outside the data-service preview.
            String dataRange = scheme.getString("datarange");
            if(StringUtils.isEmpty(dataRange)){
                this.getModel().setValue("datarange", DataRangeEnum.ALL.getCode());
            }
        } catch (Exception e) {
            PluginExceptionHelper.showExceptionTip(e, this.getView());
        }
    }

    @Override
    public void afterCreateNewData(EventObject evt) {
        super.afterCreateNewData(evt);
        try {
            // Parameters must be applied first: initEnableAndMustInput then locks these same
            // fields in the data-service preview.
            this.initByFormShowParameter();
            this.initEnableAndMustInput();
        } catch (Exception e) {
            PluginExceptionHelper.showExceptionTip(e, this.getView());
        }
    }

    /**
     * Only in the data-service preview: hides the filter panel, disables every query field and
     * drops the mandatory flag on the period and date fields. verifyQuery skips the matching
     * empty-value checks whenever isDataService is true.
     */
    private void initEnableAndMustInput() {
        if (isDataService()) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"reportfilterap"});
            this.getView().setEnable(Boolean.FALSE, new String[]{ANA_SYSTEM, ANA_MODEL, ORG, BD_PERIOD, ACCOUNT, ACCOUNT_STORAGE, DATE_RANGE,
                    PA_PERIOD, DATE_RANGE_START, DATE_RANGE_END, MUL_BD_PERIOD, MUL_PA_PERIOD, "filtergridap", "datarange", "shownumber", "reportmorefilterpanelap"});
            ((FieldEdit) this.getControl(MUL_BD_PERIOD)).setMustInput(false);
            ((FieldEdit) this.getControl(MUL_PA_PERIOD)).setMustInput(false);
            ((FieldEdit) this.getControl(DATE_RANGE)).setMustInput(false);
        }
    }

    /**
     * 从父界面传递的自定义参数初始化
     */
    private void initByFormShowParameter() {
        // Reads what showForm stored. The model id is set before the period and account steps
        // because initPeriodValue and initAccountValue both read anamodel_id from the model. Zero
        // or null ids are skipped so the fields stay empty.
        ReportShowParameter formShowParameter = (ReportShowParameter) this.getView().getFormShowParameter();
        IDataModel model = this.getModel();
        //分析体系
        Long anaSystemId = (Long) formShowParameter.getCustomParam(ANA_SYSTEM);
        if (anaSystemId != null && anaSystemId != 0) {
            model.setValue(ANA_SYSTEM, anaSystemId);
        }
        //分析模型
        Long modelId = (Long) formShowParameter.getCustomParam(ANA_MODEL);
        if (modelId != null && modelId != 0) {
            model.setValue(ANA_MODEL, modelId);
        }
        //默认组织
        List<Long> orgIds = (List<Long>) formShowParameter.getCustomParam(ORG);
        // The ids are turned into Longs before use, since getPermOrgOfUser compares them against a
        // set of Long permission ids.
        orgIds = CollectionUtils.convertIntegerToLong(orgIds);
        if (orgIds != null && !orgIds.isEmpty()) {
            model.setValue(ORG, getPermOrgOfUser(orgIds));
        }
        //默认期间
        Object periodId = formShowParameter.getCustomParam(PERIOD);
        Object startDate = formShowParameter.getCustomParam(DATE_RANGE_START);
        Object endDate = formShowParameter.getCustomParam(DATE_RANGE_END);
        // A passed period id, or both dates, are applied as given. Otherwise the current period is
        // looked up, except in the data-service preview, where the period stays empty.
        if (periodId != null || (startDate != null && endDate != null)) {
            this.initPeriodValue(formShowParameter);
        } else if(!isDataService()){
            this.initPeriodDefaultValue(modelId);
        }
        //默认科目
        List<Long> accountIds = (List<Long>) formShowParameter.getCustomParam(ACCOUNT_STORAGE);
        initAccountValue(accountIds);
    }

    /**
     * Keeps only the requested organizations the user may use in this form's entity and app. For
     * example, requested [1, 2, 3] with permitted {2, 3, 9} gives [2, 3], and all-organization
     * permission returns the request unchanged. An empty or null list gives null, which the caller
     * never reaches because it checks first.
     */
    private Object[] getPermOrgOfUser(List<Long> orgIds) {
        if (kd.bos.util.CollectionUtils.isEmpty(orgIds)) {
            return null;
        }

        OrgHelper.PermOrgResult permOrgResult = OrgHelper.getPermOrgSet(getModel().getDataEntityType().getName(), this.getView().getFormShowParameter().getAppId());
        if (permOrgResult.hasAllOrgPerm()) {
            return orgIds.toArray();
        } else {
            Set<Long> permOrgSet = permOrgResult.getPermOrgs();
            return orgIds.stream().filter(permOrgSet::contains).toArray();
        }
    }

    private void initPeriodValue(ReportShowParameter formShowParameter) {
        // The model must already be set; without it nothing is filled.
        Long modelId = (Long) this.getModel().getValue(ANA_MODEL + "_id");
        if (FAFUtils.idIsNull(modelId)) {
            return;
        }
        AnalysisModelDimension analysisModelDimension = new AnalysisModelDimension(modelId);
        Dimension periodDim = analysisModelDimension.getPeriodDim();
        // For a database-type period dimension, the id goes into the multi-select field that
        // getPeriodFieldNumber picks. A DATE dimension copies both dates instead, and any other
        // type sets nothing.
        if (periodDim.getDimensionType().isDataBaseType()) {
            Object periodId = formShowParameter.getCustomParam(PERIOD);
            String periodFieldNumber = getPeriodFieldNumber(periodDim);
            // A single numeric id is wrapped in a one-element array because the target field is
            // multi-select; for example 42 becomes [42L]. Any other value, such as an array, is
            // set unchanged.
            if (periodId instanceof Integer || periodId instanceof Long) {
                periodId = new Object[]{Long.valueOf(periodId.toString())};
            }
            this.getModel().setValue(periodFieldNumber, periodId);
        } else if(periodDim.getDimensionType()==DimensionTypeEnum.DATE){
            Object startDate = formShowParameter.getCustomParam(DATE_RANGE_START);
            Object endDate = formShowParameter.getCustomParam(DATE_RANGE_END);
            this.getModel().setValue(DATE_RANGE_START,startDate);
            this.getModel().setValue(DATE_RANGE_END,endDate);
        }
    }

    /**
     * Fills the account pair from ids: ACCOUNT_STORAGE gets the ids joined by commas, for example
     * "7,9", and ACCOUNT gets the names read from the account dimension's source entity, also
     * joined by commas.
     */
    private void initAccountValue(List<Long> accountIds) {
        if (kd.bos.util.CollectionUtils.isEmpty(accountIds)) {
            return;
        }
        IDataModel model = this.getModel();
        Long modelId = (Long) model.getValue(ANA_MODEL + "_id");
        if (FAFUtils.idIsNull(modelId)) {
            return;
        }
        AnalysisModelDimension analysisModelDimension = new AnalysisModelDimension(modelId);
        Dimension accountDim = analysisModelDimension.getAccountDim();
        // Needs an account dimension with a source entity; otherwise neither field is touched.
        if (accountDim != null && StringUtils.isNotEmpty(accountDim.getSrcEntityNum())) {
            model.setValue(ACCOUNT_STORAGE, accountIds.stream().map(String::valueOf).collect(Collectors.joining(",")));
            QFilter idQFilter = new QFilter("id", "in", accountIds);
            DynamicObjectCollection accountCol = QueryServiceHelper.query(accountDim.getSrcEntityNum(),
                    "name", idQFilter.toArray());
            String accountNames = accountCol.stream().map(dy -> dy.getString("name"))
                    .collect(Collectors.joining(","));
            model.setValue(ACCOUNT, accountNames);
        }
    }

    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        try {
            // Builds the grid columns for the model already set, keeping the current condition
            // (false), so that afterBindData can still put prefilled rows into it.
            this.initFilterGrid((Long) this.getModel().getValue(ANA_MODEL + "_id"), false);
        } catch (Exception e) {
            PluginExceptionHelper.showExceptionTip(e, this.getView());
        }
    }

    @Override
    public void afterBindData(EventObject evt) {
        super.afterBindData(evt);
        try {
            // Runs first so that the period field to show is known before any filter values are
            // applied.
            this.setQueryControlVisible();
            String originFilterJson = (String) getView().getFormShowParameter().getCustomParam(ORIGIN_FILTER_JSON);
            String filterGridColumnJson = (String) getView().getFormShowParameter().getCustomParam(FILTER_GRID_COLUMN);
            String dataServiceJson = (String) getView().getFormShowParameter().getCustomParam(DATASERVICE_FILTER_JSON);
            // Either JSON triggers buildCommonFilter, which first clears any rows already in the
            // grid.
            if (StringUtils.isNotEmpty(originFilterJson) || StringUtils.isNotEmpty(filterGridColumnJson)) {
                buildCommonFilter(originFilterJson, filterGridColumnJson);
            }
            // The data-service condition is deserialized and set as the whole grid value after
            // buildCommonFilter, so when both are present it replaces the copied rows.
            if(StringUtils.isNotBlank(dataServiceJson)){
                FilterCondition condition = SerializationUtils.fromJsonString(dataServiceJson, FilterCondition.class);
                FilterGrid filterGrid = (FilterGrid) getControl("filtergridap");
                filterGrid.SetValue(condition);
            }

            // A null flag counts as false. search() goes through verifyQuery like a manual query.
            Boolean autoSearch = (Boolean) getView().getFormShowParameter().getCustomParam(AUTO_SEARCH);
            if(autoSearch != null && autoSearch){
                ReportFilter reportFilter = (ReportFilter) this.getView().getControl("reportfilterap");
                reportFilter.search();
            }
        } catch (Exception e) {
            PluginExceptionHelper.showExceptionTip(e, this.getView());
        }
    }

    /**
     * 按分析模型的期间维度类型控制查询条件区字段的显隐
     */
    private void setQueryControlVisible() {
        // With no model, only the accounting-period field stays visible and the filter grid is
        // hidden. For database, period and auxiliary-data period types, the field from
        // getPeriodFieldNumber is shown and the other period field and the date range are hidden.
        // DATE shows only the date range. Any other type throws KDBizException, which the callers
        // show as a tip.
        IReportView view = this.getView();
        Long modelId = (Long) this.getModel().getValue(ANA_MODEL + "_id");
        if (modelId == null || modelId == 0) {
            view.setVisible(Boolean.TRUE, new String[]{MUL_BD_PERIOD});
            view.setVisible(Boolean.FALSE, new String[]{DATE_RANGE, MUL_PA_PERIOD, "filtergridap"});
            return;
        }

        AnalysisModelDimension analysisModelDimension = new AnalysisModelDimension(modelId);
        //时间期间必要维度
        Dimension periodDimension = analysisModelDimension.getPeriodDim();
        DimensionTypeEnum dimensionType = periodDimension.getDimensionType();
        switch (dimensionType) {
            case DATABASE:
            case PERIOD:
            case ASSISTANTDATA:
                String periodFieldNumber = getPeriodFieldNumber(periodDimension);
                view.setVisible(Boolean.TRUE, new String[]{periodFieldNumber});
                view.setVisible(Boolean.FALSE, new String[]{DATE_RANGE, periodFieldNumber.equals(MUL_BD_PERIOD) ? MUL_PA_PERIOD : MUL_BD_PERIOD});
                break;
            case DATE:
                view.setVisible(Boolean.TRUE, new String[]{DATE_RANGE});
                view.setVisible(Boolean.FALSE, new String[]{MUL_PA_PERIOD, MUL_BD_PERIOD});
                break;
            default:
                throw new KDBizException(ResManager.loadKDString("模型中标记的时间期间必要维度的类型目前只支持基础资料、期间维度、辅助资料、时间。",
                        "IBADataQueryReviewFormPlugin_0", "fi-psa-formplugin", new Object[0]));
        }
        //科目维度
        Dimension accountDimension = analysisModelDimension.getAccountDim();
        // The account field appears only when the model has an account dimension; the grid is
        // always shown once a model is chosen.
        if (accountDimension != null) {
            view.setVisible(true, new String[]{ACCOUNT});
        } else {
            view.setVisible(false, new String[]{ACCOUNT});
        }
        view.setVisible(Boolean.TRUE, new String[]{"filtergridap"});
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        try {
            // Export and refresh are cancelled when the model's table doesn't exist. The model is
            // read from the last query parameter, not from the current field value.
            if (("exportexcel".equals(itemKey) || "refresh".equals(itemKey)) && !validateModelTable()) {
                evt.setCancel(true);
            }
        } catch (Exception e) {
            PluginExceptionHelper.showExceptionTip(e, this.getView());
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operateInfo = (FormOperate) args.getSource();
        String keyName = operateInfo.getOperateKey();
        try {
            // Applies the same table-exists guard to the qinganalysis operation.
            if ("qinganalysis".equals(keyName) && !validateModelTable()) {
                args.setCancel(true);
            }
        } catch (Exception e) {
            PluginExceptionHelper.showExceptionTip(e, this.getView());
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String fieldKey = args.getProperty().getName();
        try {
            IDataModel model = this.getModel();
            switch (fieldKey) {
                // A new system clears the model. The permission cache is then reloaded for the new
                // system, or removed when the system was cleared.
                case ANA_SYSTEM:
                    //清空分析模型
                    model.setValue(ANA_MODEL, null);
                    loadDimPermissionToPageCache();
                    break;
                case ANA_MODEL:
                    boolean isValidated;
                    Long modelId = (Long) model.getValue(ANA_MODEL + "_id");
                    // validateModelVersion may reject the new model and quietly restore the old
                    // one. Only an accepted model clears the old parameters, rebuilds the grid
                    // with empty values, sets the default period and refreshes visibility.
                    isValidated = this.validateModelVersion(modelId, args);
                    if (isValidated) {
                        //清空查询参数值
                        this.clearQueryParamValueByModel(modelId);
                        this.initFilterGrid(modelId, true);
                        //默认期间
                        this.initPeriodDefaultValue(modelId);
                        this.setQueryControlVisible();
                    }
                    // This runs whether or not the model was accepted: table-head filter items are
                    // cleared from the current query parameter, which is then serialized to Base64
                    // and stored in the distributed cache under "report-query-param" plus the page
                    // id, so that column-header filters chosen for the previous model are dropped.
                    ReportQueryParam queryParam = getQueryParam();
                    queryParam.getFilter().getTableHeadFilterItems().clear();
                    CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("report-query-param",
                            new DistributeCacheHAPolicy(true, true)).put("report-query-param" + getPageCache().getPageId(), SerializationUtils.serializeToBase64(queryParam));
                    break;
                // The data range decides whether measures appear as grid columns (SOURCE leaves
                // them out), so the grid is rebuilt and its values are cleared.
                case "datarange":
                    Long modelIdVal = (Long) model.getValue(ANA_MODEL + "_id");
                    this.initFilterGrid(modelIdVal, true);
                    break;
                case ACCOUNT:
                    // Clearing the displayed names also clears the stored ids. A non-empty edit
                    // leaves the ids as they were.
                    String newValue = (String) args.getChangeSet()[0].getNewValue();
                    if (StringUtils.isEmpty(newValue)) {
                        model.setValue(ACCOUNT_STORAGE, null);
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            PluginExceptionHelper.showExceptionTip(e, this.getView());
        }
    }

    /**
     * Fills the period field with the period that contains today, taking at most one id (limit 1).
     * If nothing matches, the field is left as it was, and a non-database period type clears both
     * period fields.
     */
    private void initPeriodDefaultValue(Long modelId) {
        if (modelId == null || modelId == 0) {
            return;
        }
        AnalysisModelDimension analysisModelDimension = new AnalysisModelDimension(modelId);
        Dimension periodDimension = analysisModelDimension.getPeriodDim();
        DimensionTypeEnum dimensionType = periodDimension.getDimensionType();
        if (dimensionType.isDataBaseType()) {
            String srcEntityNum = periodDimension.getSrcEntityNum();
            // Adds the user's member permissions on the period dimension, so that the default
            // never falls outside what the F7 picker would offer.
            QFilter permissionFilter = executeF7Filter(periodDimension);

            if ("bd_period".equals(srcEntityNum)) {
                // Today's date is first normalized by DateUtil.getDataFormat and then must lie
                // between begindate and enddate. Adjustment periods are excluded.
                Date now = DateUtil.getDataFormat(new Date(), true);
                QFilter dateFilter = new QFilter("begindate", "<=", now)
                        .and(new QFilter("enddate", ">=", now));
                QFilter adjustFilter = new QFilter("isadjustperiod", "!=", "1");
                QFilter groupFilter = null;
                String typeField = periodDimension.getDimensionDy().getString("typefield");
                Object group = periodDimension.getDimensionDy().get("group_id");
                // The group condition is added only when the dimension defines both a type field
                // and a group.
                if (StringUtils.isNotBlank(typeField) && group != null) {
                    groupFilter = new QFilter(typeField, "=", group);
                }

                List<Object> objectList = QueryServiceHelper.queryPrimaryKeys(srcEntityNum, new QFilter[]{dateFilter, adjustFilter, groupFilter, permissionFilter}, null, 1);
                if (!kd.bos.util.CollectionUtils.isEmpty(objectList)) {
                    this.getModel().setValue(MUL_BD_PERIOD, objectList.toArray());
                }
            } else if ("psa_analysisperiod".equals(srcEntityNum)) {
                // Analysis periods must contain today, be leaves, not be adjustment periods and be
                // enabled.
                LocalDate now = LocalDate.now();
                QFilter filter = new QFilter("startdate", "<=", now)
                        .and("enddate", ">=", now)
                        .and("isleaf", "=", true).and("isadjust", "=", false)
                        .and("enable", "=", "1");
                List<Object> objectList = QueryServiceHelper.queryPrimaryKeys(srcEntityNum, new QFilter[]{filter, permissionFilter}, null, 1);
                if (!kd.bos.util.CollectionUtils.isEmpty(objectList)) {
                    this.getModel().setValue(MUL_PA_PERIOD, objectList.toArray());
                }
            }
        } else {
            this.getModel().setValue(MUL_BD_PERIOD, null);
            this.getModel().setValue(MUL_PA_PERIOD, null);
        }
    }

    /**
     * Turns on column filtering for every report column except the drill-down link column and,
     * when the data range is SOURCE, the model's measure columns. Dots in column names become
     * underscores, for example "org.number" becomes "org_number"; the regex escape is needed
     * because a bare dot would match any character.
     */
    @Override
    public void setSortAndFilter(List<SortAndFilterEvent> allColumns) {
        super.setSortAndFilter(allColumns);
        Set<String> excludeFields = new HashSet<>(8);
        excludeFields.add("field_review_detail");
        if(DataRangeEnum.SOURCE.getCode().equals(getFilterDataRange())){
            long modelId =getFilterModelId();
            // getFilterModelId returns 0 when no model is in the last query, and then no measures
            // are excluded.
            if(modelId!=0){
                AnalysisModelMeasure analysisModelMeasure = new AnalysisModelMeasure(Long.valueOf(modelId));
                excludeFields.addAll(analysisModelMeasure.getMeasureNumberList());
            }
        }
        for (SortAndFilterEvent column : allColumns) {
            if (excludeFields.contains(column.getColumnName())) {
                continue;
            }
            if (column.getColumnName().contains(".")){
                column.setColumnName(column.getColumnName().replaceAll("\\.","_"));
            }
            column.setFilter(true);
        }
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        try {
            // A linked query skips every check: the opener's custom QFilters are added to this
            // query parameter and the query goes straight to super.verifyQuery.
            if (isLinkQuery()) {
                ReportShowParameter fsp = (ReportShowParameter) getView().getFormShowParameter();
                ReportQueryParam reportQueryParam = fsp.getReportQueryParam();
                List<QFilter> customFilter = reportQueryParam.getCustomFilter();
                queryParam.getCustomFilter().addAll(customFilter);
                return super.verifyQuery(queryParam);
            }
            IReportView view = this.getView();
            FilterInfo filter = queryParam.getFilter();

            // Builds a summary of the chosen conditions while validating them. Each part is
            // written as label, full-width colon, value, full-width semicolon and two spaces. Any
            // failed check shows a tip and returns false before the summary is sent.
            StringBuilder sb = new StringBuilder();
            //分析体系
            DynamicObject anaSystem = (DynamicObject) filter.getFilterItem(ANA_SYSTEM).getValue();
            if (anaSystem == null) {
                view.showTipNotification(ResManager.loadKDString("分析体系不能为空。", "IBADataQueryReviewFormPlugin_1", "fi-psa-formplugin", new Object[0]));
                return false;
            }
            sb.append(new LocaleString(ResManager.loadKDString("分析体系", "IBADataQueryReviewFormPlugin_2", "fi-psa-formplugin", new Object[0]))).append('：').append(anaSystem.getString("name")).append("；  ");
            //分析模型
            DynamicObject anaModel = (DynamicObject) filter.getFilterItem(ANA_MODEL).getValue();
            if (anaModel == null) {
                view.showTipNotification(ResManager.loadKDString("分析模型不能为空。", "IBADataQueryReviewFormPlugin_3", "fi-psa-formplugin", new Object[0]));
                return false;
            }
            sb.append(new LocaleString(ResManager.loadKDString("分析模型", "IBADataQueryReviewFormPlugin_4", "fi-psa-formplugin", new Object[0]))).append('：').append(anaModel.getString("name")).append("；  ");

            // In the data-service preview, an empty period, date range or data range is allowed.
            boolean isDataService = isDataService();

            Long modelId = anaModel.getLong("id");
            AnalysisModelDimension analysisModelDimension = new AnalysisModelDimension(modelId);
            Dimension periodDimension = analysisModelDimension.getPeriodDim();
            DimensionTypeEnum periodDimensionType = periodDimension.getDimensionType();

            switch (periodDimensionType) {
                case DATABASE:
                case PERIOD:
                case ASSISTANTDATA:
                    //期间
                    String periodFieldNumber = getPeriodFieldNumber(periodDimension);
                    // Reads whichever period field getPeriodFieldNumber picks for this model.
                    Object periodObject = filter.getFilterItem(periodFieldNumber).getValue();
                    if (periodObject == null && !isDataService) {
                        view.showTipNotification(ResManager.loadKDString("期间不能为空。", "IBADataQueryReviewFormPlugin_5",
                                "fi-psa-formplugin", new Object[0]));
                        return false;
                    }
                    String periodName;
                    // A multi-select value gives names joined with a full-width comma, a single
                    // object gives its name, and a null value (possible only in the data-service
                    // preview) gives an empty string.
                    if (periodObject instanceof DynamicObjectCollection) {
                        periodName = ((DynamicObjectCollection) periodObject).stream().map(t -> {
                            return t.getString("name");
                        }).collect(Collectors.joining("，"));
                    } else if (periodObject == null) {
                        periodName = "";
                    } else {
                        periodName = ((DynamicObject) periodObject).getString("name");
                    }

                    sb.append(new LocaleString(ResManager.loadKDString("期间", "IBADataQueryReviewFormPlugin_6",
                            "fi-psa-formplugin", new Object[0]))).append('：').append(periodName).append("；  ");
                    break;
                case DATE:
                    //日期范围
                    Date startDate = (Date) queryParam.getFilter().getFilterItem("startdate").getValue();
                    Date endDate = (Date) queryParam.getFilter().getFilterItem("enddate").getValue();
                    // Both dates are required unless in the data-service preview. There a missing
                    // date prints as empty on its side of " ~ ".
                    if ((startDate != null && endDate != null) || isDataService) {
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                        sb.append(new LocaleString(ResManager.loadKDString("日期范围", "IBADataQueryReviewFormPlugin_8",
                                "fi-psa-formplugin", new Object[0]))).append('：')
                                .append(startDate == null ? "" : simpleDateFormat.format(startDate)).append(" ~ ")
                                .append(endDate == null ? "" : simpleDateFormat.format(endDate)).append("；  ");
                        break;
                    }
                    view.showTipNotification(ResManager.loadKDString("请按要求填写日期范围。", "IBADataQueryReviewFormPlugin_7",
                            "fi-psa-formplugin", new Object[0]));
                    return false;
                // Other period types add nothing and are not validated here;
                // setQueryControlVisible has already thrown for them.
                default:
                    break;
            }

            //组织
            DynamicObjectCollection orgCol = (DynamicObjectCollection) filter.getFilterItem(ORG).getValue();
            if (!kd.bos.util.CollectionUtils.isEmpty(orgCol)) {
                sb.append(new LocaleString(ResManager.loadKDString("组织",
                        "IBADataQueryReviewFormPlugin_9", "fi-psa-formplugin", new Object[0]))).append('：')
                        .append(orgCol.stream().map(p -> p.getString("name")).collect(Collectors.joining("，"))).append("；  ");
            }
            String dataRange = (String) filter.getFilterItem("datarange").getValue();
            if (StringUtils.isEmpty(dataRange) && !isDataService) {
                view.showTipNotification(ResManager.loadKDString("请选择“数据范围”。", "IBADataQueryReviewFormPlugin_10", "fi-psa-formplugin", new Object[0]));
                return false;
            }
            // Sends the summary text to the filter control's client-side updateSearchCondition
            // before the base validation runs.
            IClientViewProxy clientViewProxy = view.getService(IClientViewProxy.class);
            clientViewProxy.preInvokeControlMethod("reportfilterap", "updateSearchCondition", new Object[]{sb.toString()});
            return super.verifyQuery(queryParam);
        } catch (Exception e) {
            PluginExceptionHelper.showExceptionTip(e, this.getView());
        }
        // Reached only after an exception, which has already been shown as a tip.
        return false;
    }

    @SuppressWarnings("all")
    private boolean validateModelVersion(Long modelId, PropertyChangedArgs e) {
        // A model id of 0 (cleared) is always accepted. A non-blank message from
        // ValidatorTipsUtil.isModelNewVersion rejects the change: the old value is restored
        // between beginInit and endInit, so that propertyChanged does not fire again, and the
        // message is shown.
        if (modelId != 0L) {
            String modelNewVersionMsg = ValidatorTipsUtil.isModelNewVersion(modelId);
            if (StringUtils.isNotBlank(modelNewVersionMsg)) {
                Object oldValue = e.getChangeSet()[0].getOldValue();
                this.getModel().beginInit();
                this.getModel().setValue(ANA_MODEL, oldValue);
                this.getModel().endInit();
                this.getView().showTipNotification(modelNewVersionMsg);
                return false;
            }
        }
        return true;
    }

    /**
     * 切换模型时，清空查询参数的值
     */
    private void clearQueryParamValueByModel(Long modelId) {
        // Clears every field whose valid values depend on the model: both period fields, the
        // dates, the organizations and the account pair. The system and the data range are kept.
        this.getModel().setValue(MUL_BD_PERIOD, null);
        this.getModel().setValue(MUL_PA_PERIOD, null);
        this.getModel().setValue(DATE_RANGE_START, null);
        this.getModel().setValue(DATE_RANGE_END, null);
        this.getModel().setValue(ORG, null);
        this.getModel().setValue(ACCOUNT, null);
        this.getModel().setValue(ACCOUNT_STORAGE, null);
    }

    /**
     * 初始化筛选列
     */
    private void initFilterGrid(Long modelId, boolean isClearValue) {
        // With no model, or with a model whose table is not created (which also shows a tip), the
        // grid is reset to no entity, no columns and an empty condition, and the method returns.
        DynamicObject model = null;
        if (modelId != null && modelId != 0) {
            model = BusinessDataServiceHelper.loadSingleFromCache(modelId, "psa_analysismodel");
        }

        ModelBusinessDynamic modelBusinessDynamic = null;
        if (model == null) {
            FilterGrid filterGrid = this.getControl("filtergridap");
            filterGrid.setEntityNumber(null);
            filterGrid.setFilterColumns(new ArrayList(1));
            filterGrid.SetValue(new FilterCondition());
            this.getView().updateView("filtergridap");
            return;
        } else {
            modelBusinessDynamic = ModelBusinessDynamic.create(model);
            if (!ModelTableHelper.isTableCreated(modelBusinessDynamic)) {
                this.getView().showTipNotification(ResManager.loadKDString("该模型还没有数据表，请先建表。", "IBADataQueryReviewFormPlugin_11", "fi-psa-formplugin", new Object[0]));
                FilterGrid filterGrid = this.getControl("filtergridap");
                filterGrid.setEntityNumber(null);
                filterGrid.setFilterColumns(new ArrayList(1));
                filterGrid.SetValue(new FilterCondition());
                this.getView().updateView("filtergridap");
                return;
            }
        }

        //查询汇总表的筛选列
        String summaryEntityNum = modelBusinessDynamic.getTableNumber();
        List<String> filterFieldKeys = new ArrayList();
        AnalysisModelDimension analysisModelDimension = new AnalysisModelDimension(model);
        for (Dimension dimension : analysisModelDimension.getDimensionMap().values()) {
            // Only dimensions whose necessity is null become grid columns.
            if (dimension.getNecessity() != null) {
                continue;
            }
            String dimensionNumber = dimension.getNumber();
            // A database-type dimension adds one "dimension.field" key per comma-separated field
            // number; for example dimension customer with fields "number,name" gives
            // customer.number and customer.name. Other types add just the dimension number.
            if (dimension.getDimensionType().isDataBaseType()) {
                String fieldNumbers = dimension.getFieldNumbers();
                if (StringUtils.isNotEmpty(fieldNumbers)) {
                    String[] fieldNumberSplit = fieldNumbers.split(",");
                    for (String fieldNumber : fieldNumberSplit) {
                        filterFieldKeys.add(String.format("%1$s.%2$s", dimensionNumber, fieldNumber));
                    }
                }
            } else {
                filterFieldKeys.add(dimensionNumber);
            }
        }
        AnalysisModelMeasure analysisModelMeasure = new AnalysisModelMeasure(model);
        String dataRange=  (String) getModel().getValue("datarange");
        // Measures become filter columns unless the data range is SOURCE, which matches
        // setSortAndFilter excluding measure columns in that case.
        if(!DataRangeEnum.SOURCE.getCode().equals(dataRange)){
            for (Measure measure : analysisModelMeasure.getMeasureMap().values()) {
                filterFieldKeys.add(measure.getNumber());
            }
        }
        FilterGrid filterGrid = this.getControl("filtergridap");
        filterGrid.setEntityNumber(summaryEntityNum);
        filterGrid.setFilterColumns(this.getFilterColumns(analysisModelMeasure, summaryEntityNum, filterFieldKeys));
        // When false, the condition already in the grid survives the column rebuild.
        if (isClearValue) {
            filterGrid.SetValue(new FilterCondition());
        }
        this.getView().updateView("filtergridap");
    }

    /**
     * Starts from the platform's filter columns for the summary entity and keeps, in entity order,
     * those whose fieldName is among the wanted keys. For measure columns the compare types listed
     * in removeTypes are removed from the column's own list. Enum items are then trimmed by the
     * user's member permissions.
     */
    private List<Map<String, Object>> getFilterColumns(AnalysisModelMeasure analysisModelMeasure, String entityNumber, List<String> filterFieldKeys) {
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityNumber);
        List<Map<String, Object>> originFilterColumns = new EntityTypeUtil().getFilterColumns(entityType);
        Set<String> measureNumberSet = new HashSet<>(analysisModelMeasure.getMeasureNumberList());
        Set<String> filterFieldKeySet = new HashSet<>(filterFieldKeys);
        List<Map<String, Object>> finalFilterColumns = new ArrayList<>(16);
        for (Map<String, Object> allFilterColumn : originFilterColumns) {
            String fieldName = (String) allFilterColumn.get("fieldName");
            if (filterFieldKeySet.contains(fieldName)) {
                if (measureNumberSet.contains(fieldName)) {
                    List<CompareTypeDto> compareTypeDTOs = (List<CompareTypeDto>)FAFUtils.cast(allFilterColumn.get("compareTypes"));
                    compareTypeDTOs.removeIf(dto-> ArrayUtils.contains(removeTypes,dto.getId()));
                }
                executeEnumTypeMemberFilter(allFilterColumn, fieldName);
                finalFilterColumns.add(allFilterColumn);
            }
        }
        return finalFilterColumns;
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent clickEvent) {
        try {
            // The table check runs before the field-name check, so a click on any hyperlink in a
            // model without a table shows the tip.
            if (!validateModelTable()) {
                return;
            }
            // The model, data range and shownumber come from the last executed query, not from the
            // fields as currently edited.
            String fieldName = clickEvent.getFieldName();
            DynamicObject rowData = clickEvent.getRowData();
            ReportQueryParam queryParam = getQueryParam();
            long modelId = getFilterModelId();
            //得到汇总表中的id
            long summaryId = rowData.getLong("id");
            //执行穿透
            if (!"field_review_detail".equals(fieldName)) {
                return;
            }
            // The detail form opens only when PADataReviewHelper confirms that this summary row
            // has details. It receives the single summary id.
            if (PADataReviewHelper.checkSummaryDetailsExist(this.getView(), modelId, summaryId)) {
                FilterItemInfo shownumber = queryParam.getFilter().getFilterItem("shownumber");
                // A missing shownumber item counts as false.
                boolean showDimNumber = shownumber != null ? shownumber.getBoolean() : false;
                String dataRange = getFilterDataRange();
                FAFDataQueryDetailDTO queryDetailDTO = new FAFDataQueryDetailDTO();
                queryDetailDTO.setModelId(modelId);
                queryDetailDTO.setSummaryIds(Collections.singletonList(summaryId));
                queryDetailDTO.setShowNumber(showDimNumber);
                queryDetailDTO.setDataRange(dataRange);
                DataQueryDetailFormPlugin.showForm(this, queryDetailDTO);
            }
        } catch (Exception e) {
            PluginExceptionHelper.showExceptionTip(e, this.getView());
        }
    }

    private boolean validateModelTable() {
        // Uses the model from the last query; with none the id is 0 and the check goes to
        // ModelTableHelper with 0.
        long modelId = getFilterModelId();
        if (!ModelTableHelper.isTableCreated(Long.valueOf(modelId))) {
            this.getView().showTipNotification(ResManager.loadKDString("该模型还没有数据表，请先建表。", "IBADataQueryReviewFormPlugin_11", "fi-psa-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    private long getFilterModelId() {
        // Any failure while reading, such as no query yet or an empty model item, yields 0.
        long modelId = 0L;
        try {
            modelId = ((DynamicObject) getQueryParam().getFilter().getFilterItem("anamodel").getValue()).getLong("id");
        } catch (Exception e) {
        }
        return modelId;
    }

    private String getFilterDataRange() {
        try {
            // Any failure while reading yields an empty string, which matches no DataRangeEnum
            // code.
            return (String) getQueryParam().getFilter().getFilterItem("datarange").getValue();
        } catch (Exception ignore) {
            return "";
        }
    }

    /**
     * 显示明细数据钻取表单
     */
    public static void showForm(AbstractFormPlugin formPlugin, FAFDataQueryReviewFormPluginDTO dto) {
        // Entry point for other plugins. It opens this form in a new main tab, marks it as a
        // linked report, and copies the DTO into the custom parameters that
        // initByFormShowParameter and afterBindData read back under the same keys. Failures are
        // rethrown as KDBizException.
        try {
            ReportShowParameter reportShowParameter = new ReportShowParameter();
            reportShowParameter.setFormId(FORMID);
            reportShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // 设置关联报表的标志
            reportShowParameter.setLinkQuery(true);
            reportShowParameter.getCustomParams().put(ANA_SYSTEM, dto.getSystemId());
            reportShowParameter.getCustomParams().put(ANA_MODEL, dto.getModelId());
            reportShowParameter.getCustomParams().put(ORG, dto.getOrgIds());
            reportShowParameter.getCustomParams().put(PERIOD, dto.getPeriodId());
            reportShowParameter.getCustomParams().put(DATE_RANGE_START, dto.getStartDate());
            reportShowParameter.getCustomParams().put(DATE_RANGE_END, dto.getEndDate());
            reportShowParameter.getCustomParams().put(ACCOUNT_STORAGE, dto.getAccountIds());
            reportShowParameter.getCustomParams().put(ORIGIN_FILTER_JSON, dto.getOriginFilterJson());
            reportShowParameter.getCustomParams().put(FILTER_GRID_COLUMN, dto.getFilterGridColumn());
            reportShowParameter.getCustomParams().put(AUTO_SEARCH, dto.isAutoSearch());
            reportShowParameter.getCustomParams().put(DATASERVICE_FILTER_JSON, dto.getDataServiceFilterJson());
            formPlugin.getView().showForm(reportShowParameter);
        } catch (Exception e) {
            PluginExceptionHelper.throwKDBizException(e);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Unlike most handlers in this class, which show errors as tips, this one rethrows them.
        String clickKey = ((Control) evt.getSource()).getKey();
        try {
            if (ACCOUNT.equals(clickKey)) {
                this.clickSetAccountVal();
            }
        } catch (Exception e) {
            PluginExceptionHelper.throwKDBizException(e);
        }
    }

    public void clickSetAccountVal() {
        // The stored id text is passed to the picker along with the filters. A model must be
        // chosen first.
        String valuetext = (String) this.getModel().getValue(ACCOUNT_STORAGE);
        Long modelId = (Long) this.getModel().getValue(ANA_MODEL + "_id");
        if (FAFUtils.idIsNull(modelId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择分析模型。", "IBADataQueryReviewFormPlugin_12", "fi-psa-formplugin", new Object[0]));
            return;
        }
        AnalysisModelDimension analysisModelDimension = new AnalysisModelDimension(modelId);
        Dimension accountDim = analysisModelDimension.getAccountDim();
        if (accountDim == null) {
            return;
        }
        // Only database-type account dimensions with a source entity get a picker. Its list is
        // limited by both the dimension's own F7 filter and the user's member permissions.
        if (accountDim.getDimensionType().isDataBaseType() && StringUtils.isNotEmpty(accountDim.getSrcEntityNum())) {
            List<QFilter> qFilters = new ArrayList<>(2);
            QFilter f7QFilter = FAFDataQueryHelper.getDimensionF7SelectQFilter(accountDim.getDimensionDy());
            qFilters.add(f7QFilter);
            qFilters.add(executeF7Filter(accountDim));
            showF7FilterForm(accountDim.getSrcEntityNum(), qFilters, valuetext);
        }
    }

    private void showF7FilterForm(String formId, List<QFilter> qFilters, String valuetext) {
        // The given filters are appended to the list filter, and the close callback carries
        // ACTION_SET_ACCOUNT so that closedCallBack can recognize the result.
        ListShowParameter lsf = BaseDataUtil.createF7ShowParameter(formId, true, valuetext);
        ListFilterParameter lfp = lsf.getListFilterParameter();
        lfp.getQFilters().addAll(qFilters);
        lsf.setCloseCallBack(new CloseCallBack(this, ACTION_SET_ACCOUNT));
        this.getView().showForm(lsf);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        try {
            // TagTextFiledData writes the returned selection into both the name field and the id
            // field.
            if (ACTION_SET_ACCOUNT.equals(actionId)) {
                TagTextFiledData filedData = new TagTextFiledData(ACCOUNT, ACCOUNT_STORAGE);
                filedData.callBackValue(evt.getReturnData());
                filedData.fillValue(getModel());
            }
        } catch (Exception e) {
            PluginExceptionHelper.throwKDBizException(e);
        }
    }

    /**
     * 组织、期间、分析模型字段的F7选择事件
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent selectEvent) {
        // The organization and period pickers need a model first. The organization list is limited
        // to the user's permitted organizations (all permitted gives 1=1), ANDed with the member
        // filter of the organization dimension. A period picker is filtered only when its field
        // matches the model's period field; otherwise no filter is added.
        String fieldKey = selectEvent.getProperty().getName();
        try {
            if (ORG.equals(fieldKey) || MUL_BD_PERIOD.equals(fieldKey) || MUL_PA_PERIOD.equals(fieldKey)) {
                Long anaModelId = (Long) this.getModel().getValue(ANA_MODEL + "_id");
                if (anaModelId == null || anaModelId == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择分析模型。", "IBADataQueryReviewFormPlugin_12", "fi-psa-formplugin", new Object[0]));
                    selectEvent.setCancel(true);
                    return;
                }
                AnalysisModelDimension analysisModelDimension = new AnalysisModelDimension(anaModelId);
                QFilter qfilter = null;
                Dimension dimension = null;
                if (ORG.equals(fieldKey)) {
                    // The permission lookup here uses a fixed form id and app id rather than the
                    // current view's values.
                    OrgHelper.PermOrgResult permOrgResult = OrgHelper.getPermOrgSet("psa_data_query", "psa");
                    if (permOrgResult.hasAllOrgPerm()) {
                        qfilter =  QFilter.of("1=1");
                    } else {
                        qfilter = new QFilter("id", "in", permOrgResult.getPermOrgs());
                    }
                    qfilter = executeF7Filter(analysisModelDimension.getOrgDim()).and(qfilter);
                } else if (MUL_BD_PERIOD.equals(fieldKey) || MUL_PA_PERIOD.equals(fieldKey)) {
                    dimension = analysisModelDimension.getPeriodDim();
                    String periodFieldNumber = getPeriodFieldNumber(dimension);
                    if (fieldKey.equals(periodFieldNumber)) {
                        qfilter = FAFDataQueryHelper.getDimensionF7SelectQFilter(dimension.getDimensionDy());
                        qfilter = executeF7Filter(analysisModelDimension.getPeriodDim()).and(qfilter);
                    }
                }
                if (qfilter != null)
                    selectEvent.getCustomQFilters().add(qfilter);
                return;
            } else if (!ANA_MODEL.equals(fieldKey)) {
                return;
            }
            // The model picker needs a system. It lists only models of that system whose table has
            // been created, and it replaces the list filter rather than adding to it.
            DynamicObject anaSystem = (DynamicObject) getModel().getValue(ANA_SYSTEM);
            if (anaSystem != null) {
                QFilter systemFilter = new QFilter("analysis_system", "=", anaSystem.getLong("id"));
                QFilter tableFilter = ModelTableHelper.tableCreatedQFilter();

                ListShowParameter showParameter = (ListShowParameter) selectEvent.getFormShowParameter();
                showParameter.getListFilterParameter().setFilter(systemFilter.and(tableFilter));
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择分析体系。", "IBADataQueryReviewFormPlugin_13", "fi-psa-formplugin", new Object[0]));
                selectEvent.setCancel(true);
            }
        } catch (Exception e) {
            PluginExceptionHelper.showExceptionTip(e, this.getView());
        }
    }

    /**
     * 筛选列的showForm事件
     */
    @Override
    public void beforeF7Select(BeforeFilterF7SelectEvent selectEvent) {
        try {
            // Grid field names have the form "dimension.field"; only names with exactly two parts
            // are handled. The dimension is loaded by number within the current system. For the
            // BCM and EPM source types, the filter uses the import model and dimension from the
            // first mapping found. NEW combines the member permissions with the dimension's F7
            // filter. Other types leave the filter null.
            String[] fieldNameSplit = selectEvent.getFieldName().split("\\.");
            if (fieldNameSplit.length == 2) {
                DynamicObject dimension = BusinessDataServiceHelper.loadSingleFromCache("psa_dimension",
                        new QFilter[]{new QFilter("number", "=", fieldNameSplit[0]),
                                new QFilter("system", "=", getModel().getValue("anasystem_id"))});
                QFilter filter = null;
                // 导入系统来源,编码-名称字段映射，维度获取
                ImportSystemSourceTypeEnum systemSourceTypeEnum =  ImportSystemSourceTypeEnum.getEnumByCode(dimension.getString("systemsource"));
                switch (systemSourceTypeEnum) {
                    case BCM:
                    case EPM:
                        DynamicObjectCollection dimensionMappings = FAFDimensionHelper
                                .queryDimensionMappingByDimensionIds(M.objectArraylist(dimension.getLong("id")), systemSourceTypeEnum);
                        if (!kd.bos.util.CollectionUtils.isEmpty(dimensionMappings)) {
                            filter = new QFilter("model.id", "=", dimensionMappings.get(0).getLong("immodel"))
                                    .and(new QFilter("dimension", "=", dimensionMappings.get(0).getLong("imdimension")));
                        }
                        break;
                    case NEW:
                        filter = executeF7Filter(new Dimension(dimension)).and(FAFDataQueryHelper.getDimensionF7SelectQFilter(dimension));
                        break;
                    default:
                        break;
                }
                selectEvent.getCustomQFilters().add(filter);
            }
        } catch (Exception e) {
            PluginExceptionHelper.showExceptionTip(e, this.getView());
        }
    }

    /**
     * Clears the grid's current rows, then copies the rows from the origin JSON with every
     * FilterValue id set to null. It then appends one AND row for each non-empty entry of the
     * grid-column JSON. Failures are only logged, and in that case the grid value is not pushed.
     */
    private void buildCommonFilter(String originFilterJson, String filterGridColumnJson) {
        try {
            FilterGrid filterGrid = this.getControl("filtergridap");
            // The condition is taken from the grid state and changed in place; SetValue at the end
            // pushes it back.
            FilterCondition filterCondition = filterGrid.getFilterGridState().getFilterCondition();
            List<SimpleFilterRow> filterRow = filterCondition.getFilterRow();
            filterRow.clear();
            if (StringUtils.isNotEmpty(originFilterJson)) {
                FilterCondition originFilterCondition = SerializationUtils.fromJsonString(originFilterJson, FilterCondition.class);
                List<SimpleFilterRow> originFilterRow = originFilterCondition.getFilterRow();
                if (originFilterRow != null && !originFilterRow.isEmpty()) {
                    for (SimpleFilterRow simpleFilterRow : originFilterRow) {
                        SimpleFilterRow newCopyValueFilter = new SimpleFilterRow();
                        List<FilterValue> filterValueList = simpleFilterRow.getValue();
                        if (filterValueList != null && !filterValueList.isEmpty()) {
                            for (FilterValue filterValue : filterValueList) {
                                filterValue.setId(null);
                            }
                            newCopyValueFilter.setValue(filterValueList);
                        }
                        newCopyValueFilter.setLogic(simpleFilterRow.getLogic());
                        newCopyValueFilter.setFieldName(simpleFilterRow.getFieldName());
                        newCopyValueFilter.setCompareType(simpleFilterRow.getCompareType());
                        newCopyValueFilter.setCompareTypeDesc(simpleFilterRow.getCompareTypeDesc());
                        newCopyValueFilter.setEntityNumber(simpleFilterRow.getEntityNumber());
                        newCopyValueFilter.setLeftBracket(simpleFilterRow.getLeftBracket());
                        newCopyValueFilter.setRightBracket(simpleFilterRow.getRightBracket());
                        filterRow.add(newCopyValueFilter);
                    }
                }
            }
            if (StringUtils.isNotEmpty(filterGridColumnJson)) {
                // The TypeReference keeps the generic types, so item1 comes back as a
                // DimensionTypeEnum and item2 as a list.
                Map<String, Tuple<DimensionTypeEnum, List<Object>>> filterGridColumn = JSON.parseObject(filterGridColumnJson,
                        new TypeReference<Map<String, Tuple<DimensionTypeEnum, List<Object>>>>() {
                        }, new Feature[0]);
                if (filterGridColumn != null && !filterGridColumn.isEmpty()) {
                    for (Map.Entry<String, Tuple<DimensionTypeEnum, List<Object>>> entry : filterGridColumn.entrySet()) {
                        String key = entry.getKey();
                        Tuple<DimensionTypeEnum, List<Object>> typeAndMember = entry.getValue();
                        List<Object> dimensionValueList = typeAndMember.item2;

                        if (dimensionValueList == null || dimensionValueList.isEmpty()) {
                            continue;
                        }
                        SimpleFilterRow simpleFilterRow = new SimpleFilterRow();
                        simpleFilterRow.setLogic("0");
                        // Database and auxiliary-data columns filter on the member number, for
                        // example customer becomes customer.number. Other types use the key as it
                        // is.
                        switch (typeAndMember.item1) {
                            case DATABASE:
                            case ASSISTANTDATA:
                                simpleFilterRow.setFieldName(key + ".number");
                                break;
                            default:
                                simpleFilterRow.setFieldName(key);
                                break;
                        }
                        // Several values use an IN row (CHECKBOXIN for DENUMS), for example
                        // customer with [C01, C02] gives customer.number IN C01, C02. A single
                        // literal "null" gives an is-null row with no value. Any other single
                        // value gives an equal row (CHECKBOXEQUAL for DENUMS).
                        if (dimensionValueList.size() > 1) {
                            simpleFilterRow.setCompareType(DimensionTypeEnum.DENUMS == typeAndMember.item1 ? CompareTypeEnum.CHECKBOXIN.getId() : CompareTypeEnum.IN.getId());
                            List<FilterValue> valueList = new ArrayList<>(dimensionValueList.size());
                            for (Object obj : dimensionValueList) {
                                FilterValue filterValue = new FilterValue();
                                filterValue.setValue(obj);
                                valueList.add(filterValue);
                            }
                            simpleFilterRow.setValue(valueList);
                        } else {
                            if ("null".equals(dimensionValueList.get(0))) {
                                simpleFilterRow.setCompareType(DimensionTypeEnum.DENUMS == typeAndMember.item1 ? CompareTypeEnum.COMBOBOXISNULL.getId() : CompareTypeEnum.ISNULL.getId());
                            } else {
                                simpleFilterRow.setCompareType(DimensionTypeEnum.DENUMS == typeAndMember.item1 ? CompareTypeEnum.CHECKBOXEQUAL.getId() : CompareTypeEnum.EQUAL.getId());
                                FilterValue filterValue = new FilterValue();
                                filterValue.setValue(dimensionValueList.get(0));
                                List<FilterValue> valueList = new ArrayList<>(1);
                                valueList.add(filterValue);
                                simpleFilterRow.setValue(valueList);
                            }
                        }
                        filterRow.add(simpleFilterRow);
                    }
                }
            }
            filterGrid.SetValue(filterCondition);
        } catch (Exception e) {
            logger.error("FAFDataQueryReviewFormPlugin build common filter error", e);
        }
    }

    public static String getPeriodFieldNumber(Dimension periodDim) {
        // Non-database period types always return MUL_BD_PERIOD. Database types map bd_period to
        // MUL_BD_PERIOD and psa_analysisperiod to MUL_PA_PERIOD; any other source entity throws.
        String periodFieldNumber = MUL_BD_PERIOD;
        if (periodDim.getDimensionType().isDataBaseType()) {
            String srcEntityNum = periodDim.getSrcEntityNum();
            switch (srcEntityNum) {
                case "bd_period":
                    periodFieldNumber = MUL_BD_PERIOD;
                    break;
                case "psa_analysisperiod":
                    periodFieldNumber = MUL_PA_PERIOD;
                    break;
                default:
                    throw new KDBizException("period type error");
            }
        }
        return periodFieldNumber;
    }

    private boolean isLinkQuery() {
        // True only when the show parameter carries a report query parameter whose custom
        // parameters contain from_linkquery.
        ReportShowParameter fsp = (ReportShowParameter) getView().getFormShowParameter();
        ReportQueryParam reportQueryParam = fsp.getReportQueryParam();
        if (reportQueryParam != null) {
            Map<String, Object> customParam = reportQueryParam.getCustomParam();
            return customParam.containsKey("from_linkquery");
        }
        return false;
    }

    /**
     * 根据选择的分析体系，获取_权限分配明细 数据，设置到页面缓存
     */
    private UserDimMemPermission loadDimPermissionToPageCache() {
        // With no system the cached entry is removed and null is returned. Otherwise the current
        // user's permissions for the system are queried, stored as JSON under
        // USER_DIM_PERMISSION_KEY and returned.
        DynamicObject anaSystem = (DynamicObject) getModel().getValue("anasystem");
        if (Objects.isNull(anaSystem)) {
            getPageCache().remove(USER_DIM_PERMISSION_KEY);
            return null;
        }
        /**
         * 获取当前用户，分析体系，查询维度成员权限明细
         */
        Long currentUserId = RequestContext.get().getCurrUserId();
        Long sysPk = ((DynamicObject) getModel().getValue("anasystem")).getLong("id");
        UserDimMemPermission dimMemPermission = DimMemPermissionServiceHelper.queryAllDimPerm(currentUserId, sysPk);
        getPageCache().put(USER_DIM_PERMISSION_KEY, JSON.toJSONString(dimMemPermission));
        return dimMemPermission;
    }

    /**
     * 从页面缓存中，获取维度成员权限明细
     */
    private UserDimMemPermission getDimPermissionFormPageCache() {
        // On a cache hit the JSON is parsed again on every call. On a miss the permissions are
        // reloaded, which gives null when no system is chosen.
        String permissionJson = getPageCache().get(USER_DIM_PERMISSION_KEY);
        if (StringUtils.isNotEmpty(permissionJson)) {
            return JSON.parseObject(permissionJson, UserDimMemPermission.class);
        }
        return loadDimPermissionToPageCache();
    }

    /**
     * 维度 字段过滤
     */
    private QFilter executeF7Filter(Dimension dimension) {
        // Starts from 1=1, which allows everything. A null dimension, no permissions, or
        // permissions marked undefined leave it unrestricted.
        QFilter filter = QFilter.of("1=1");
        if (Objects.isNull(dimension)) {
            return filter;
        }
        UserDimMemPermission dimPermissionFormPageCache = getDimPermissionFormPageCache();
        if (dimPermissionFormPageCache == null || dimPermissionFormPageCache.getUndefine()) {
            return filter;
        }

        for (java.util.Map.Entry<String, DimMemPermission> dimMemPermissionEntry : dimPermissionFormPageCache.getPermissions().entrySet()) {

            String key = dimMemPermissionEntry.getKey();
            DimMemPermission valueDimMemPermission = dimMemPermissionEntry.getValue();
            String dimNumber = dimension.getNumber();
            // Only the entry keyed by this dimension's number applies, and an entry with full
            // access adds no condition.
            if (!key.equals(dimNumber)) {
                continue;
            }
            if (valueDimMemPermission.getAll() == true) {
                continue;
            }
            DimensionTypeEnum dimensionType = dimension.getDimensionType();
            switch (dimensionType) {
                case DATABASE:
                case PERIOD:
                case ASSISTANTDATA:
                    // The in and not-in lists are ANDed on id; for example in [5, 6] and not-in []
                    // gives 1=1 AND id in (5, 6). When both lists are empty and getNotDiff is
                    // true, the whole filter becomes 1=-1, which matches no row.
                    if (kd.bos.util.CollectionUtils.isNotEmpty(valueDimMemPermission.getIn())) {
                        filter = filter.and(new QFilter("id", "in", valueDimMemPermission.getIn()));
                    }
                    if (kd.bos.util.CollectionUtils.isNotEmpty(valueDimMemPermission.getNotIn())) {
                        filter = filter.and(new QFilter("id", "not in", valueDimMemPermission.getNotIn()));
                    }
                    if(kd.bos.util.CollectionUtils.isEmpty(valueDimMemPermission.getIn())&&
                            kd.bos.util.CollectionUtils.isEmpty(valueDimMemPermission.getNotIn())&&valueDimMemPermission.getNotDiff()){
                        filter = QFilter.of("1=-1");
                    }
                    break;
                default:
                    //枚举类型不过滤
                    break;
            }
        }
        return filter;
    }

    /**
     * 字段为枚举类型时，赋值需要控制维度成员权限
     */
    private void executeEnumTypeMemberFilter(Map<String, Object> allFilterColumn, String fieldName) {
        // Trims the enum items, in place, of the grid column whose fieldName equals a permission
        // key. An entry with full access is skipped. Otherwise an item stays only if it is in the
        // in list; if the in list is empty, items in the not-in list are dropped; if both lists
        // are empty, every item is removed. For example, in [A] with items A and B keeps only A.
        UserDimMemPermission dimPermissionFormPageCache = getDimPermissionFormPageCache();
        if (dimPermissionFormPageCache == null || dimPermissionFormPageCache.getUndefine()) {
            return;
        }
        for (java.util.Map.Entry<String, DimMemPermission> memPermissionEntry : dimPermissionFormPageCache.getPermissions().entrySet()) {
            String key = memPermissionEntry.getKey();
            DimMemPermission dimMemPermission = memPermissionEntry.getValue();
            if (key.equals(fieldName)) {
                String type = (String) allFilterColumn.get("type");
                List<ValueMapItem> items = (ArrayList<ValueMapItem>) allFilterColumn.get("items");
                if (dimMemPermission.getAll() == true) {
                    continue;
                }
                if (type.equals("enum") && kd.bos.util.CollectionUtils.isNotEmpty(items)) {
                    items.removeIf(item -> {
                        if (kd.bos.util.CollectionUtils.isNotEmpty(dimMemPermission.getIn())) {
                            return !dimMemPermission.getIn().contains(item.getValue());
                        } else if (kd.bos.util.CollectionUtils.isNotEmpty(dimMemPermission.getNotIn())) {
                            return dimMemPermission.getNotIn().contains(item.getValue());
                        }
                        return true;
                    });
                }
            }
        }
    }

    private boolean isDataService() {
        // True when the parent view's entity is psa_dataservicepreview.
        return "psa_dataservicepreview".equals(this.getView().getParentViewNoPlugin().getEntityId());
    }
}
