/*
 * Helps report plugins build typed columns and apply table-header filters and sorting.
 * getHeadFilters turns header filter items into QFilters, mapping underscore names back to dotted
 * field keys and converting each value to its column's type. The create methods build the columns
 * whose field types those conversions test. filterAndOrderBy applies head filters to a DataSet one
 * by one through filterByQfilter and then sorts it.
 */
package kd.fi.psa.formplugin.bservice.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ComboReportColumn;
import kd.bos.entity.report.DateTimeReportColumn;
import kd.bos.entity.report.DecimalReportColumn;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.report.parser.IParser;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.service.KDDateUtils;

/**
 * 报表工具类
 */

public class ReportViewHelper {

    public static List<QFilter> getHeadFilters(final ReportQueryParam reportQueryParam, final List<AbstractReportColumn> columns) {
        // mapping goes from the underscore form of each field key to the key itself, e.g. org_name
        // to org.name; mappingCol goes from the key to its column so values can be typed later.
        // Only ReportColumn instances take part.
        final Map<String, String> mapping = new HashMap<>();
        final Map<String, ReportColumn> mappingCol = new HashMap<>();
        for (final AbstractReportColumn column : columns) {
            if (column instanceof ReportColumn) {
                final String fieldKey = ((ReportColumn) column).getFieldKey();
                mapping.put(fieldKey.replaceAll("\\.", "_"), fieldKey);
                mappingCol.put(fieldKey, (ReportColumn) column);
            }
        }

        final List<FilterItemInfo> tableHeadFilterItems = reportQueryParam.getFilter().getTableHeadFilterItems();
        final List<QFilter> headFilters = new ArrayList<>(10);
        for (final FilterItemInfo item : tableHeadFilterItems) {
            // The clone is renamed, so the items in the query parameter keep their original names;
            // names with no entry in mapping stay as given.
            FilterItemInfo clone = item.clone();
        clone.setPropName(mapping.getOrDefault(clone.getPropName(), clone.getPropName()));
            final IParser parser = ReportQFilterParserFactory.createQFilterProcessor(clone.getCompareType());
            final QFilter qfilter = parser.buildQFilterByFilterItem(clone);
            headFilters.add(qfilter);
        }

        // Type adjustment runs after all filters are built, walking each filter and its nested
        // filters.
        for (final QFilter headFilter : headFilters) {
            adjustPropertyAndValue(headFilter, mappingCol);
        }

        return headFilters;
    }

    /**
     * Looks up the column by the filter's property and converts the value in place. Properties
     * with no matching column keep their value, but their nested filters are still visited.
     */
    private static void adjustPropertyAndValue(final QFilter headFilter, final Map<String, ReportColumn> map) {
        final String property = headFilter.getProperty();
        final ReportColumn reportColumn = map.get(property);
        if (reportColumn != null) {
            final Object value = headFilter.getValue();
            if (reportColumn instanceof DecimalReportColumn) {
                // Decimal columns get a BigDecimal; a null value becomes 0.
                if (value == null || value instanceof String || value instanceof Number) {
                    headFilter.__setValue(new BigDecimal(value == null ? "0" : value.toString()));
                }

            } else if (reportColumn instanceof DateTimeReportColumn || Objects.equals(reportColumn.getFieldType(), "date")) {
                // 日期类型放开范围
                if ("=".equals(headFilter.getCP()) && (value instanceof String)) {
                    // An equality on a string d becomes >= "d 00:00:00" plus an AND clause <= "d
                    // 23:59:59". The method then returns at once, so this filter's nested filters
                    // are not walked.
                    headFilter.__setCP(">=");
                    headFilter.__setValue(KDDateUtils.parseDateTime(String.format("%s 00:00:00", value)));
                    headFilter.and(headFilter.getProperty(), "<=", KDDateUtils.parseDateTime(String.format("%s 23:59:59", value)));
                    return;
                }
            }  else if (Objects.equals(reportColumn.getFieldType(), "bigint")) {
                // bigint and integer columns parse the value's text, so a non-numeric value throws
                // NumberFormatException.
                if (value instanceof String || value instanceof Number) {
                    headFilter.__setValue(Long.valueOf(headFilter.getValue().toString()));
                }
            } else if (Objects.equals(reportColumn.getFieldType(), "integer")) {
                if (value instanceof String || value instanceof Number) {
                    headFilter.__setValue(Integer.valueOf(headFilter.getValue().toString()));
                }
            }
        }

        final List<QFilter.QFilterNest> nests = headFilter.getNests(false);
        for (final QFilter.QFilterNest nest : nests) {
            adjustPropertyAndValue(nest.getFilter(), map);
        }
    }

    /**
     * 构建普通的数据类型列
     * @param fieldKey
     * @param fieldType
     * @param caption
     */
    public static ReportColumn createReportColumn(String fieldKey, String fieldType, String caption) {
        ReportColumn reportColumn = new ReportColumn();
        reportColumn.setFieldKey(fieldKey);
        reportColumn.setCaption(new LocaleString(caption));
        reportColumn.setFieldType(fieldType);
        // Checkbox columns get show style 1. A datetime type returns a separate date column
        // instead, so the column built so far is dropped.
        if ("checkbox".equals(fieldType)) {
            reportColumn.setCheckBoxReportShowStyle(1);
        } else if ("datetime".equals(fieldType)) {
            return createDateTimeReportColumn(fieldKey, caption);
        }
        return reportColumn;
    }

