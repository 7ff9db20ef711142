/*
 * Static helpers shared across the module: id checks and parsing, a date-range filter, exception
 * message text and a field-name suffix.
 */
package kd.fi.psa.common.base.common;

/**
 * 通用工具
 */
public class FAFUtils {

    @SuppressWarnings("unchecked")
    public static <T> T cast(Object obj) {
        // Unchecked cast, so a wrong target type fails only where the result is used, with
        // ClassCastException.
        return (T) obj;
    }

    /**
     * 主键有值（非空且非 0）
     */
    public static boolean idNotNull(Object pk) {
        // Compares as text, so Long 0 and "0" count as empty while "00" or 0.0 (text "0.0") count
        // as having a value.
        return pk != null && !"0".equals(String.valueOf(pk)) && !String.valueOf(pk).isEmpty();
    }

    public static boolean idIsNull(Long id) {
        return !idNotNull(id);
    }

    /**
     * 以逗号分隔的 id
     */
    public static java.util.List<Long> toIds(String commaIds) {
        java.util.List<Long> ids = new java.util.ArrayList<>();
        // Blank pieces are skipped, so "1,,2, " gives [1, 2]. A non-numeric piece throws
        // NumberFormatException, and a null argument throws NullPointerException.
        for (String id : commaIds.split(",")) {
            if (!id.trim().isEmpty()) {
                ids.add(Long.valueOf(id.trim()));
            }
        }
        return ids;
    }

    /**
     * 主键值转为 Long：空或非数字为 null
     */
    public static Long toLongPkvalue(Object pk) {
        if (pk instanceof kd.bos.dataentity.entity.DynamicObject) {
            pk = ((kd.bos.dataentity.entity.DynamicObject) pk).getPkValue();
        }
        // Any Number is truncated by longValue, so 3.9 gives 3.
        if (pk instanceof Number) {
            return ((Number) pk).longValue();
        }
        String text = pk == null ? "" : String.valueOf(pk).trim();
        // Only an optional minus followed by digits parses, so "12a" or "" give null. Digit text
        // beyond the long range throws NumberFormatException.
        return text.matches("-?\\d+") ? Long.valueOf(text) : null;
    }

    /**
     * 日期字段落在日期范围内（含首尾两天）；未给的一端不限
     */
    public static kd.bos.orm.query.QFilter timeSection(String field, kd.fi.psa.common.base.fas.dto.FAFDateRange range) {
        // Starting from is not null keeps the filter usable when both ends are absent.
        kd.bos.orm.query.QFilter filter = new kd.bos.orm.query.QFilter(field, "is not null", null);
        if (range.getStartDate() != null) {
            filter.and(field, ">=", range.getStartDate());
        }
        if (range.getEndDate() != null) {
            java.util.Calendar end = java.util.Calendar.getInstance();
            end.setTime(range.getEndDate());
            // The end bound is the next day, exclusive, so an end of 31 March at midnight includes
            // all of 31 March. An end carrying a time of day moves the bound by that time too.
            end.add(java.util.Calendar.DATE, 1);
            filter.and(field, "<", end.getTime());
        }
        return filter;
    }

    public static String getExceptionTipMessage(Exception ex) {
        return ex.getMessage() == null ? ex.getClass().getSimpleName() : ex.getMessage();
    }

    /**
     * 描述加异常信息，以句号结尾
     */
    public static String endStopSymbol(String desc, Exception ex) {
        String text = (desc == null ? "" : desc) + (ex.getMessage() == null ? ex.getClass().getSimpleName() : ex.getMessage());
        // Only 。, . and ！ count as endings, so text ending in ? or ! gets 。 appended.
        return text.endsWith("。") || text.endsWith(".") || text.endsWith("！") ? text : text + "。";
    }

    /**
     * 大文本字段的标签字段：key_tag
     */
    public static String bigTextField(String key) {
        return key + "_tag";
    }

    /**
     * 包为业务异常，业务异常原样返回
     */
    public static kd.bos.exception.KDBizException bizExption(Exception ex) {
        return ex instanceof kd.bos.exception.KDBizException ? (kd.bos.exception.KDBizException) ex
            : new kd.bos.exception.KDBizException(getExceptionTipMessage(ex));
    }
}
