/*
 * Holds an optional start and end Date and converts each to a LocalDate in the system default
 * zone, dropping the time of day. A null end gives null.
 */
package kd.fi.psa.common.diagnosis.data;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

/**
 * 日期范围，两端可为空
 */
public class DateRange {

    private final Date startDate;
    private final Date endDate;

    public DateRange(Date startDate, Date endDate) {
        this.startDate = startDate;
        this.endDate = endDate;
    }

    public LocalDate getStartLocalDate() {
        return toLocalDate(startDate);
    }

    public LocalDate getEndLocalDate() {
        return toLocalDate(endDate);
    }

    private static LocalDate toLocalDate(Date date) {
        return date == null ? null : date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }
}
