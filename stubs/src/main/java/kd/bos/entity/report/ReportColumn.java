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

    private String entityId;
    private Integer scale;
    private boolean zeroShow;

    /** A base-data column: its value is shown as the referenced record's name. */
    public static ReportColumn createBaseDataColumn(String fieldKey, String entityId) {
        ReportColumn column = new ReportColumn();
        column.setFieldKey(fieldKey);
        column.setFieldType("basedata");
        column.setEntityId(entityId);
        return column;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public void setZeroShow(boolean zeroShow) {
        this.zeroShow = zeroShow;
    }

    public void setNeedFormat(boolean needFormat) {
        this.needFormat = needFormat;
    }

    public void setCheckBoxReportShowStyle(int checkBoxReportShowStyle) {
        this.checkBoxReportShowStyle = checkBoxReportShowStyle;
    }

    /** The cell text of a value in this column. */
    public String format(Object value) {
        if (value instanceof kd.bos.dataentity.entity.DynamicObject) {
            return host.Render.value(value);
        }
        if (value != null && entityId != null) {
            kd.bos.dataentity.entity.DynamicObject ref = host.Store.load(entityId, value);
            return ref == null ? String.valueOf(value) : ref.getString("name");
        }
        if (value != null && scale != null && ("decimal".equals(fieldType) || "integer".equals(fieldType))) {
            java.math.BigDecimal v = new java.math.BigDecimal(String.valueOf(value)).setScale(scale, java.math.RoundingMode.HALF_UP);
            return v.signum() == 0 && !zeroShow ? "" : v.toPlainString();
        }
        return value == null ? "" : String.valueOf(value);
    }
}
