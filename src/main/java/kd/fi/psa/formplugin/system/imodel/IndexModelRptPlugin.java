/*
 * Runs a report page that queries index-model results, with analysis system and index model as
 * required filters and a time filter chosen by the model's period type. When the model changes,
 * changeIndexModel shows one of period, period2 or daterange plus org, and rebuilds the common
 * filter grid from the model's dimensions. When the page opens with the "OpenIndexModelEventParam"
 * custom parameter, the filters are pre-filled and a search runs. When its parent view is
 * psa_dataservicepreview, the filters are locked and the parent's custom filters are merged.
 * Clicking a non-zero index value collects matching summary ids and opens the data query detail
 * form.
 */
package kd.fi.psa.formplugin.system.imodel;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.IReportView;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.events.SortAndFilterEvent;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.psa.business.base.bservice.BusinessDynamicFactory;
import kd.fi.psa.business.base.bservice.index.EIndex;
import kd.fi.psa.business.base.bservice.index.Index;
import kd.fi.psa.business.base.bservice.index.IndexSourceModel;
import kd.fi.psa.business.base.bservice.system.Dimension;
import kd.fi.psa.business.base.dataquery.dto.FAFDataQueryDetailDTO;
import kd.fi.psa.business.base.designer.model.IndexModelBusinessDynamic;
import kd.fi.psa.business.base.designer.model.ModelBusinessDynamic;
import kd.fi.psa.common.base.bservice.BusinessCRCondition;
import kd.fi.psa.common.base.designer.enums.FieldLang;
import kd.fi.psa.common.base.dto.ChangeDataDTO;
import kd.fi.psa.common.base.enums.DataRangeEnum;
import kd.fi.psa.common.base.enums.FAFDimensionTypeEnum;
import kd.fi.psa.common.base.fas.enums.FAFComparisonEnum;
import kd.fi.psa.common.base.fas.enums.IndexModelPeriodType;
import kd.fi.psa.common.base.helper.OrgHelper;
import kd.fi.psa.common.base.util.CollectionUtils;
import kd.fi.psa.formplugin.bservice.helper.ViewHelper;
import kd.fi.psa.formplugin.system.dataquery.DataQueryDetailFormPlugin;
import kd.fi.psa.formplugin.system.dataquery.DataQueryReviewListPlugin;

/**
 * 指标模型报表页面插件
 */
