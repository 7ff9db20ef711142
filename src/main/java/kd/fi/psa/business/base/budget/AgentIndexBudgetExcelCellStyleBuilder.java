/*
 * Caches the styles of the inherited builder so each workbook and flag combination creates its
 * cell style only once.
 */
package kd.fi.psa.business.base.budget;

import java.util.HashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Workbook;

import kd.fi.psa.common.base.dto.MappingRelationExcelCellStyleBuilder;

/**
 * 预算明细Excel单元格样式：与映射关系的样式相同；同一工作簿的四种样式只建一次
 */
public class AgentIndexBudgetExcelCellStyleBuilder extends MappingRelationExcelCellStyleBuilder {

    /**
     * Keyed by workbook identity plus the two flags, so a workbook needs at most four entries.
     */
    private final Map<String, CellStyle> styles = new HashMap<>(4);

    @Override
    public CellStyle getCellStyle(Workbook workbook, boolean isHighLight, boolean isDefaultCell) {
        // Identity rather than equals, because a cell style belongs to the workbook object that
        // created it.
        String key = System.identityHashCode(workbook) + ":" + isHighLight + ":" + isDefaultCell;
        return styles.computeIfAbsent(key, k -> super.getCellStyle(workbook, isHighLight, isDefaultCell));
    }
}
