/*
 * Turns an ISNULL head-filter item into a filter that the property equals the empty value. For a
 * dotted path such as org.name, it also ORs in the same test on the first segment, org, so an
 * unset reference matches too. Other compare types yield null.
 */
package kd.fi.psa.formplugin.bservice.helper;

import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.parser.IParser;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;

/**
 * 空值查询
 */
public class EmptyParser implements IParser {

    @Override
    public QFilter buildQFilterByFilterItem(FilterItemInfo filterItem) {
        QFilter qfilter = null;
        if ("ISNULL".equals(filterItem.getCompareType())) {// 空值查询
            String propName = filterItem.getPropName();
            qfilter = new QFilter(propName, "=", QEmptyValue.value);
            if (propName.contains(".")) {
                qfilter.or(new QFilter(propName.substring(0, propName.indexOf('.')), "=", QEmptyValue.value));
            }
        }
        return qfilter;
    }
}
