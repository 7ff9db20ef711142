/*
 * Supplies the rows and columns for the dimension member permission report. query builds a service
 * from the report filter on first use and asks it for a DataSet. That filter covers the system,
 * the permission object type and its chosen objects, the dimensions, the member scope, the data
 * and permission types, and number display. query keeps the DataSet's row metadata, then applies
 * the user's filtering and ordering. getColumns, when handed no columns, turns that metadata into
 * report columns, so query must have run first. The service is reused by every later query on the
 * same instance.
 */
package kd.fi.psa.formplugin.bservice.perm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.fi.psa.business.base.bservice.perm.service.RptDimMemPermissionServiceImpl;
import kd.fi.psa.business.base.bservice.perm.service.dto.DimMemPermRptParam;
import kd.fi.psa.common.base.bservice.perm.DataPermTypeEnum;
import kd.fi.psa.common.base.bservice.perm.PermObjectTypeEnum;
import kd.fi.psa.common.base.bservice.perm.PermRptFieldMultiLang;
import kd.fi.psa.common.base.bservice.perm.PermissionTypeEnum;
import kd.fi.psa.common.base.common.FAFUtils;
import kd.fi.psa.formplugin.bservice.helper.ReportViewHelper;

/**
 *  维度成员权限视图
 */
public class DimensionMemberPermRptListPlugin extends AbstractReportListDataPlugin {
    /**
     * Fallback query parameter returned by getQueryParam when the base class has none; it is set
     * only through setQueryParam.
     */
    private ReportQueryParam queryParam;
    /**
     * Built lazily by getService from the filter, then reused.
     */
    private RptDimMemPermissionServiceImpl service;
    /**
     * Row metadata of the last queried DataSet; getReportColumns reads it, so it stays null until
     * query has run.
     */
    private RowMeta rowMeta;

    /**
     * Builds the service parameters from the filter on first call. A member map is added only when
     * exactly one dimension is chosen: dimensions {101} give {"101" -> members parsed from
     * datascopev}, while zero or several dimensions leave it unset. The system filter must hold a
     * DynamicObject whose primary key is a Long, or the casts fail.
     */
    private RptDimMemPermissionServiceImpl getService() {
        if (service == null) {
            FilterInfo filter = getQueryParam().getFilter();
            DimMemPermRptParam rptParam = new DimMemPermRptParam();

            rptParam.setSysPk((Long) ((DynamicObject) filter.getValue("system")).getPkValue());
            rptParam.setPermobjecttype(filter.getString("permobjecttype"));
            fillPermObjectid(rptParam, filter);
            Set<Object> dimensionMulValues = getDimensionMulValues(filter);
            rptParam.setDimensions(dimensionMulValues);
            if (dimensionMulValues != null && dimensionMulValues.size() == 1) {
                rptParam.setDimMemberMap(Collections.singletonMap(String.valueOf(dimensionMulValues.iterator().next()), getDimMembers(filter)));
            }
            rptParam.setDatapermtype(filter.getString("datapermtype"));
            rptParam.setPermissiontype(filter.getString("permissiontype"));
            rptParam.setShowNumber(filter.getBoolean("shownumber"));
            service = new RptDimMemPermissionServiceImpl(rptParam);
        }
        return service;
    }

    /**
     * Splits the comma-separated member text and drops empty pieces, so "a,,b," yields {a, b};
     * duplicates collapse in the Set.
     */
    private Set<String> getDimMembers(FilterInfo filter) {
        String datascopev = filter.getString("datascopev");
        String[] split = datascopev == null ? new String[0] : datascopev.split(",");
        return Arrays.stream(split).filter(StringUtils::isNotEmpty).collect(Collectors.toSet());
    }

    /**
     * Resolves the permission object type code to its enum, then reads the filter field named by
     * that enum's code; an unknown type or an empty field leaves the object ids unset.
     */
    private void fillPermObjectid(DimMemPermRptParam rptParam, FilterInfo filter) {
        PermObjectTypeEnum typeEnum = PermObjectTypeEnum.getEnum(rptParam.getPermobjecttype());
        if (typeEnum != null && filter.getValue(typeEnum.getCode()) != null) {
            DynamicObjectCollection mulValues = (DynamicObjectCollection) filter.getValue(typeEnum.getCode());
            rptParam.setPermobjectidCollection(mulValues);
        }
    }

