/* Stand-in for the host platform: a report column bound to a field of the report's rows: its key,
 * caption, type, and whether it is a hyperlink or hidden. */
package kd.bos.entity.report;

import kd.bos.dataentity.entity.LocaleString;

public class ReportColumn extends AbstractReportColumn {
    private String fieldKey;
    private LocaleString caption;
    private String fieldType;
    private boolean hyperlink;
    private boolean hide;
    private boolean needFormat;
    private int checkBoxReportShowStyle;

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public boolean isHyperlink() {
        return hyperlink;
    }

    public void setHyperlink(boolean hyperlink) {
        this.hyperlink = hyperlink;
    }

    public boolean isHide() {
        return hide;
    }

    public void setHide(boolean hide) {
        this.hide = hide;
    }

    public void setNeedFormat(boolean needFormat) {
        this.needFormat = needFormat;
    }

    public void setCheckBoxReportShowStyle(int checkBoxReportShowStyle) {
        this.checkBoxReportShowStyle = checkBoxReportShowStyle;
    }

    /** A column of a base-data field: its value is the referenced row or its id. */
    public static ReportColumn createBaseDataColumn(String fieldKey, String entityId) {
        ReportColumn column = new ReportColumn();
        column.setFieldKey(fieldKey);
        column.setFieldType("basedata");
        column.setEntityId(entityId);
        return column;
    }

    private int scale = -1;
    private boolean zeroShow;
    private String entityId;

    public void setScale(int scale) {
        this.scale = scale;
    }

    public int getScale() {
        return scale;
    }

    public void setZeroShow(boolean zeroShow) {
        this.zeroShow = zeroShow;
    }

    public boolean isZeroShow() {
        return zeroShow;
    }

    /** The base data a "basedata" column's values (ids) refer to. */
    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getEntityId() {
        return entityId;
    }

    /** The cell text of a value in this column: a number to its scale (zero blank unless zeroShow), base
     * data by its name. */
    public String format(Object value) {
        if (value instanceof java.math.BigDecimal && scale >= 0) {
            java.math.BigDecimal d = (java.math.BigDecimal) value;
            return d.signum() == 0 && !zeroShow ? "" : d.setScale(scale, java.math.RoundingMode.HALF_UP).toPlainString();
        }
        if (value instanceof kd.bos.dataentity.entity.DynamicObject) {
            return ((kd.bos.dataentity.entity.DynamicObject) value).getString("name");
        }
        if (value != null && entityId != null && "basedata".equals(fieldType)) {
            kd.bos.dataentity.entity.DynamicObject ref = host.Store.load(entityId, value);
            return ref == null ? String.valueOf(value) : ref.getString("name");
        }
        if (value instanceof java.util.Date && "date".equals(fieldType)) {
            return new java.text.SimpleDateFormat("yyyy-MM-dd").format((java.util.Date) value);
        }
        return value == null ? "" : String.valueOf(value);
    }
}
