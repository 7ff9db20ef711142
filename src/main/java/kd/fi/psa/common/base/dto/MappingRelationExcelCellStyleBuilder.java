/*
 * Builds Apache POI cell styles for the mapping-relationship sheet from two independent flags,
 * which may be combined.
 */
package kd.fi.psa.common.base.dto;

import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * 映射关系Excel单元格样式：高亮为红字文本格式，表头为灰色底
 */
public class MappingRelationExcelCellStyleBuilder {

    /**
     * Each call creates a new CellStyle, and a highlighted style also a new Font, inside the
     * workbook. The "@" format makes the cell text, so typed numbers stay as entered. Both flags
     * false give a plain style with general alignment.
     */
    public CellStyle getCellStyle(Workbook workbook, boolean isHighLight, boolean isDefaultCell) {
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