public class IndexModelRptPlugin extends AbstractReportFormPlugin
        implements BeforeFilterF7SelectListener, BeforeF7SelectListener, HyperLinkClickListener {

    /**
     * Shared logger for filter-grid rebuild errors and for the hyperlink drill-down trace and
     * query failures.
     */
    private static final Log logger = LogFactory.getLog(IndexModelRptPlugin.class);

    /**
     * The plugin implements both F7 listener interfaces. The "period" field reaches the
     * BeforeF7SelectEvent overload and the filter grid reaches the BeforeFilterF7SelectEvent
     * overload, and report-list hyperlink clicks reach hyperLinkClick.
     */
    @Override
    public void registerListener(EventObject evt) {
        // 添加菜单点击事件
        this.addItemClickListeners(new String[]{"toolbarap"});
        // 时间过滤基础资料
        BasedataEdit periodF7 = this.getControl("period");
        // Only "period" gets this listener, so the "period2" lookup gets no period-type filter
        // from this plugin.
        periodF7.addBeforeF7SelectListener(this);
        // 绑定公共过滤面板
        FilterGrid filterGrid = this.getView().getControl("filtergridap");
        filterGrid.addBeforeF7SelectListener(this);
        // 绑定超链接
        ReportList reportlist = this.getControl("reportlistap");
        reportlist.addHyperClickListener(this);
    }

    @Override
    public void beforeF7Select(BeforeFilterF7SelectEvent evt) {
        // getFieldQFilter returns null when no index model is selected or the lookup fails; the
        // lookup is then left unrestricted.
        QFilter qFilter = getFieldQFilter(evt.getFieldName());
        if (qFilter != null) {
            evt.addCustomQFilter(qFilter);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        // The index model is read before checking the property, so that a period lookup can be
        // refused when no model has been chosen.
        final String propertyName = event.getProperty().getName();
        Object modelVal = this.getModel().getValue("indexmodel");
        // Only the "period" property is handled here; every other F7 on this listener opens
        // without extra filters.
        if (propertyName.equals("period")) {
            if (!(modelVal instanceof DynamicObject)) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请先选择“分析模型”。", "FAFIndexModelRptPlugin_0", "fi-psa-formplugin"));
                event.setCancel(true);
                return;
            }
            // Restricts selectable periods to the period type configured on the selected model.
            IndexModelBusinessDynamic dynamic = IndexModelBusinessDynamic.create(((DynamicObject) modelVal).getPkValue());
            event.addCustomQFilter(dynamic.getPeriodTypeFilter());
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // All time and org fields start hidden; changeIndexModel or initByFormShowParameter shows
        // the ones that fit the model.
        this.getView().setVisible(Boolean.FALSE, "period", "period2", "daterange", "org");
        initByFormShowParameter();
    }

    /**
     * 根据页面传入参数初始化过滤条件
     */
    private void initByFormShowParameter() {
        // Does nothing unless the caller passed "OpenIndexModelEventParam". It then fills system,
        // model, permitted org, and either one period or a start/end date pair, and starts a
        // search.
        IReportView view = getView();
        IDataModel model = getModel();
        JSONObject param = (JSONObject) view.getFormShowParameter().getCustomParam("OpenIndexModelEventParam");
        if (param == null) {
            return;
        }
        // System is set before the index model because propertyChanged clears "indexmodel"
        // whenever "system" changes. Setting the model first could therefore be wiped out by that
        // change event.
        model.setValue("system", param.getLong("analysisSystemId"));
        model.setValue("indexmodel", param.getLong("indexModelId"));
        List<Long> orgIds = CollectionUtils.convertIntegerToLong(Collections.singletonList(param.getLong("orgId")));
        // Only orgs the user may access are kept. For example, orgId 5 with permitted orgs {5, 7}
        // gives [5], and permitted orgs {7} gives an empty array.
        model.setValue("org", getPermOrgOfUser(orgIds));
        view.setVisible(true, "org");
        Long periodId = param.getLong("periodId");
        // A periodId means a period-based model. The parameter itself names the target field
        // ("period" or "period2"), and the id is stored as a one-element array.
        if (periodId != null) {
            String periodField = param.getString("periodFieldNumber");
            model.setValue(periodField, new Object[]{periodId});
            view.setVisible(true, periodField);
        } else {
            model.setValue("startdate", param.getDate("startDate"));
            model.setValue("enddate", param.getDate("endDate"));
            view.setVisible(true, "daterange");
        }
        // afterBindData searches again when the same parameter is present, so the report can be
        // queried twice on open.
        this.doSearch();
    }

    /**
     * Returns null for null or empty input, and the whole input when the user holds permission on
     * all orgs. Otherwise it keeps the input ids that appear in the permitted set, in input order.
     * Permissions are looked up by this form's entity name and app id.
     */
    private Object[] getPermOrgOfUser(List<Long> orgIds) {
        if (kd.bos.util.CollectionUtils.isEmpty(orgIds)) {
            return null;
        }
        OrgHelper.PermOrgResult permOrgResult = OrgHelper.getPermOrgSet(this.getModel().getDataEntityType().getName(), this.getView().getFormShowParameter().getAppId());
        if (permOrgResult.hasAllOrgPerm()) {
            return orgIds.toArray();
        }
        Set<Long> permOrgSet = permOrgResult.getPermOrgs();
        return orgIds.stream().filter(permOrgSet::contains).toArray();
    }

    /**
     * 触发报表过滤面板搜索
     */
    private void doSearch() {
        // Runs the report filter panel's search programmatically, as the panel's own search action
        // would.
        ReportFilter reportFilter = this.getView().getControl("reportfilterap");
        reportFilter.search();
    }

    @Override
    public void afterCreateColumn(CreateColumnEvent event) {
        super.afterCreateColumn(event);
        // Only the index value column is made a hyperlink. packageData can still suppress the link
        // per row, and hyperLinkClick ignores every other field.
        for (AbstractReportColumn column : event.getColumns()) {
            ReportColumn reportColumn = (ReportColumn) column;
            String fieldKey = reportColumn.getFieldKey();
            // 对指标列设置是否支持超链接
            if (FieldLang.index_value.name().equals(fieldKey)) {
                reportColumn.setHyperlink(Boolean.TRUE);
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        try {
            // This re-applies field visibility and the filter grid for whatever model is already
            // bound, including one set by initByFormShowParameter.
            changeIndexModel();
            JSONObject param = (JSONObject) this.getView().getFormShowParameter().getCustomParam("OpenIndexModelEventParam");
            if (param != null) {
                // This runs after changeIndexModel because initFilterGrid first binds the grid
                // entity and columns. buildCommonFilter then replaces any rows loaded from the
                // data-service condition with the caller's rows.
                buildCommonFilter(param.getString("originFilterString"));
                this.doSearch();
            }
        } catch (Exception ex) {
            // Any failure is shown as a notification rather than aborting the page load.
            ViewHelper.showNotification(this.getView(), "", ex);
        }
    }

    /**
     * 克隆公共过滤条件至过滤条件面板
     *
     * @param originFilterJson 公共过滤条件json
     */
    private void buildCommonFilter(String originFilterJson) {
        // Always empties the grid's current rows first, so a blank or empty JSON string leaves an
        // empty condition. Each source row is rebuilt as a new SimpleFilterRow with only the
        // attributes copied below. Any exception is logged and the grid keeps whatever state it
        // reached.
        try {
            FilterGrid filterGrid = this.getControl("filtergridap");
            FilterCondition filterCondition = filterGrid.getFilterGridState().getFilterCondition();
            List<SimpleFilterRow> filterRow = filterCondition.getFilterRow();
            // The list belongs to the grid's own condition object, which is cleared in place and
            // written back by SetValue.
            filterRow.clear();
            if (StringUtils.isNotEmpty(originFilterJson) ) {
                FilterCondition originFilterCondition = (FilterCondition) SerializationUtils.fromJsonString(originFilterJson, FilterCondition.class);
                List<SimpleFilterRow> originFilterRow = originFilterCondition.getFilterRow();
                if (originFilterRow != null && !originFilterRow.isEmpty()) {
                    for (SimpleFilterRow simpleFilterRow : originFilterRow) {
                        SimpleFilterRow newCopyValueFilter = new SimpleFilterRow();
                        List<FilterValue> filterValueList = simpleFilterRow.getValue();
                        if (filterValueList != null && !filterValueList.isEmpty()) {
                            for (FilterValue filterValue : filterValueList) {
                                // The value objects come from the freshly deserialized condition,
                                // so clearing their ids does not touch the JSON string.
                                filterValue.setId(null);
                            }
                            newCopyValueFilter.setValue(filterValueList);
                        }
                        // Logic, field, comparison, entity and brackets are copied; no other
                        // attribute of the source row is carried over.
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
            filterGrid.SetValue(filterCondition);
        } catch (Exception e) {
            logger.error("FAFIndexModelRptPlugin build common filter error", e);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        try {
            // Switching "system" sets "indexmodel" to null, which can cascade into the
            // "indexmodel" branch below with a null new value.
            String key = e.getProperty().getName();
            ChangeDataDTO changeDataDTO = new ChangeDataDTO(e);
            switch (key) {
                case "system":
                    // 切换分析体系，清空分析模型
                    this.getModel().setValue("indexmodel", null);
                    break;
                case "indexmodel":
                    try {
                        // 清空缓存的搜索条件
                        ReportQueryParam queryParam = this.getQueryParam();
                        // Column-header filters are dropped and the stored query parameter is
                        // rewritten, so header filters chosen under the previous model are not
                        // reapplied.
                        queryParam.getFilter().getTableHeadFilterItems().clear();
                        // The cache key is the region name plus this page's id. The query
                        // parameter is stored Base64-serialized, and failures are only logged, so
                        // the field reset below still runs.
                        CacheFactory.getCommonCacheFactory()
                                .getDistributeSessionlessCache("report-query-param", new DistributeCacheHAPolicy(true, true))
                                .put("report-query-param" + this.getPageCache().getPageId(), SerializationUtils.serializeToBase64(queryParam));
                    } catch (Exception ex) {
                        LogFactory.getLog(IndexModelRptPlugin.class).error("psa.exception", ex);
                    }
                    // 清空值字段
                    this.getModel().setValue("period", null);
                    this.getModel().setValue("period2", null);
                    this.getModel().setValue("startdate", null);
                    this.getModel().setValue("enddate", null);
                    // 清空指标模型时隐藏时间、组织字段并清空过滤面板
                    if (changeDataDTO.getNewValue() == null) {
                        this.getView().setVisible(Boolean.FALSE, "period", "period2", "daterange", "org");
                        clearFilterGrid();
                        break;
                    }
                    changeIndexModel();
                    break;
            }
        } catch (Exception ex) {
            ViewHelper.showNotification(this.getView(), "", ex);
        }
    }


    /**
     * 校验查询条件
     *
     * @param queryParam 查询参数
     * @return 校验结果
     */
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        try {
            // System and index model are always required, including in data-service preview.
            String valid = this.validNull(queryParam.getFilter(), "system", "indexmodel");
            if (valid != null) {
                this.getView().showTipNotification(valid);
                return false;
            }
            // In data-service preview, period validation is skipped entirely and the parent
            // report's custom QFilters are appended to this query.
            if (this.isDataService()) {
                // 数据服务预览时合并上级报表的自定义过滤条件
                ReportShowParameter fsp = (ReportShowParameter) this.getView().getFormShowParameter();
                ReportQueryParam reportQueryParam = fsp.getReportQueryParam();
                List<QFilter> customFilter = reportQueryParam.getCustomFilter();
                queryParam.getCustomFilter().addAll(customFilter);
                // The flag is passed as the string "true" in the custom parameters, for the query
                // side to detect this origin.
                queryParam.getCustomParam().put("from_linkquery_dataservice", "true");
                return super.verifyQuery(queryParam);
            }
            // Picks the required time field from the model's period type. For example, a DATE
            // model with "enddate" blank yields a message naming that field, and the search is
            // refused.
            valid = this.validPeriodNull(queryParam.getFilter());
            if (valid == null) {
                return true;
            }
            // 不能被搜索
            this.getView().showTipNotification(valid);
            return false;

        } catch (Exception ex) {
            ViewHelper.showNotification(this.getView(), "", ex);
            return false;
        }
    }

    @Override
    public void setSortAndFilter(List<SortAndFilterEvent> allColumns) {
        // Dimension columns can carry dotted names such as "index_pk.id". replaceAll takes a
        // regex, so the dot is escaped, which turns that name into "index_pk_id". Every column,
        // dotted or not, is then marked filterable.
        super.setSortAndFilter(allColumns);
        // 支持维度的字段也可被过滤。把所有字段设置为可过滤
        for (SortAndFilterEvent column : allColumns) {
            if (column.getColumnName().contains(".")) {
                column.setColumnName(column.getColumnName().replaceAll("\\.", "_"));
            }
            column.setFilter(true);
        }
    }

    /**
     * 金额为0或空时展示为#DIV/0!，并控制指标值的超链接
     *
     * @param e 事件对象
     */
    public void packageData(PackageDataEvent e) {
        // Only cells of report columns are handled; other event sources pass through unchanged.
        if (ReportColumn.class.isAssignableFrom(e.getSource().getClass())) {
            String fieldType = ((ReportColumn) e.getSource()).getFieldType();
            String key = ((ReportColumn) e.getSource()).getFieldKey();
            Object value = e.getRowData().get(key);
            if ("decimal".equals(fieldType) || value instanceof BigDecimal) {
                BigDecimal bigDecimalVal = (BigDecimal) value;
                // 为0或空时，展示为#DIV/0!
                if (value == null || BigDecimal.ZERO.compareTo(bigDecimalVal) == 0) {
                    e.setFormatValue("#DIV/0!");
                }

                // The link is removed unless the row's value type equals the C_00 code and the
                // index supports drill-down. Thanks to the short-circuit, isSupportHyperLink,
                // which builds an Index object, runs only for C_00 rows.
                if (!FAFComparisonEnum.C_00.getCode().equals(e.getRowData().getString("index_valuetype"))
                        || !isSupportHyperLink(e.getRowData().getLong("index_pk.id"))) {
                    e.getNoLinkKey().add(key);
                }
            }
        }
    }

    /**
     * Returns true only for an EIndex with no CR condition expression whose source model has type
     * "0". This is evaluated per row, creating the index through the factory each time.
     */
    private boolean isSupportHyperLink(Long fasIndexId) {
        Index index = BusinessDynamicFactory.createIndex(fasIndexId);
        if (!(index instanceof EIndex)) {
            return false;
        }
        EIndex eIndex = (EIndex) index;
        BusinessCRCondition condition = eIndex.getCRCondition();
        if (condition != null && StringUtils.isNotEmpty(condition.getExpression())) {
            return false;
        }
        IndexSourceModel model = eIndex.getModel();
        return model != null && "0".equals(model.getModelType());
    }

    private String validPeriodNull(FilterInfo filter) {
        // Returns null, meaning valid, when no model is selected or its period type is none of the
        // three handled types.
        Object indexmodel = filter.getValue("indexmodel");
        if (indexmodel instanceof DynamicObject) {
            IndexModelBusinessDynamic dynamic = IndexModelBusinessDynamic.create(((DynamicObject) indexmodel).getPkValue());
            IndexModelPeriodType periodType = dynamic.getPeriodField().getPeriodType();
            if (IndexModelPeriodType.BD_PERIOD.eq(periodType)) {
                return this.validNull(filter, "period");
            } else if (IndexModelPeriodType.PA_PERIOD.eq(periodType)) {
                return this.validNull(filter, "period2");
            } else if (IndexModelPeriodType.DATE.eq(periodType)) {
                return this.validNull(filter, "startdate", "enddate");
            }
        }
        return null;
    }

    /**
     * Collects the display name of every blank property, wraps each in Chinese quotes, and joins
     * them with "、" into one localized message. It returns null when all are filled; for example,
     * blank system and model yield one message naming both.
     */
    private String validNull(FilterInfo filter, String... propNames) {
        List<String> nullProperty = new ArrayList<>();
        for (String propName : propNames) {
            if (StringUtils.isBlank(filter.getValue(propName))) {
                IDataEntityProperty property = this.getModel().getProperty(propName);
                nullProperty.add(String.format("“%s”", property.getDisplayName().toString()));
            }
        }
        if (!nullProperty.isEmpty()) {
            String join = String.join("、", nullProperty);
            return String.format(ResManager.loadKDString("请按要求填写%s。", "FAFIndexModelRptPlugin_1", "fi-psa-formplugin"), join);
        }
        return null;
    }


    /**
     * 切换指标模型需要构建基本过滤条件
     */
    private void changeIndexModel() {
        // Shows exactly one time field set per period type, plus org, and makes the grid visible.
        // With no model it clears the grid instead; either way the filter panel is refreshed at
        // the end. An unrecognized period type leaves the time fields as they were but still shows
        // the grid.
        Object indexmodel = this.getModel().getValue("indexmodel");
        if (indexmodel instanceof DynamicObject) {
            IndexModelBusinessDynamic dynamic = IndexModelBusinessDynamic.create(((DynamicObject) indexmodel).getPkValue());
            IndexModelPeriodType periodType = dynamic.getPeriodField().getPeriodType();
            if (IndexModelPeriodType.BD_PERIOD.eq(periodType)) {
                this.getView().setVisible(Boolean.FALSE, "period2", "daterange");
                this.getView().setVisible(Boolean.TRUE, "period", "org");
            } else if (IndexModelPeriodType.PA_PERIOD.eq(periodType)) {
                this.getView().setVisible(Boolean.FALSE, "period", "daterange");
                this.getView().setVisible(Boolean.TRUE, "period2", "org");
            } else if (IndexModelPeriodType.DATE.eq(periodType)) {
                this.getView().setVisible(Boolean.FALSE, "period", "period2");
                this.getView().setVisible(Boolean.TRUE, "daterange", "org");
            }
            this.getView().setVisible(Boolean.TRUE, "filtergridap");
            // 数据服务预览时禁用过滤字段
            if (this.isDataService()) {
                // Preview filters come from the parent view, so every filter control is locked.
                // The time fields stop being mandatory so that the locked empty fields are not
                // demanded as input.
                this.getView().setEnable(Boolean.FALSE, "system", "indexmodel", "period", "period2", "daterange", "org", "filtergridap");
                ((FieldEdit) this.getControl("period")).setMustInput(false);
                ((FieldEdit) this.getControl("period2")).setMustInput(false);
                ((FieldEdit) this.getControl("daterange")).setMustInput(false);
            }
            // Grid setup runs after the visibility changes and before the final panel refresh, so
            // the refresh includes the grid's new state.
            initFilterGrid(dynamic);
        } else {
            clearFilterGrid();
        }
        this.getView().updateView("reportfilterap");
    }

    /**
     * 清空过滤条件
     */
    private void clearFilterGrid() {
        // Detaches the grid from any entity, drops its columns and condition, refreshes it, and
        // then hides it.
        FilterGrid filterGrid = this.getControl("filtergridap");
        filterGrid.setEntityNumber(null);
        filterGrid.setFilterColumns(new ArrayList<>(0));
        filterGrid.SetValue(new FilterCondition());
        this.getView().updateView("filtergridap");
        this.getView().setVisible(Boolean.FALSE, "filtergridap");
    }

    /**
     * 初始化过滤条件
     *
     * @param dynamic 指标模型业务对象
     */
    private void initFilterGrid(IndexModelBusinessDynamic dynamic) {
        // The grid is bound to the model's result table. Only filter columns whose name before the
        // first dot is an allowed key are kept; for example, "index_pk.name" is kept, while the
        // org dimension's columns are dropped.
        List<Dimension> dimensions = dynamic.getDimensions();
        // 过滤字段限定为除组织和期间外的维度字段、指标和取值类型
        Set<String> filterFieldKeys = new HashSet<>(dimensions.size() + 3);
        for (Dimension dimension : dimensions) {
            // Org and period dimensions are excluded because the page already has dedicated org
            // and time fields for them.
            if (Objects.equals(dynamic.getOrgField().getID(), dimension.getID())
                    || Objects.equals(dynamic.getPeriodField().getID(), dimension.getID())) {
                // 维度字段为组织或者期间则跳过，已有单独的字段选择器
                continue;
            }
            filterFieldKeys.add(dimension.getNumber());
        }
        filterFieldKeys.add(FieldLang.index_pk.name());
        filterFieldKeys.add(FieldLang.index_valuetype.name());
        FilterGrid filterGrid = this.getControl("filtergridap");
        filterGrid.setEntityNumber(dynamic.getTableNumber());
        // 设置过滤字段
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(dynamic.getTableNumber());
        List<Map<String, Object>> filterColumns = new EntityTypeUtil().getFilterColumns(entityType);
        List<Map<String, Object>> collect = filterColumns.stream().filter(new Predicate<Map<String, Object>>() {
            @Override
            public boolean test(Map<String, Object> map) {
                String fieldName = (String) map.get("fieldName");
                int charIndex = fieldName.indexOf('.');
                // A name without a dot, such as "index_valuetype", is used whole as the key.
                String key = charIndex > -1 ? fieldName.substring(0, charIndex) : fieldName;
                return filterFieldKeys.contains(key);
            }
        }).collect(Collectors.toList());
        filterGrid.setFilterColumns(collect);
        // 设置数据服务传入的过滤条件
        String dataServiceJson = (String) this.getView().getFormShowParameter().getCustomParam("dataservice_filterConditionJson");
        // A data-service condition, when present, replaces the grid's value wholesale.
        if (StringUtils.isNotBlank(dataServiceJson)) {
            FilterCondition condition = (FilterCondition) SerializationUtils.fromJsonString(dataServiceJson, FilterCondition.class);
            filterGrid.SetValue(condition);
        }

        this.getView().updateView("filtergridap");
    }

    /**
     * The field name is expected to be "<dimension>.<property>". A name without a dot makes
     * substring throw; that error is shown as a tip and null is returned.
     */
    public QFilter getFieldQFilter(String fieldName) {
        try {
            // 获取过滤字段的所有原始过滤条件并返回的过滤对象
            String dimensionNumber = fieldName.substring(0, fieldName.indexOf("."));
            IndexModelBusinessDynamic modelDynamic = this.getModelDynamic();
            if (modelDynamic == null) {
                return null;
            }
            // A prefix that matches a model dimension uses that dimension's original filter.
            Dimension dimension = modelDynamic.getDimension(dimensionNumber);
            if (dimension != null) {
                return dimension.getOriginQFilter(true);
            }
            // Any other prefix, such as "index_pk" from "index_pk.number", limits the lookup to
            // the index ids configured on the model.
            return new QFilter("id", "in", modelDynamic.getIndexPkIds());
        } catch (Exception ex) {
            this.getView().showTipNotification(ex.getMessage());
            return null;
        }
    }

    /**
     * Builds a fresh model wrapper from the selected "indexmodel", or returns null when none is
     * selected.
     */
    private IndexModelBusinessDynamic getModelDynamic() {
        Object indexmodel = this.getModel().getValue("indexmodel");
        if (indexmodel instanceof DynamicObject) {
            return IndexModelBusinessDynamic.create(((DynamicObject) indexmodel).getPkValue());
        }
        return null;
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent e) {
        // The drill-down goes from the clicked row to matching summary records, then to the detail
        // form. A failed summary query is only logged, and the form still opens without summary
        // ids.
        String fieldName = e.getFieldName();
        // 使用单行数据构建过滤条件
        if (!FieldLang.index_value.name().equals(fieldName)) {
            return;
        }
        Index index = BusinessDynamicFactory.createIndex(e.getRowData().getLong("index_pk.id"));
        if (!(index instanceof EIndex)) {
            return;
        }
        EIndex eIndex = (EIndex) index;
        // 页面带过来的明细的过滤条件
        QFilter qFilter = this.buildQFilter(eIndex, e.getRowData().get("id"));
        DynamicObject system = eIndex.getDynamic().getDynamicObject("system");
        IndexSourceModel model = eIndex.getModel();
        // Only index sources that are data-summary models can be drilled into; other sources end
        // the click silently.
        if (!(model instanceof ModelBusinessDynamic)) {
            // 非数据汇总模型
            return;
        }
        String modelName = ((ModelBusinessDynamic) model).getName();
        ReportQueryParam param = new ReportQueryParam();
        // 设置查询参数
        // 查询审核列表时，将该标识传到查询参数中，便于构建过滤器
        param.getCustomParam().put("from_linkquery", "true");
        param.getFilter().addFilterItem("anasystem", system.getPkValue());
        param.getFilter().addFilterItem("anamodel", model.getPkValue());
        param.getCustomFilter().add(qFilter);
        logger.info("macc-iba，指标【{}】指标模型跳转数据汇总，\n分析体系：{}，\n分析模型：{}，\n过滤条件：{}", eIndex.getName(), system.getString("name"), modelName, qFilter);
        // 构建审核列表
        DataQueryReviewListPlugin plugin = new DataQueryReviewListPlugin();
        FAFDataQueryDetailDTO queryDetailDTO = new FAFDataQueryDetailDTO();
        queryDetailDTO.setModelId((Long) model.getPkValue());
        // try-with-resources closes the DataSet even when iteration fails.
        try (DataSet ds = plugin.queryBatchBy(param)) {
            if (ds != null && ds.hasNext()) {
                // 召回的汇总单数据id
                List<Long> summaryIds = new ArrayList<>(8);
                for (Row row : ds) {
                    summaryIds.add(row.getLong("id"));
                }
                queryDetailDTO.setSummaryIds(summaryIds);
            }
        } catch (Exception ex) {
            logger.error(ex);
        }
        queryDetailDTO.setShowNumber(true);
        // Detail rows are shown for the full data range, with numbers visible.
        queryDetailDTO.setDataRange(DataRangeEnum.ALL.getCode());
        DataQueryDetailFormPlugin.showForm(this, queryDetailDTO);
    }

    /**
     * Starts from the index's CR condition filter, or from the always-true "1 = 1" when it has
     * none. Each model dimension then adds one AND term taken from the clicked record. If the
     * model has no dimensions or the record cannot be loaded, only the base filter is returned.
     */
    private QFilter buildQFilter(EIndex eIndex, Object indexModelValueId) {
        QFilter baseFilter = (QFilter) Optional.ofNullable(eIndex.getCRCondition())
                .map(BusinessCRCondition::getConditionQFilter)
                .orElseGet(() -> new QFilter("1", "=", 1));

        // The model is resolved from the "indexmodel_id" value and the record is loaded through
        // the cache from that model's table.
        IndexModelBusinessDynamic indexModelBusinessDynamic = IndexModelBusinessDynamic.create(this.getModel().getValue("indexmodel_id"));
        DynamicObject indexModel = BusinessDataServiceHelper.loadSingleFromCache(indexModelValueId, indexModelBusinessDynamic.getTableNumber());

        List<Dimension> dimensions = indexModelBusinessDynamic.getDimensions();
        if (kd.bos.util.CollectionUtils.isEmpty(dimensions) || indexModel == null) {
            return baseFilter;
        }

        for (Dimension dimension : dimensions) {
            FAFDimensionTypeEnum type = dimension.getDimensiontype();
            if (FAFDimensionTypeEnum.DATE.eqScene(type)) {
                Date date = indexModel.getDate(dimension.getNumber());
                if (date != null) {
                    // A stored date is widened to its whole calendar day in the system default
                    // zone.
                    LocalDate localDate = date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
                    Date start = Date.from(localDate.atStartOfDay(ZoneId.systemDefault()).toInstant());
                    // LocalTime.MAX is 23:59:59.999999999, and Date keeps milliseconds, so the
                    // upper bound is that day's 23:59:59.999.
                    Date end = Date.from(localDate.atTime(LocalTime.MAX).atZone(ZoneId.systemDefault()).toInstant());
                    baseFilter.and(dimension.getNumber(), ">=", start);
                    baseFilter.and(dimension.getNumber(), "<=", end);
                }
            } else {
                Object value = extractDimensionValue(indexModel, dimension);
                // A null value falls back to the dimension's default field value. Date dimensions
                // with a null date, by contrast, add no term at all.
                baseFilter.and(dimension.getNumber(), "=", value != null ? value : dimension.getFieldDefaultValue());
            }
        }

        return baseFilter;
    }

    /**
     * Base-data dimensions yield the referenced object's primary key, or null when unset; every
     * other type yields the raw field value.
     */
    private Object extractDimensionValue(DynamicObject indexModel, Dimension dimension) {
        String number = dimension.getNumber();
        FAFDimensionTypeEnum type = dimension.getDimensiontype();
        if (type.isDataBaseType()) {
            DynamicObject dimValue = indexModel.getDynamicObject(number);
            return dimValue != null ? dimValue.getPkValue() : null;
        }
        return indexModel.get(number);
    }

    /**
     * Data-service preview is detected only by the parent view's entity id being
     * "psa_dataservicepreview"; a page without a parent view never counts.
     */
    private boolean isDataService() {
        return this.getView().getParentView() != null
                && "psa_dataservicepreview".equals(this.getView().getParentView().getEntityId());
    }
}
