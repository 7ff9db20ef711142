package kd.fi.psa.business.base.budget;

import java.util.HashMap;
import java.util.Map;

import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * 预算明细Excel单元格样式：高亮为红字文本格式，表头为灰色底；同一工作簿的四种样式只建一次
 */
public class AgentIndexBudgetExcelCellStyleBuilder {

    private final Map<String, CellStyle> styles = new HashMap<>(4);

    public CellStyle getCellStyle(Workbook workbook, boolean isHighLight, boolean isDefaultCell) {
        String key = System.identityHashCode(workbook) + ":" + isHighLight + ":" + isDefaultCell;
        return styles.computeIfAbsent(key, k -> createCellStyle(workbook, isHighLight, isDefaultCell));
    }

    private CellStyle createCellStyle(Workbook workbook, boolean isHighLight, boolean isDefaultCell) {
        CellStyle cs = workbook.createCellStyle();
        cs.setAlignment(HorizontalAlignment.GENERAL);
        if (isHighLight) {
            Font font = workbook.createFont();
            font.setColor(IndexedColors.RED.getIndex());
            cs.setFont(font);
            cs.setDataFormat(workbook.createDataFormat().getFormat("@"));
        }
        if (isDefaultCell) {
            cs.setFillForegroundColor(HSSFColor.HSSFColorPredefined.GREY_25_PERCENT.getIndex());
            cs.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        }
        return cs;
    }
}