    /**
     * Returns the primary keys of the chosen dimensions, or null rather than an empty set when
     * none are chosen, in which case getService also skips the member map.
     */
    private Set<Object> getDimensionMulValues(FilterInfo filter) {
        DynamicObjectCollection collection = (DynamicObjectCollection) filter.getValue("dimensionlist");
        if (collection != null && !collection.isEmpty()) {
            return collection.stream().map(DataEntityBase::getPkValue).collect(Collectors.toSet());
        }
        return null;
    }

    /**
     * Prefers the parameter held by the base class and falls back to the one stored through
     * setQueryParam.
     */
    @Override
    public ReportQueryParam getQueryParam() {
        ReportQueryParam queryParam = super.getQueryParam();
        if( queryParam== null){
            return this.queryParam;
        }
        return queryParam;
    }

    public void setQueryParam(ReportQueryParam queryParam) {
        this.queryParam = queryParam;
    }

    /**
     * selectedObj is ignored, and the service is built from getQueryParam; the queryParam argument
     * is used only for the final filter and sort. Any exception is rewrapped by
     * FAFUtils.bizExption.
     */
    @Override
    public DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable {
        try {
            final RptDimMemPermissionServiceImpl rptService = getService();
            DataSet dataSet = rptService.queryDataSet();
            // Captured before filtering so getReportColumns sees every field the service returns.
            rowMeta = dataSet.getRowMeta();
            return ReportViewHelper.filterAndOrderBy(dataSet, queryParam, null);
        } catch (Exception ex) {
            throw FAFUtils.bizExption(ex);
        }
    }


    /**
     * Builds columns from the queried row metadata only when none are configured; otherwise the
     * base class decides.
     */
    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        try {
            if (columns == null || columns.isEmpty()) {
                return getReportColumns();
            }
            return super.getColumns(columns);
        } catch (Exception ex) {
            throw FAFUtils.bizExption(ex);
        }
    }

    /**
     * One column per field, in field order; the schema code and name columns are made clickable so
     * the form plugin's hyperlink handler can open the permission record.
     */
    public List<AbstractReportColumn> getReportColumns() {
        Field[] fields = rowMeta.getFields();
        List<AbstractReportColumn> columns = new ArrayList<>(fields.length);
        for (Field field : fields) {
            ReportColumn column = build(field);
            if(Objects.equals(column.getFieldKey(), PermRptFieldMultiLang.schema.getCode()) ||
                    Objects.equals(column.getFieldKey(), PermRptFieldMultiLang.schema.getNameCode())){
                column.setHyperlink(true);
            }
            columns.add(column);
        }
        return columns;
    }

    /**
     * Long fields become bigint, datapermtype and permissiontype become combo columns listing
     * their enum values, and everything else is text. The type check comes first, so a Long field
     * named datapermtype stays bigint.
     */
    private ReportColumn build(Field field) {
        ReportColumn column = new ReportColumn();
        column.setFieldKey(field.getName());
        // 按字段类型赋值
        if (field.getDataType() == DataType.LongType) {
            column.setFieldType("bigint");
        } else if ("datapermtype".equals(field.getName())) {
            column = ReportViewHelper.createComboReportColumn(field.getName(), field.getName(), DataPermTypeEnum.toValueMapItems());
        } else if ("permissiontype".equals(field.getName())) {
            column = ReportViewHelper.createComboReportColumn(field.getName(), field.getName(), PermissionTypeEnum.toValueMapItems());
        } else {
            column.setFieldType("text");
        }
        // Fields without an alias, and the id field, are hidden and captioned with their raw name;
        // id still has to be in the rows because the hyperlink handler reads it.
        if (StringUtils.isEmpty(field.getAlias()) || "id".equals(field.getName())) {
            column.setHide(true);
            column.setCaption(new LocaleString(field.getName()));
        } else {
            LocaleString caption = PermRptFieldMultiLang.getName(field.getName());
            column.setCaption(caption);
        }
        return column;
    }
}
