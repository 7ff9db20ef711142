/* Stand-in for the host platform: the parser of a table-head filter's compare type. A compare type is
 * the id of a filter compare type (kd.bos.entity.filter.CompareTypeEnum) or its operator; the value
 * is compared as given, and "in" takes a comma list. */
package kd.bos.entity.report.parser;

import java.util.Arrays;

import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.orm.query.QFilter;

public class QFilterParserFactory {
    public static IParser createQFilterProcessor(String compareType) {
        CompareTypeEnum type = CompareTypeEnum.getById(compareType);
        String op = type == null ? compareType : type.getOperator();
        return item -> {
            Object value = item.getValue();
            if (op.endsWith("in") && value instanceof String) {
                value = Arrays.asList(((String) value).split(","));
            }
            return new QFilter(item.getPropName(), op, op.startsWith("is") ? null : value);
        };
    }
}
