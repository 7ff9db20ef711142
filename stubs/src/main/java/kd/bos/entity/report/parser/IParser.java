/* Stand-in for the host platform: turns a table-head filter item of a report into a QFilter. */
package kd.bos.entity.report.parser;

import kd.bos.entity.report.FilterItemInfo;
import kd.bos.orm.query.QFilter;

public interface IParser {
    QFilter buildQFilterByFilterItem(FilterItemInfo filterItem);
}
