/*
 * Runs the report preview of a data service and its drill-down trace. The form's show parameters
 * carry a Base64-serialized DataServiceQueryDTO, and each handler deserializes it again on its
 * own. beforeQuery fills the header fields from that DTO and copies the show parameters into the
 * query's custom parameters. hyperLinkClick turns the clicked row of the field_trace column into
 * filters and opens a review or report form, chosen by the DTO's data source. setSortAndFilter
 * enables column filtering, and packageData rewrites how zero or empty decimal cells are shown.
 */
package kd.fi.psa.formplugin.dataservice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.events.SortAndFilterEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.fi.psa.business.base.dataquery.dto.FAFDataQueryReviewFormPluginDTO;
import kd.fi.psa.business.base.designer.model.IndexModelBusinessDynamic;
import kd.fi.psa.business.helper.dataservice.DataServiceQueryDTO;
import kd.fi.psa.common.base.designer.enums.FieldLang;
import kd.fi.psa.common.base.enums.DataQueryTypeEnum;
import kd.fi.psa.common.base.fas.enums.IndexModelPeriodType;
import kd.fi.psa.common.base.model.anamodel.AnalysisModelDimension;
import kd.fi.psa.common.enums.DimensionTypeEnum;
import kd.fi.psa.formplugin.system.dataquery.DataQueryReviewFormPlugin;

/**
 * Report form plugin that also acts as the hyperlink listener of its own report list. It has no
 * instance state, so every handler reads what it needs from the form's show parameters.
 */
public class DataServicePreviewPlugin extends AbstractReportFormPlugin implements HyperLinkClickListener {

