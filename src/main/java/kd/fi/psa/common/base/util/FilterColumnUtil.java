/*
 * Edits the compare-type lists of list filter columns in place. hideCompareType removes every
 * entry matching the predicate from the named columns, and isNotEqualCompareType is a predicate
 * that, passed to it, leaves only the equal comparison.
 */
package kd.fi.psa.common.base.util;

import java.util.List;
import java.util.function.Predicate;

import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.CompareTypeDto;
import kd.bos.filter.FilterColumn;

/**
 * 列表过滤列的比较方式
 */
public class FilterColumnUtil {

    /**
     * 在所列字段的过滤列上隐藏满足条件的比较方式
     */
    public static void hideCompareType(List<FilterColumn> columns, List<String> fieldNames, Predicate<CompareTypeDto> hide) {
        for (FilterColumn column : columns) {
            if (fieldNames.contains(column.getFieldName())) {
                column.getCompareTypes().removeIf(hide);
            }
        }
    }

    /**
     * 等于以外的比较方式
     */
    public static boolean isNotEqualCompareType(CompareTypeDto compareType) {
        return !CompareTypeEnum.EQUAL.getId().equals(compareType.getId());
    }
}