    /**
     * 构建日期类型列
     * @param fieldKey
     * @param caption
     */
    public static ReportColumn createDateTimeReportColumn(String fieldKey, String caption) {
        // 日期类型处理
        DateTimeReportColumn reportColumn = new DateTimeReportColumn();
        reportColumn.setFieldKey(fieldKey);
        reportColumn.setCaption(new LocaleString(caption));
        // Field type "date" is one of the cases that adjustPropertyAndValue widens to a whole day.
        reportColumn.setFieldType("date");
        reportColumn.setNeedFormat(true);
        reportColumn.setMask("yyyy-MM-dd HH:mm:ss");
        return reportColumn;
    }

    /**
     * 构建下拉框列
     * @param fieldKey
     * @param caption
     */
    public static ComboReportColumn createComboReportColumn(String fieldKey, String caption, List<ValueMapItem> comboItems) {
        ComboReportColumn column = new ComboReportColumn();
        column.setFieldKey(fieldKey);
        column.setCaption(new LocaleString(caption));
        column.setFieldType("combofield");
        // Combo items are set only for a non-empty list; otherwise the column keeps its defaults.
        if (!CollectionUtils.isEmpty(comboItems)) {
            column.setComboItems(comboItems);
        }
        return column;
    }

    /**
     * 构建金额类型列
     * @param columnKey
     * @param columnCaption
     * @param isHyperlink
     * @param scale
     * @return
     */
    public static DecimalReportColumn createDecimalReportColumn(String columnKey, String columnCaption, boolean isHyperlink, int scale) {
        // 金额类型处理
        DecimalReportColumn reportColumn = new DecimalReportColumn();
        reportColumn.setFieldKey(columnKey);
        reportColumn.setCaption(new LocaleString(columnCaption));
        reportColumn.setFieldType("decimal");
        reportColumn.setHyperlink(isHyperlink);
        reportColumn.setScale(scale);
        // 是否去除小数点后多余的0
        reportColumn.setNoDisplayScaleZero(false);
        // 是否显示0
        reportColumn.setZeroShow(true);
        // 格式化
        reportColumn.setNeedFormat(true);
        return reportColumn;
    }


    /**
     * 对{@code Dataset} 过滤和排序: 按查询参数中的表头过滤条件逐个过滤, 再按排序信息和默认排序规则排序
     *
     * @param dataSet     SQL结果集
     * @param queryParam  查询参数, 由BOS页面提供
     * @param defaultSort 默认的排序规则
     * @return 过滤/排序之后的结果集
     */
    public static DataSet filterAndOrderBy(DataSet dataSet, ReportQueryParam queryParam, String[] defaultSort) {
        assert dataSet != null;
        // Each head filter narrows the result of the previous one, so a row must match all of
        // them.
        List<QFilter> filters = queryParam.getFilter().getHeadFilters();
        if (!filters.isEmpty()) {
            for (QFilter qFilter : filters) {
                dataSet = filterByQfilter(dataSet, qFilter);
            }
        }

        String sortInfo = queryParam.getSortInfo();
        if (!StringUtils.isEmpty(sortInfo)) {
            if (defaultSort != null && defaultSort.length != 0) {
                // The user's sort comes first and the defaults follow as tie-breakers: sortInfo
                // "amount desc" with defaults {"billno","org"} gives {"amount
                // desc","billno","org"}. The copy length works out to defaultSort.length.
                String[] sortInfoArr = new String[defaultSort.length + 1];
                sortInfoArr[0] = sortInfo;
                System.arraycopy(defaultSort, 0, sortInfoArr, 1, defaultSort.length + 1 - 1);
                dataSet = dataSet.orderBy(sortInfoArr);
            } else {
                dataSet = dataSet.orderBy(new String[] {sortInfo});
            }
        } else if (defaultSort != null && defaultSort.length != 0) {
            dataSet = dataSet.orderBy(defaultSort);

        }
        return dataSet;
    }

    public static DataSet filterByQfilter(DataSet dataSet, QFilter qFilter) {
        assert dataSet != null;
        // A null filter leaves the set unchanged.
        if (qFilter == null) {
            return dataSet;
        }
        Object value = qFilter.getValue();
        // A filter whose top-level value is a Date is rejected with KDBizException rather than
        // converted.
        if (value instanceof Date) {
            throw new KDBizException("not support date.");
        }

        String convertToAlgoExpression = qFilter.tryConvertToAlgoExpression();
        // If the filter cannot be expressed as an algo expression, the set is returned unfiltered.
        if (StringUtils.isEmpty(convertToAlgoExpression)) {
            return dataSet;
        }
        dataSet = dataSet.filter(convertToAlgoExpression);
        return dataSet;
    }
}