    /**
     * Used only by hyperLinkClick, which logs the stack trace before rethrowing.
     */
    private static final Log logger = LogFactory.getLog(DataServicePreviewPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers this plugin on the "reportlistap" control, which is what routes its hyperlink
        // clicks into hyperLinkClick below.
        ReportList reportList = (ReportList) this.getView().getControl("reportlistap");
        reportList.addHyperClickListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Refreshes the whole view once data binding is done.
        this.getView().refresh();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Adds nothing to the base behaviour.
        super.beforeDoOperation(args);
    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        // customParam belongs to the query and is what reaches the report's query side.
        // customParams holds the values the form was opened with. The steps below copy from the
        // second map into the first.
        Map<String, Object> customParam = queryParam.getCustomParam();
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();

        // The panel is shown by default and hidden again only in preview mode.
        this.getView().setVisible(Boolean.TRUE,"flexpanelap");
        Object dataServiceQueryDTOJson = customParams.get("DataServiceQueryDTO");
        // The header is filled only when the form is not in preview mode and a DTO string is
        // present. A blank or missing DTO leaves the header untouched.
        if(!"preview".equals(customParams.get("preview")) && StringUtils.isNotBlank(dataServiceQueryDTOJson)){
            DataServiceQueryDTO dataServiceQueryDTO = (DataServiceQueryDTO) SerializationUtils.deSerializeFromBase64(dataServiceQueryDTOJson.toString());
            this.getModel().setValue("dataservice", dataServiceQueryDTO.getDataServiceId());
            this.getModel().setValue("datatype", dataServiceQueryDTO.getDataSource());
            String dataSource = dataServiceQueryDTO.getDataSource();
            Long modelId = dataServiceQueryDTO.getModelOrIndexId();
            // All three model fields are hidden first, so at most one stays visible. A data source
            // other than "0", "1" or "2" leaves all three hidden, and its model id is never
            // written.
            this.getView().setVisible(Boolean.FALSE,"analysismodel", "indexmodel", "fasindex");
            if ("0".equals(dataSource)) {
                this.getModel().setValue("analysismodel", modelId);
                this.getView().setVisible(Boolean.TRUE,"analysismodel");
            }else if ("1".equals(dataSource)) {
                this.getModel().setValue("fasindex", modelId);
                this.getView().setVisible(Boolean.TRUE,"fasindex");
            }else if ("2".equals(dataSource)) {
                this.getModel().setValue("indexmodel", modelId);
                this.getView().setVisible(Boolean.TRUE,"indexmodel");//指标模型
            }
            // Refreshes the basedataap control so the values set above appear on screen.
            this.getView().updateView("basedataap");
        }else if ("preview".equals(customParams.get("preview"))) {
            this.getView().setVisible(Boolean.FALSE,"flexpanelap");
        }
        // These values are copied even when they are null. The DTO is passed on still as its
        // Base64 string.
        customParam.put("DataServiceQueryDTO",dataServiceQueryDTOJson);
        customParam.put("preview",customParams.get("preview"));
        customParam.put("pkValue",customParams.get("pkValue"));
        customParam.put("comparisontype",customParams.get("comparisontype"));
        customParam.put("includeProcess",customParams.get("includeProcess"));
        // params and matchs are deserialized here, so the query side receives objects rather than
        // Base64 text. A key that is absent is simply not put into the query parameters.
        Object paramsJson = customParams.get("params");
        if (paramsJson != null) {
            LinkedHashMap<Long, Object[]> params = (LinkedHashMap<Long, Object[]>) SerializationUtils.deSerializeFromBase64(paramsJson.toString());
            customParam.put("params",params);
        }
        Object matchsJson = customParams.get("matchs");
        if (matchsJson != null) {
            List<Map<String, Object>> matchs = (List<Map<String, Object>>) SerializationUtils.deSerializeFromBase64(matchsJson.toString());
            customParam.put("matchs",matchs);
        }

    }



    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        try {
            // Only a click in the field_trace column with a non-blank DTO starts a trace. Any
            // other column returns silently.
            String fieldName = evt.getFieldName();
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            Object dataServiceQueryDTOJson = customParams.get("DataServiceQueryDTO");
            if (!"field_trace".equals(fieldName) || !StringUtils.isNotBlank(dataServiceQueryDTOJson)) {
                return;
            }
            DataServiceQueryDTO dataServiceQueryDTO = (DataServiceQueryDTO) SerializationUtils.deSerializeFromBase64(dataServiceQueryDTOJson.toString());
            // An empty group-by list means each row is a single record, so the trace later pins
            // that record with an "id" filter.
            boolean isDetail = dataServiceQueryDTO.getGroupByFieldList().isEmpty();
            // The report parameter opens in a new main tab, and only the "2" branch shows it. The
            // other branches open their form through DataQueryReviewFormPlugin.showForm.
            ReportShowParameter rsp = new ReportShowParameter();
            Map<String, Object> rspCustomParams = rsp.getCustomParams();
            rsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            rsp.setLinkQuery(true);
            ReportQueryParam param = new ReportQueryParam();
            List<QFilter> qFilters = new ArrayList<>(10);
            DynamicObject rowData = evt.getRowData();
            // Without row data there is nothing to trace.
            if (rowData == null){
                return;
            }
            // The fields to match are the group-and-aggregate list when it is non-empty, and the
            // plain field number list otherwise. The row values of these fields become the trace
            // filters.
            List<String> selectFields = dataServiceQueryDTO.getGroupAndAggregateFieldList().isEmpty() ? dataServiceQueryDTO.getFieldNumberList() : dataServiceQueryDTO.getGroupAndAggregateFieldList();
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(dataServiceQueryDTO.getEntityNumber());
            // allFields is used to detect combo properties, which are filtered with CHECKBOXEQUAL
            // instead of EQUAL.
            Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
            // For data source "0" the model id is an analysis model. Its org, period and account
            // dimensions go into typed DTO properties, and every other field becomes a filter row.
            if ("0".equals(dataServiceQueryDTO.getDataSource())) {

                FAFDataQueryReviewFormPluginDTO formDTO = new FAFDataQueryReviewFormPluginDTO(dataServiceQueryDTO.getSystemId(), dataServiceQueryDTO.getModelOrIndexId());
                AnalysisModelDimension analysisModelDimension = new AnalysisModelDimension(dataServiceQueryDTO.getModelOrIndexId());
                DynamicObject analysisModel = BusinessDataServiceHelper.loadSingleFromCache(dataServiceQueryDTO.getModelOrIndexId(), "psa_analysismodel");
                DynamicObjectCollection measureEntry = analysisModel.getDynamicObjectCollection("measure_entry");
                // Measure numbers are collected so that measure columns, which hold aggregated
                // values, never become filters.
                Set<String> measureNames = measureEntry.stream().map(x->x.getString("measure.number")).collect(Collectors.toSet());
                FilterCondition filterCondition = new FilterCondition();
                List<SimpleFilterRow> filterRow = filterCondition.getFilterRow();

                for (String selectField : selectFields) {

                    if (measureNames.contains(selectField)){
                        continue;
                    }
                    // Dimension subfields arrive as "dimension.subfield", but the id is read under
                    // the bare dimension number. For example, with an org dimension numbered
                    // "org", the select field "org.name" sets the org ids from
                    // rowData.getLong("org").
                    if (selectField.startsWith(analysisModelDimension.getOrgDim().getNumber()+".")) {
                        formDTO.setOrgIds(Collections.singletonList(rowData.getLong(analysisModelDimension.getOrgDim().getNumber())));
                    }else if (selectField.startsWith(analysisModelDimension.getPeriodDim().getNumber()+".") && analysisModelDimension.getPeriodDim().getDimensionType().isDataBaseType()) {
                        formDTO.setPeriodId(rowData.getLong(analysisModelDimension.getPeriodDim().getNumber()));
                    }else if (analysisModelDimension.getPeriodDim().getDimensionType() == DimensionTypeEnum.DATE && selectField.equals(analysisModelDimension.getPeriodDim().getNumber())) {
                        // Start and end are set to the same date, and an EQUAL row on that date is
                        // added as well, so the trace covers exactly one day.
                        formDTO.setStartDate(rowData.getDate(selectField));
                        formDTO.setEndDate(rowData.getDate(selectField));
                        FilterValue filterValue = new FilterValue();
                        filterValue.setValue(rowData.get(selectField));
                        SimpleFilterRow simpleFilterRow = new SimpleFilterRow("", CompareTypeEnum.EQUAL.getId(), selectField, "", "0", Collections.singletonList(filterValue));
                        filterRow.add(simpleFilterRow);
                    }else if (analysisModelDimension.getAccountDim() != null && selectField.startsWith(analysisModelDimension.getAccountDim().getNumber()+".")) {
                        formDTO.setAccountIds(Collections.singletonList(rowData.getLong(analysisModelDimension.getAccountDim().getNumber())));
                    }else {
                        // A null value becomes an ISNULL row with no filter values, so the trace
                        // matches records where the field is empty.
                        if (rowData.get(selectField) == null) {
                            SimpleFilterRow simpleFilterRow = new SimpleFilterRow("", CompareTypeEnum.ISNULL.getId(),selectField,"","0",Collections.emptyList());
                            filterRow.add(simpleFilterRow);
                            continue;
                        }
                        IDataEntityProperty property = allFields.get(selectField);
                        String compareType = CompareTypeEnum.EQUAL.getId();
                        if (property instanceof ComboProp){
                            compareType = CompareTypeEnum.CHECKBOXEQUAL.getId();
                        }
                        FilterValue filterValue = new FilterValue();
                        filterValue.setValue(rowData.get(selectField));
                        SimpleFilterRow simpleFilterRow = new SimpleFilterRow("", compareType,selectField,"","0",Collections.singletonList(filterValue));
                        filterRow.add(simpleFilterRow);
                    }
                }
                // For detail data the record's own id is added, so the trace returns that single
                // record and not every record sharing the same values.
                if(isDetail){
                    FilterValue filterValue = new FilterValue();
                    filterValue.setValue(rowData.getString("id"));
                    SimpleFilterRow simpleFilterRow = new SimpleFilterRow("", CompareTypeEnum.EQUAL.getId(),"id","","0",Collections.singletonList(filterValue));
                    filterRow.add(simpleFilterRow);
                }
                // The filter condition travels as JSON inside the DTO. autoSearch makes the review
                // form run the query as soon as it opens.
                formDTO.setDataServiceFilterJson(SerializationUtils.toJsonString(filterCondition));
                formDTO.setAutoSearch(true);
                DataQueryReviewFormPlugin.showForm(this,formDTO);
            }else if ("1".equals(dataServiceQueryDTO.getDataSource())) {
                rsp.setFormId("psa_data_query");
                Long modelOrIndexId = dataServiceQueryDTO.getModelOrIndexId();
                DynamicObject fasIndex = BusinessDataServiceHelper.loadSingleFromCache(modelOrIndexId, "psa_fasindex");
                if (!"1".equals(fasIndex.getString("category"))){
                    // The query is restricted to the index's analysis system and model, with the
                    // SUMMARY data type.
                    param.getFilter().addFilterItem("anasystem",fasIndex.getLong("system.id"));
                    param.getFilter().addFilterItem("anamodel",fasIndex.getLong("model.id"));
                    param.getFilter().addFilterItem("datatype", DataQueryTypeEnum.SUMMARY.getCode());
                    for (String selectField : selectFields) {
                        // Null and empty-string values are skipped entirely. A reference value (a
                        // DynamicObject) is compared by its id.
                        if (rowData.get(selectField) == null || rowData.get(selectField).toString().isEmpty()) {
                            continue;
                        }
                        if (rowData.get(selectField) instanceof DynamicObject ) {
                            qFilters.add(new QFilter(selectField, "=", ((DynamicObject) rowData.get(selectField)).getLong("id")));
                        }else {
                            qFilters.add(new QFilter(selectField, "=", rowData.get(selectField)));
                        }
                    }
                    param.getCustomFilter().addAll(qFilters);
                    // The review DTO takes the DTO's fas model id, but dimensions are resolved
                    // from the index's own "model.id".
                    FAFDataQueryReviewFormPluginDTO formDTO = new FAFDataQueryReviewFormPluginDTO(dataServiceQueryDTO.getSystemId(), dataServiceQueryDTO.getFasModelId());
                    AnalysisModelDimension analysisModelDimension = new AnalysisModelDimension(fasIndex.getLong("model.id"));
                    FilterCondition filterCondition = new FilterCondition();
                    List<SimpleFilterRow> filterRow = filterCondition.getFilterRow();

                    for (String selectField : selectFields) {
                        Object fieldData = rowData.get(selectField);
                        if (fieldData == null || fieldData.toString().isEmpty()) {
                            continue;
                        }
                        // Unlike the "0" branch, dimensions here are matched by their exact field
                        // number, and the id is read from "number.id". For example, the select
                        // field "org" sets the org ids from rowData.getLong("org.id").
                        if (selectField.equals(analysisModelDimension.getOrgDim().getNumber())) {
                            formDTO.setOrgIds(Collections.singletonList(rowData.getLong(analysisModelDimension.getOrgDim().getNumber()+".id")));
                        }else if (selectField.equals(analysisModelDimension.getPeriodDim().getNumber())) {
                            // A database-type period goes in by id, and a DATE period sets start
                            // and end to the same date. Any other period type adds no filter at
                            // all.
                            if(analysisModelDimension.getPeriodDim().getDimensionType().isDataBaseType()){
                                formDTO.setPeriodId(rowData.getLong(analysisModelDimension.getPeriodDim().getNumber()+".id"));
                            }else if(analysisModelDimension.getPeriodDim().getDimensionType() == DimensionTypeEnum.DATE){
                                formDTO.setStartDate(rowData.getDate(selectField));
                                formDTO.setEndDate(rowData.getDate(selectField));
                            }
                        }else if (analysisModelDimension.getAccountDim() != null && selectField.equals(analysisModelDimension.getAccountDim().getNumber())) {
                            formDTO.setAccountIds(Collections.singletonList(rowData.getLong(analysisModelDimension.getAccountDim().getNumber()+".id")));
                        }else {
                            if (fieldData == null) {
                                SimpleFilterRow simpleFilterRow = new SimpleFilterRow("", CompareTypeEnum.ISNULL.getId(),selectField,"","0",Collections.emptyList());
                                filterRow.add(simpleFilterRow);
                                continue;
                            }
                            IDataEntityProperty property = allFields.get(selectField);
                            String compareType = CompareTypeEnum.EQUAL.getId();
                            if (property instanceof ComboProp){
                                compareType = CompareTypeEnum.CHECKBOXEQUAL.getId();
                            }
                            FilterValue filterValue = new FilterValue();

                            // Reference values are filtered by their id string and all other
                            // values by toString(), so the filter row always holds text.
                            if (fieldData instanceof DynamicObject) {
                                String pkId = ((DynamicObject) fieldData).getString("id");
                                filterValue.setValue(pkId);
                            }else {
                                filterValue.setValue(fieldData.toString());
                            }
                            SimpleFilterRow simpleFilterRow = new SimpleFilterRow("", compareType, selectField, "", "0", Collections.singletonList(filterValue));
                            filterRow.add(simpleFilterRow);
                        }
                    }
                    formDTO.setDataServiceFilterJson(SerializationUtils.toJsonString(filterCondition));
                    formDTO.setAutoSearch(true);
                    DataQueryReviewFormPlugin.showForm(this,formDTO);
                }else {
                    // The tip text is loaded through ResManager under its resource key. No form is
                    // opened.
                    this.getView().showTipNotification(ResManager.loadKDString("来源于指标管理的复合指标暂不支持追溯。","FAFDataServicePreviewPlugin_0", "fi-psa-formplugin"));
                    return;
                }
            }else if ("2".equals(dataServiceQueryDTO.getDataSource())) {
                // Data source "2" opens the psa_indexmodelrpt report. Header filters carry system,
                // index model, org and period, and the other fields go into a serialized filter
                // condition.
                FilterCondition filterCondition = new FilterCondition();
                List<SimpleFilterRow> filterRow = filterCondition.getFilterRow();

                rsp.setFormId("psa_indexmodelrpt");
                param.getFilter().addFilterItem("system",dataServiceQueryDTO.getSystemId());
                param.getFilter().addFilterItem("indexmodel",dataServiceQueryDTO.getModelOrIndexId());
                for (String selectField : selectFields) {
                    // The FieldLang.index_value field is never turned into a filter.
                    if(FieldLang.index_value.toString().equals(selectField)){
                        continue;
                    }

                    // Null or empty values are skipped before any filter is built, so neither the
                    // header filters nor the QFilters get an entry for them.
                    if (rowData.get(selectField) == null || rowData.get(selectField).toString().isEmpty()) {
                        continue;
                    }
                    // The index model's dynamic field definition is created again for each
                    // selected field. It supplies the numbers of the org and period fields.
                    IndexModelBusinessDynamic dynamic = IndexModelBusinessDynamic.create(dataServiceQueryDTO.getModelOrIndexId());

                    // Org subfields are matched by the "orgnumber." prefix, and the id is read
                    // under the bare org field number, as in the "0" branch.
                    if(selectField.startsWith(dynamic.getOrgField().getNumber()+".")){
                        param.getFilter().addFilterItem("org",rowData.getLong(dynamic.getOrgField().getNumber()));
                    }else if(selectField.startsWith(dynamic.getPeriodField().getNumber()+".") || selectField.equals(dynamic.getPeriodField().getNumber())){
                        // The period type picks the header filter key: BD_PERIOD fills "period",
                        // PA_PERIOD fills "period2", and DATE fills "startdate" and "enddate" with
                        // the same date plus an EQUAL row. Other types add nothing.
                        IndexModelPeriodType periodType = dynamic.getPeriodField().getPeriodType();
                        if(IndexModelPeriodType.BD_PERIOD.eq(periodType)){
                            param.getFilter().addFilterItem("period",rowData.getLong(dynamic.getPeriodField().getNumber()));
                        }else if(IndexModelPeriodType.PA_PERIOD.eq(periodType)){
                            param.getFilter().addFilterItem("period2",rowData.getLong(dynamic.getPeriodField().getNumber()));
                        }else if (IndexModelPeriodType.DATE.eq(periodType)) {
                            param.getFilter().addFilterItem("startdate",rowData.getDate(selectField));
                            param.getFilter().addFilterItem("enddate",rowData.getDate(selectField));
                            FilterValue filterValue = new FilterValue();
                            filterValue.setValue(rowData.get(selectField));
                            SimpleFilterRow simpleFilterRow = new SimpleFilterRow("", CompareTypeEnum.EQUAL.getId(), selectField, "", "0", Collections.singletonList(filterValue));
                            filterRow.add(simpleFilterRow);
                        }
                    }else {
                        // The index_pk field is a reference, so its filter row compares the
                        // ".name" subfield with the referenced object's name.
                        if (FieldLang.index_pk.toString().equals(selectField)){
                            DynamicObject fasIndex= rowData.getDynamicObject(selectField);
                            if(fasIndex!=null){
                                FilterValue filterValue = new FilterValue();
                                filterValue.setValue(fasIndex.getString("name"));
                                SimpleFilterRow simpleFilterRow = new SimpleFilterRow("", CompareTypeEnum.EQUAL.getId(), selectField+".name", "", "0", Collections.singletonList(filterValue));
                                filterRow.add(simpleFilterRow);
                            }
                        }else {
                            if (rowData.get(selectField) == null) {
                                SimpleFilterRow simpleFilterRow = new SimpleFilterRow("", CompareTypeEnum.ISNULL.getId(),selectField,"","0",Collections.emptyList());
                                filterRow.add(simpleFilterRow);
                                continue;
                            }
                            IDataEntityProperty property = allFields.get(selectField);
                            String compareType = CompareTypeEnum.EQUAL.getId();
                            if (property instanceof ComboProp){
                                compareType = CompareTypeEnum.CHECKBOXEQUAL.getId();
                            }
                            FilterValue filterValue = new FilterValue();
                            filterValue.setValue(rowData.get(selectField));
                            SimpleFilterRow simpleFilterRow = new SimpleFilterRow("", compareType, selectField, "", "0", Collections.singletonList(filterValue));
                            filterRow.add(simpleFilterRow);
                        }
                    }

                    // Every field that gets this far, including org and period, also gets an
                    // equality QFilter. For index_pk the QFilter compares against the value read
                    // at ".id".
                    if (FieldLang.index_pk.toString().equals(selectField)) {
                        qFilters.add(new QFilter(selectField, "=", rowData.get(selectField+".id")));
                    }else {
                        qFilters.add(new QFilter(selectField, "=", rowData.get(selectField)));
                    }
                }
                // As in the "0" branch, detail data adds an "id" row so the report shows that
                // single record.
                if(isDetail){
                    FilterValue filterValue = new FilterValue();
                    filterValue.setValue(rowData.getString("id"));
                    SimpleFilterRow simpleFilterRow = new SimpleFilterRow("", CompareTypeEnum.EQUAL.getId(),"id","","0",Collections.singletonList(filterValue));
                    filterRow.add(simpleFilterRow);
                }
                // Here the filter condition reaches the report as a custom parameter, not through
                // a DTO.
                rspCustomParams.put("dataservice_filterConditionJson",SerializationUtils.toJsonString(filterCondition));

                param.getCustomFilter().addAll(qFilters);
                // The query parameter carries the header filters and the QFilters into the opened
                // report.
                rsp.setQueryParam(param);
                getView().showForm(rsp);
            }
        } catch (Exception e) {
            // Any failure, including DTO deserialization or a missing model, is logged with its
            // stack trace. It is then rethrown as a KDBizException with an empty error code and
            // the original message.
            logger.error("fi-psa-dataservice:" + ExceptionUtils.getExceptionStackTraceMessage(e));
            throw new KDBizException(new ErrorCode("", e.getMessage()), e.getMessage(), e);
        }
    }
    @Override
    public void setSortAndFilter(List<SortAndFilterEvent> allColumns) {
        super.setSortAndFilter(allColumns);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object dataServiceQueryDTOJson = customParams.get("DataServiceQueryDTO");
        // For data source "1" the method returns right after the base call, so no column gets
        // filtering enabled.
        if (StringUtils.isNotBlank(dataServiceQueryDTOJson)) {
            DataServiceQueryDTO dataServiceQueryDTO = (DataServiceQueryDTO) SerializationUtils.deSerializeFromBase64(dataServiceQueryDTOJson.toString());
            if("1".equals(dataServiceQueryDTO.getDataSource()))
                return;
        }

        Set<String> excludeFields = new HashSet<>(8);
        // The trace hyperlink column is left out, so it never gets a filter.
        excludeFields.add("field_trace");

        for (SortAndFilterEvent column : allColumns) {
            if (excludeFields.contains(column.getColumnName())) {
                continue;
            }
            if (column.getColumnName().contains(".")) {
                // Dots in column names become underscores. For example, "org.name" becomes
                // "org_name".
                column.setColumnName(column.getColumnName().replaceAll("\\.", "_"));
            }

            // Every remaining column, renamed or not, gets filtering switched on.
            column.setFilter(true);
        }
    }

    /**
     * 指标数据源下，数值为零或为空的小数列显示为 #DIV/0!
     */
    public void packageData(PackageDataEvent e) {
        // This applies only when the DTO's data source is "1" and the event comes from a
        // ReportColumn. The value is read from the row under the column's field key.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object dataServiceQueryDTOJson = customParams.get("DataServiceQueryDTO");
        if (StringUtils.isNotBlank(dataServiceQueryDTOJson)) {
            DataServiceQueryDTO dataServiceQueryDTO = (DataServiceQueryDTO) SerializationUtils.deSerializeFromBase64(dataServiceQueryDTOJson.toString());
            if ("1".equals(dataServiceQueryDTO.getDataSource()) && ReportColumn.class.isAssignableFrom(e.getSource().getClass())) {
                String fieldType = ((ReportColumn) e.getSource()).getFieldType();
                String key = ((ReportColumn) e.getSource()).getFieldKey();
                Object value = e.getRowData().get(key);
                // The check fires for a declared "decimal" column or for any BigDecimal value.
                // compareTo ignores scale, so 0.00 counts as zero and its displayed text becomes
                // "#DIV/0!", while 1.5 is left alone. Only the formatted text changes; the row
                // value itself is not modified.
                if("decimal".equals(fieldType) || value instanceof BigDecimal) {
                    BigDecimal bigDecimalVal = (BigDecimal) value;
                    if(value == null || BigDecimal.ZERO.compareTo(bigDecimalVal) == 0){
                        e.setFormatValue("#DIV/0!");
                    }

                }
            }
        }
    }
}
