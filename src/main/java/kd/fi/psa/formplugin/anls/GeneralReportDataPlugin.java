/*
 * Generic report data plugin that hands the query to a strategy picked by the "type" custom
 * parameter. It uses that strategy's column map to retitle or hide the designed columns.
 */
package kd.fi.psa.formplugin.anls;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.fi.psa.business.anls.strategy.report.DataHandlerStrategy;
import kd.fi.psa.business.anls.strategy.report.IDataStrategy;

public class GeneralReportDataPlugin extends AbstractReportListDataPlugin {
    /**
     * Assigned only in query, so getColumns uses it only if query has already run on this
     * instance.
     */
    private IDataStrategy handler;

    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        // With no strategy the map is empty, so every leaf column is hidden.
        Map<String, LocaleString> map =  handler != null ? handler.getColumns() : Collections.emptyMap();
        if(columns != null){
            for(AbstractReportColumn aColumn : columns){
                if(aColumn instanceof ReportColumn){
                    columnHandler(map, (ReportColumn)aColumn);
                }else{
                    // Any column that is not a leaf is treated as a group. A group gets a new
                    // caption when mapped but is never hidden itself.
                    ReportColumnGroup column = (ReportColumnGroup)aColumn;
                    if(map.get(column.getFieldKey()) != null){
                        column.setCaption(map.get(column.getFieldKey()));
                    }
                    List<AbstractReportColumn> columnList = column.getChildren();
                    if(columnList != null){
                        for(AbstractReportColumn bColumn : columnList){
                            columnHandler(map, (ReportColumn) bColumn);
                        }
                    }
                }
            }
        }

        return columns;
    }

    private void columnHandler(Map<String, LocaleString> map, ReportColumn column){
        // An absent key hides the column. A key mapped to null keeps the column visible with its
        // designed caption.
        if(!map.containsKey(column.getFieldKey())){
            column.setHide(true);
        }else{
            if(map.get(column.getFieldKey()) != null){
                column.setCaption(map.get(column.getFieldKey()));
            }
        }
    }

    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable {
        Map<String, Object> customParam = reportQueryParam.getCustomParam();
        String type = customParam != null ? (String) customParam.get("type") : null;
        if(type != null){
            handler = DataHandlerStrategy.getStrategy(type);
            if(handler != null){
                return handler.query(reportQueryParam, o);
            }
        }
        // Returns null when the type is missing or no strategy matches it.
        return null;
    }
}
