/*
 * Supplies the columns and rows of a report over one index model's data table. The model comes
 * from the indexmodel filter value and is wrapped once in a cached IndexModelBusinessDynamic,
 * which both getReportColumns() and query() read. getReportColumns() turns each model column into
 * a typed ReportColumn and expands any dimension that has referenced properties into one column
 * per reference. getSelectFields() walks the same columns with the same expansion to build the
 * query's field list. query() builds filters either from a link query's custom filters or from the
 * filter panel and header, then reads the model's table view.
 */
package kd.fi.psa.formplugin.system.imodel;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.ComboPropShowStyle;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.RefProp;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ComboReportColumn;
import kd.bos.entity.report.DateTimeReportColumn;
import kd.bos.entity.report.DecimalReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.psa.business.base.bservice.system.Dimension;
import kd.fi.psa.business.base.designer.EntityProppertyFullPath;
import kd.fi.psa.business.base.designer.meta.ColumnProp;
import kd.fi.psa.business.base.designer.model.IndexModelBusinessDynamic;
import kd.fi.psa.business.base.designer.model.IndexModelDimensionProp;
import kd.fi.psa.common.base.common.FAFUtils;
import kd.fi.psa.common.base.designer.enums.FieldLang;
import kd.fi.psa.common.base.fas.dto.FAFDateRange;
import kd.fi.psa.common.base.fas.enums.IndexModelPeriodType;
import kd.fi.psa.formplugin.bservice.helper.ReportViewHelper;

/**
 * 指标数据列表
 */
public class IndexModelRptListPlugin extends AbstractReportListDataPlugin {

    /**
     * Fallback parameter, read only when the base class returns none; it is set through
     * setQueryParam.
     */
    private ReportQueryParam queryParam;
    /**
     * Created on first use and never reset, so one plugin instance serves the model named in the
     * first filter it reads.
     */
    private IndexModelBusinessDynamic dynamic;

    private IndexModelBusinessDynamic getModelDynamic() {
        if (dynamic == null) {
            FilterInfo filter = getQueryParam().getFilter();
            Object indexmodel = filter.getValue("indexmodel");
            // The indexmodel filter value is cast to DynamicObject, and its primary key identifies
            // the model.
            dynamic = IndexModelBusinessDynamic.create(((DynamicObject) indexmodel).getPkValue());
        }
        return dynamic;
    }

    @Override
    public ReportQueryParam getQueryParam() {
        // The base-class parameter takes precedence over the stored field.
        ReportQueryParam queryParam = super.getQueryParam();
        if (queryParam == null) {
            return this.queryParam;
        }
        return queryParam;
    }

    public void setQueryParam(ReportQueryParam queryParam) {
        this.queryParam = queryParam;
    }

    /**
     * 过滤条件多选
     */
    private Set<Object> getMulValues(FilterInfo filter, String key) {
        // Returns null rather than an empty set when nothing is chosen, so callers must check for
        // null. Selected keys go into a Set, so duplicates collapse.
        DynamicObjectCollection collection = (DynamicObjectCollection) filter.getValue(key);
        if (collection == null || collection.isEmpty()) {
            return null;
        }
        return collection.stream().map(DynamicObject::getPkValue).collect(Collectors.toSet());
    }

