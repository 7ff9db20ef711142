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

    /** The cell text of a value in this column. */
    public String format(Object value) {
        return value == null ? "" : value instanceof java.util.Date ? new java.text.SimpleDateFormat("yyyy-MM-dd").format(value) : String.valueOf(value);
    }
}
