/*
 * Builds report column definitions for text, decimal and combo fields. Each factory sets the field
 * key, a LocaleString caption and a field type string, then adds options for its type. The result
 * is returned as an AbstractReportColumn for a report's column list.
 */
package kd.fi.psa.util;

import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ComboReportColumn;
import kd.bos.entity.report.DecimalReportColumn;
import kd.bos.entity.report.TextReportColumn;
import kd.bos.orm.util.CollectionUtils;

/**
 * 报表列创建帮助类
 */
public final class ReportColumnHelper {
    /**
     * The private constructor blocks instances, so only the static factories are used.
     */
    private ReportColumnHelper() {
    }

    public static AbstractReportColumn createTextColumn(String columnKey, String columnCaption,boolean isHyperlink, boolean isHide) {
        TextReportColumn textReportColumn = new TextReportColumn();
        textReportColumn.setFieldKey(columnKey);
        textReportColumn.setCaption(new LocaleString(columnCaption));
        textReportColumn.setFieldType("text");
        textReportColumn.setHyperlink(isHyperlink);
        // Hidden text columns still carry their field key, so the value stays available even
        // though it is not shown.
        textReportColumn.setHide(isHide);
        return textReportColumn;
    }

    /**
     * scale sets the number of decimal places. Zero values are shown, the scale's trailing zeros
     * are not dropped, and number formatting is on.
     */
    public static AbstractReportColumn createDecimalColumn(String columnKey, String columnCaption,boolean isHyperlink, int scale) {
        DecimalReportColumn decimalReportColumn = new DecimalReportColumn();
        decimalReportColumn.setFieldKey(columnKey);
        decimalReportColumn.setCaption(new LocaleString(columnCaption));
        decimalReportColumn.setFieldType("decimal");
        decimalReportColumn.setHyperlink(isHyperlink);
        decimalReportColumn.setScale(scale);
        decimalReportColumn.setNoDisplayScaleZero(false);
        decimalReportColumn.setZeroShow(true);
        decimalReportColumn.setNeedFormat(true);
        return decimalReportColumn;
    }

    public static AbstractReportColumn createComboColumn(String columnKey, String columnCaption, List<ValueMapItem> comboItems) {
        ComboReportColumn comboReportColumn = new ComboReportColumn();
        comboReportColumn.setFieldKey(columnKey);
        comboReportColumn.setCaption(new LocaleString(columnCaption));
        comboReportColumn.setFieldType("combofield");
        // A null or empty list leaves the combo items unset instead of assigning an empty list.
        if (!CollectionUtils.isEmpty(comboItems)) {
            comboReportColumn.setComboItems(comboItems);
        }
        return comboReportColumn;
    }
}
