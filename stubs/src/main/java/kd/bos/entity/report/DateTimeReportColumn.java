/* Stand-in for the host platform: a date column of a report, shown with its mask. */
package kd.bos.entity.report;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateTimeReportColumn extends ReportColumn {
    private String mask = "yyyy-MM-dd";

    public void setMask(String mask) {
        this.mask = mask;
    }

    @Override
    public String format(Object value) {
        return value instanceof Date ? new SimpleDateFormat(mask).format((Date) value) : super.format(value);
    }
}
