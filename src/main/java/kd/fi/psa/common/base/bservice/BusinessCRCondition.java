/*
 * Parses a saved condition JSON into a CRFormula and turns its filter rows into one QFilter.
 * getConditionQFilter walks the rows in order and converts each value text through toValue. It
 * chains each new filter to the running result using the logic stored on the previous row. The
 * combination is strictly left to right, with no precedence between and and or.
 */
package kd.fi.psa.common.base.bservice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.CRFormula;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.orm.query.QFilter;
import kd.bos.dataentity.serialization.SerializationUtils;

/**
 * 指标的维度条件（条件编辑返回的 JSON）：表达式与过滤行
 */
public class BusinessCRCondition {

    private final CRFormula formula;

    /**
     * 条件 JSON；空为无条件
     */
    public BusinessCRCondition(String json) {
        // Blank input skips parsing and uses an empty formula rather than null.
        this.formula = StringUtils.isBlank(json) ? new CRFormula() : SerializationUtils.fromJsonString(json, CRFormula.class);
    }

    public String getExpression() {
        return formula.getExpression();
    }

    /**
     * 过滤行的条件，按各行的与/或依次相连；没有过滤行时为 null
     */
    public QFilter getConditionQFilter() {
        if (formula.getFilterCondition() == null || formula.getFilterCondition().getFilterRow().isEmpty()) {
            return null;
        }
        QFilter result = null;
        String logic = null;
        for (SimpleFilterRow row : formula.getFilterCondition().getFilterRow()) {
            CompareTypeEnum cp = CompareTypeEnum.getById(row.getCompareType());
            List<Object> values = new ArrayList<>();
            for (FilterValue v : row.getValue()) {
                values.add(toValue(v.getValue()));
            }
            String op = cp.getOperator();
            // in and not in take the whole value list. Other operators take only the first value,
            // or null when the row has none, so extra values on a single-value row are dropped.
            Object value = "in".equals(op) || "not in".equals(op) ? values : values.isEmpty() ? null : values.get(0);
            QFilter filter = new QFilter(row.getFieldName(), op, value);
            if (result == null) {
                result = filter;
            } else if ("1".equals(logic) || "or".equalsIgnoreCase(logic)) {
                result = result.or(filter);
            } else {
                result = result.and(filter);
            }
            // A row's logic decides how the next row joins, so the last row's logic is never read.
            // Rows A(or), B(and), C give (A or B) and C. Logic "1" or "or" means or; anything
            // else, null included, means and.
            logic = row.getLogic();
        }
        return result;
    }

    /**
     * 过滤值为文本，数字文本转为数（基础资料的主键）
     */
    private static Object toValue(Object value) {
        String text = value == null ? null : String.valueOf(value);
        // "-12" becomes Long -12, while "3.50" fails this pattern and becomes BigDecimal 3.50
        // below. Text like " 5", "+5" or "1e3" stays as the original value. Digit text beyond the
        // long range throws NumberFormatException.
        if (StringUtils.isNotBlank(text) && text.matches("-?\\d+")) {
            return Long.valueOf(text);
        }
        if (StringUtils.isNotBlank(text) && text.matches("-?\\d+\\.\\d+")) {
            return new BigDecimal(text);
        }
        return value;
    }
}