    @Override
    public DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable {
        try {
            // The period field's type decides which filter key supplies the period condition
            // below.
            Dimension periodField = getModelDynamic().getPeriodField();
            IndexModelPeriodType periodType = periodField.getPeriodType();
            List<QFilter> qFilters = new ArrayList<>();
            Map<String, Object> customParam = queryParam.getCustomParam();
            // Requests marked from_linkquery_dataservice use only the caller's custom filters and
            // skip the panel and header filters; a null custom list leaves the query unfiltered.
            if (customParam.containsKey("from_linkquery_dataservice")) {
                List<QFilter> customFilter = queryParam.getCustomFilter();
                if (customFilter != null) {
                    qFilters.addAll(customFilter);
                }
            } else {
                FilterInfo filter = getQueryParam().getFilter();
                Set<Object> mulValues = getMulValues(filter, "org");
                // The org condition is added only when at least one org is selected.
                if (mulValues != null && !mulValues.isEmpty()) {
                    qFilters.add(new QFilter(getModelDynamic().getOrgField().getNumber(), "in", mulValues));
                }
                // BD_PERIOD models read the multi-select under filter key period, and PA_PERIOD
                // models read it under period2.
                if (IndexModelPeriodType.BD_PERIOD.eq(periodType)) {
                    Set<Object> mulValuesp = getMulValues(filter, "period");
                    qFilters.add(new QFilter(periodField.getNumber(), "in", mulValuesp));
                } else if (IndexModelPeriodType.PA_PERIOD.eq(periodType)) {
                    Set<Object> mulValuesp = getMulValues(filter, "period2");
                    qFilters.add(new QFilter(periodField.getNumber(), "in", mulValuesp));
                } else if (IndexModelPeriodType.DATE.eq(periodType)) {
                    // DATE models filter on the startdate to enddate range through
                    // FAFUtils.timeSection; any other period type adds no period condition.
                    FAFDateRange dateRange = new FAFDateRange((Date) filter.getValue("startdate"), (Date) filter.getValue("enddate"));
                    qFilters.add(FAFUtils.timeSection(periodField.getNumber(), dateRange));
                }
                Map<String, QFilter> commFilter = filter.getCommFilter();
                if (!commFilter.isEmpty()) {
                    qFilters.addAll(commFilter.values());
                }
                // Header filters are matched against the full column list, because
                // getColumns(null) returns getReportColumns().
                qFilters.addAll(ReportViewHelper.getHeadFilters(getQueryParam(), this.getColumns(null)));
            }
            List<String> selectFields = getSelectFields();
            // The selected fields are joined with commas and read from the view named by
            // getTableNumberView().
            return QueryServiceHelper.queryDataSet("psa.indexmodel.queryrpt", getModelDynamic().getTableNumberView(), String.join(",", selectFields), qFilters.toArray(new QFilter[0]), null);
        } catch (Exception ex) {
            LogFactory.getLog(this.getClass()).error("psa.indexmodel.query", ex);
            // Any failure is logged and rethrown as KDBizException, with one trailing Chinese full
            // stop removed, so "X。" becomes "X".
            String message = ex.getMessage();
            if (message != null && message.endsWith("。")) {
                message = message.substring(0, message.length() - 1);
            }
            throw new KDBizException(message);
        }
    }

    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        // With no columns supplied (null or empty), the list is built from the model; a non-empty
        // list goes to the base class.
        if (columns == null || columns.isEmpty()) {
            return getReportColumns();
        }
        return super.getColumns(columns);
    }

    public List<AbstractReportColumn> getReportColumns() {
        List<AbstractReportColumn> columns = new ArrayList<>();
        List<ColumnProp> allColumn = getModelDynamic().getAllColumn();
        for (ColumnProp prop : allColumn) {
            // Stays true unless the column is a dimension with at least one RefProp.
            boolean isIndexModelProp = true;
            if (prop instanceof IndexModelDimensionProp) {
                List<RefProp> refProps = ((IndexModelDimensionProp) prop).getRefProps();
                // Such a dimension gets no column of its own, only one visible column per RefProp;
                // for example, two RefProps give two columns.
                if (!refProps.isEmpty()) {
                    isIndexModelProp = false;
                    for (RefProp refProp : refProps) {
                        // The path starts at the main entity type, follows the dimension key and
                        // ends at the referenced property, which gives the column its type, key
                        // and caption.
                        EntityProppertyFullPath fullPath = new EntityProppertyFullPath(getModelDynamic().getMainEntityType(), prop.getKey(), refProp.getName());
                        ReportColumn column = build(fullPath, false);
                        columns.add(column);
                    }
                }
            }
            if (isIndexModelProp) {
                columns.add(build(getModelDynamic().getProperty(prop.getKey())));
            }
        }
        // Fixed trailing columns follow: a hidden id, a hidden index_pk.id, then a visible
        // index_pk.name, index_valuetype and index_value. They mirror the fields appended at the
        // end of getSelectFields().
        ReportColumn id = build(getModelDynamic().getProperty("id"));
        id.setHide(true);
        columns.add(id);
        columns.add(build(new EntityProppertyFullPath(getModelDynamic().getMainEntityType(), FieldLang.index_pk.name(), "id"), true));
        columns.add(build(new EntityProppertyFullPath(getModelDynamic().getMainEntityType(), FieldLang.index_pk.name(), "name"), false));
        columns.add(build(getModelDynamic().getProperty(FieldLang.index_valuetype.name())));
        columns.add(build(getModelDynamic().getProperty(FieldLang.index_value.name())));
        return columns;
    }

    private ReportColumn build(EntityProppertyFullPath fullPath, boolean isHide) {
        // The column type comes from the property the path resolves to; the key, caption and
        // visibility are then overwritten from the path.
        ReportColumn column = build(fullPath.getProperty());
        column.setFieldKey(fullPath.getName());
        column.setCaption(fullPath.getDisplayName());
        column.setHide(isHide);
        return column;
    }

    /**
     * Picks the column class by the property's class; the first matching instanceof wins, and
     * unmatched properties fall back to a text column.
     */
    private ReportColumn build(IDataEntityProperty property) {
        if (property instanceof ComboProp) {
            ComboReportColumn column = new ComboReportColumn();
            column.setFieldKey(property.getName());
            column.setCaption(property.getDisplayName());
            column.setFieldType("combofield");
            // Combo values are shown by their item titles.
            column.setComboShowStyle(ComboPropShowStyle.Title.getValue());
            column.setComboItems(((ComboProp) property).getComboItems());
            return column;
        }
        if (property instanceof BasedataProp) {
            // The base-data column is bound to the property's base entity id.
            ReportColumn column = ReportColumn.createBaseDataColumn(property.getName(), ((BasedataProp) property).getBaseEntityId());
            column.setFieldKey(property.getName());
            column.setCaption(property.getDisplayName());
            return column;
        }
        if (property instanceof DateProp) {
            ReportColumn column = new ReportColumn();
            column.setFieldKey(property.getName());
            column.setCaption(property.getDisplayName());
            column.setFieldType("date");
            return column;
        }
        if (property instanceof DateTimeProp) {
            DateTimeReportColumn column = new DateTimeReportColumn();
            column.setFieldKey(property.getName());
            column.setCaption(property.getDisplayName());
            column.setFieldType("date");
            // Date-time values are formatted with a second-precision mask, unlike plain dates.
            column.setNeedFormat(true);
            column.setMask("yyyy-MM-dd HH:mm:ss");
            return column;
        }
        if (property instanceof BooleanProp) {
            ReportColumn column = new ReportColumn();
            column.setFieldKey(property.getName());
            column.setCaption(property.getDisplayName());
            column.setFieldType("checkbox");
            column.setCheckBoxReportShowStyle(1);
            return column;
        }
        if (property instanceof IntegerProp) {
            ReportColumn column = new ReportColumn();
            column.setFieldKey(property.getName());
            column.setCaption(property.getDisplayName());
            column.setFieldType("integer");
            return column;
        }
        if (property instanceof LongProp) {
            ReportColumn column = new ReportColumn();
            column.setFieldKey(property.getName());
            column.setCaption(property.getDisplayName());
            column.setFieldType("bigint");
            return column;
        }
        if (property instanceof DecimalProp) {
            DecimalReportColumn column = new DecimalReportColumn();
            column.setFieldKey(property.getName());
            column.setCaption(property.getDisplayName());
            column.setFieldType("decimal");
            // Decimals keep the property's scale and show zero values, including trailing zeros of
            // the scale.
            column.setScale(((DecimalProp) property).getScale());
            column.setNoDisplayScaleZero(false);
            column.setZeroShow(true);
            column.setNeedFormat(true);
            return column;
        }
        ReportColumn column = new ReportColumn();
        column.setFieldKey(property.getName());
        column.setCaption(property.getDisplayName());
        column.setFieldType("text");
        return column;
    }

    /**
     * {@link #query}所有查询查询字段
     */
    private List<String> getSelectFields() {
        // Ordered like getReportColumns(): plain columns select their key, and a dimension with
        // references selects key.refName per reference, so a dimension org with a RefProp name
        // selects org.name.
        List<String> selectFields = new ArrayList<>();
        List<ColumnProp> allColumn = getModelDynamic().getAllColumn();
        for (ColumnProp prop : allColumn) {
            if (prop instanceof IndexModelDimensionProp) {
                List<RefProp> refProps = ((IndexModelDimensionProp) prop).getRefProps();
                if (refProps.isEmpty()) {
                    selectFields.add(prop.getKey());
                } else {
                    for (RefProp refProp : refProps) {
                        selectFields.add(String.format("%s.%s", prop.getKey(), refProp.getName()));
                    }
                }
            } else {
                selectFields.add(prop.getKey());
            }
        }
        // Same trailing fields as the fixed columns; index_pk is read through its id and name.
        selectFields.add("id");
        selectFields.add(FieldLang.index_pk.name() + ".id");
        selectFields.add(FieldLang.index_pk.name() + ".name");
        selectFields.add(FieldLang.index_valuetype.name());
        selectFields.add(FieldLang.index_value.name());
        return selectFields;
    }
}
