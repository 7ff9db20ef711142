/*
 * Holds an optional start and end date that are parsed from, or written back to, comma-separated
 * yyyy-MM-dd text, and renders them for display. Either end may be null. The stored form always
 * keeps the comma, even when both ends are empty.
 */
package kd.fi.psa.common.base.fas.dto;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.exception.KDBizException;

/**
 * 日期区间：存为"开始,结束"（yyyy-MM-dd，缺的一端为空），显示为"开始 ~ 结束"
 */
public class FAFDateRange implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final String FORMAT = "yyyy-MM-dd";
    private final Date startDate;
    private final Date endDate;

    public FAFDateRange(String dateRange) {
        // The -1 limit keeps trailing empty parts, so text ending in a comma still has an empty
        // second part. Text with no comma gives one part and a null end.
        String[] parts = dateRange.split(",", -1);
        this.startDate = parse(parts[0]);
        this.endDate = parts.length > 1 ? parse(parts[1]) : null;
    }

    public FAFDateRange(Date startDate, Date endDate) {
        this.startDate = startDate;
        this.endDate = endDate;
    }

    private static Date parse(String text) {
        // Blank or whitespace-only text means an open end (null). Any other text that fails to
        // parse raises a business exception that quotes the text.
        if (text.trim().isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(FORMAT).parse(text.trim());
        } catch (ParseException e) {
            throw new KDBizException(String.format("日期区间“%s”的格式不对。", text));
        }
    }

    private static String format(Date date) {
        return date == null ? "" : new SimpleDateFormat(FORMAT).format(date);
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public String getDateRange() {
        return format(startDate) + "," + format(endDate);
    }

    public String getShowText() {
        // Empty only when both ends are null. A single missing end shows as an empty side, e.g.
        // "start ~ ".
        return startDate == null && endDate == null ? "" : format(startDate) + " ~ " + format(endDate);
    }
}
