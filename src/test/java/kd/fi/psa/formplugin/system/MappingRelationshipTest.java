/*
 * Builds a dimension mapping scheme (psa_mappingrelationship) between source and target dimensions
 * of SYS01. It then checks how rows are stored, validated, locked, downloaded as xlsx and uploaded
 * from xlsx. setUp adds the dimensions, saves a two-row mapping and keeps its primary key in
 * mapping. The bill stays open, so each test continues on it. The crc, downloaded and workbook
 * helpers compute expected checksums, find downloaded files and build upload workbooks from the
 * downloaded template.
 */
package kd.fi.psa.formplugin.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Before;
import org.junit.Test;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.psa.Launcher;

public class MappingRelationshipTest {

    /**
     * Primary key of the mapping saved in setUp, used to reload or reopen it.
     */
    private long mapping;

    /** SYS01 with customer, customer type, memo, an enum grade and a date dimension; a mapping from org,
     *  customer and customer type to memo and grade with two rows is saved and stays open. */
    @Before
    public void setUp() throws Exception {
        Launcher.start();
        Launcher.system("SYS01");
        String out = Launcher.run("focus p4", "item _toolbar_ importdatafromasstact", "pick 0,1,2",
            "op new", "set number grade", "set name 等级", "set system SYS01", "set dimensiontype 3",
            "entry add entryentityenums", "set value A 0", "set title 甲 0", "entry add entryentityenums", "set value B 1",
            "set title 乙 1", "op save", "close", "op new", "set number bizdate", "set system SYS01", "set dimensiontype 5",
            "op save", "close", "focus p3", "click mapping_setting", "focus psa_mappingrelationship", "op new", "set number MAP01",
            "f7 sourcedim");
        // The date dimension bizdate is left out of the source picker, even though SYS01 holds 6
        // other dimensions.
        assertTrue(out, out.contains("list of psa_dimension (Modal): 6 rows") && !out.contains("bizdate"));
        // Row 0 maps org C01 and customer type CT01 to grade A. Row 1 maps only org C02 to memo
        // south.
        Launcher.run("pick 0,2,3", "f7 targetdim", "pick 4,5", "focus psa_anasystemmappingsett",
            "entry add entryentity", "set sourcedim_org C01 0", "set sourcedim_psa_custtype CT01 0", "set targetdim_grade A 0",
            "entry add entryentity", "set sourcedim_org C02 1", "set targetdim_psa_memo south 1",
            "focus psa_mappingrelationship", "op save");
        mapping = (Long) Store.rows("psa_mappingrelationship").get(0).getPkValue();
    }

    /**
     * Computes the CRC32 of the text's UTF-8 bytes, which is compared with the stored
     * sourcedimcrc.
     */
    private static long crc(String text) {
        CRC32 crc = new CRC32();
        crc.update(text.getBytes(StandardCharsets.UTF_8));
        return crc.getValue();
    }

    @Test
    public void savesEachRowAsSourceAndTargetJsonWithTheSourceCrc() {
        DynamicObject row = Store.load("psa_mappingrelationship", mapping).getDynamicObjectCollection("entryentity").get(0);
        // Each source dimension is stored as its id, with 0 for an empty customer. Empty target
        // values are stored as "", as the next assertion shows.
        String source = "{\"org\":100002,\"psa_customer\":0,\"psa_custtype\":311}";
        assertEquals(source, row.getString("sourcedimtext"));
        assertEquals("{\"psa_memo\":\"\",\"grade\":\"A\"}", row.getString("targetdimtext"));
        assertEquals(crc(source), row.getLong("sourcedimcrc"));
        String out = Launcher.run("open psa_mappingrelationship " + mapping, "focus psa_anasystemmappingsett");
        // Reopening the mapping shows row 1 with only the org filled and the other sources blank.
        assertTrue(out, out.contains("1: sourcedim_org=C02 华南公司, sourcedim_psa_customer=, sourcedim_psa_custtype=, targetdim_psa_memo=south"));
    }

    @Test
    public void refusesSameDimensionsEmptyMappingAndEmptyOrDuplicateSources() {
        // The target set is chosen to equal the source set, which is refused. The target keeps its
        // earlier memo and grade.
        String out = Launcher.run("f7 targetdim", "pick 3,0,2", "show");
        assertTrue(out, out.contains("tip: 源维度与目标维度完全相同，请重新选择。") && out.contains("targetdim=[psa_memo 备注, grade 等级]"));
        // The save is tried twice. First, row 3 has no source. Then row 3 gets the same source as
        // row 1. Both tips count rows from 1.
        out = Launcher.run("focus psa_anasystemmappingsett", "entry add entryentity", "set targetdim_grade B 2",
            "focus psa_mappingrelationship", "op save", "focus psa_anasystemmappingsett", "set sourcedim_org C01 2",
            "set sourcedim_psa_custtype CT01 2", "focus psa_mappingrelationship", "op save");
        assertTrue(out, out.contains("tip: 第3条映射关系源维度不能为空") && out.contains("tip: 第1条和第3条映射关系源维度重复"));
        // With every row removed, saving is refused and no save operation is reported.
        out = Launcher.run("focus psa_anasystemmappingsett", "entry del entryentity 2", "entry del entryentity 1",
            "entry del entryentity 0", "focus psa_mappingrelationship", "op save");
        assertTrue(out, out.contains("tip: 请至少添加一行映射值分录。") && !out.contains("operation save"));
    }

    @Test
    public void referencedMappingLocksItsNumberSystemAndDimensions() throws Exception {
        File seed = File.createTempFile("ref", ".json");
        // A sync schema is seeded that references this mapping, so the reopened bill counts as
        // referenced.
        java.nio.file.Files.write(seed.toPath(), ("{\"psa_syncdataschema\": [{\"number\": \"S01\", \"dimensionmapentry\": "
            + "[{\"mappingrelationship\": " + mapping + "}]}]}").getBytes(StandardCharsets.UTF_8));
        String out = Launcher.run("seed " + seed.getPath(), "open psa_mappingrelationship " + mapping);
        assertTrue(out, out.contains("locked: [number, anasystem, sourcedim, targetdim]"));
    }

    private static File downloaded(String out) {
        // Takes the path after the last 10-character "download: " marker, which is the latest
        // download in the output.
        return new File(out.substring(out.lastIndexOf("download: ") + 10).split("\n")[0]);
    }

    @Test
    public void downloadsTheTemplateAndTheDataAsXlsx() throws Exception {
        // In the downloaded sheet, row 0 holds the scheme title, row 1 the field keys, row 2 the
        // headers and row 3 onwards the data. The grade column carries a list validation built
        // from the enum titles.
        String out = Launcher.run("item tbmain download");
        DataFormatter f = new DataFormatter();
        try (Workbook wb = WorkbookFactory.create(downloaded(out))) {
            Sheet s = wb.getSheetAt(0);
            assertEquals("映射方案:MAP01", f.formatCellValue(s.getRow(0).getCell(0)));
            assertEquals("psa_custtype.number", f.formatCellValue(s.getRow(1).getCell(4)));
            assertEquals("等级(目标)*", f.formatCellValue(s.getRow(2).getCell(7)));
            assertEquals("C01|CT01|大客户|甲", f.formatCellValue(s.getRow(3).getCell(0)) + "|" + f.formatCellValue(s.getRow(3).getCell(4))
                + "|" + f.formatCellValue(s.getRow(3).getCell(5)) + "|" + f.formatCellValue(s.getRow(3).getCell(7)));
            assertEquals("south", f.formatCellValue(s.getRow(4).getCell(6)));
            assertEquals("甲,乙", String.join(",", s.getDataValidations().get(0).getValidationConstraint().getExplicitListValues()));
        }
        out = Launcher.run("item tbmain downloadtemplate");
        try (Workbook wb = WorkbookFactory.create(downloaded(out))) {
            // The template holds only the 3 header rows.
            assertEquals(3, wb.getSheetAt(0).getPhysicalNumberOfRows());
        }
        // A new bill with no dimensions gives a tip and produces no file.
        out = Launcher.run("open psa_mappingrelationship", "item tbmain downloadtemplate");
        assertTrue(out, out.contains("tip: 请先选择维度。") && !out.contains("download:"));
    }

    /** A workbook with the template's header rows (key cell 0 changed if given), the rows (cells split by |), then c01Rows rows of C01. */
    private static File workbook(String key, int c01Rows, String... rows) throws Exception {
        // The template is downloaded from the bill that is currently open, so its columns follow
        // that bill's dimensions.
        File template = downloaded(Launcher.run("item tbmain downloadtemplate"));
        File file = File.createTempFile("mapping", ".xlsx");
        try (Workbook in = WorkbookFactory.create(template); Workbook wb = new XSSFWorkbook(); OutputStream o = new FileOutputStream(file)) {
            Sheet s = wb.createSheet("sheet1");
            for (Row r : in.getSheetAt(0)) {
                Row copy = s.createRow(r.getRowNum());
                // Every cell is copied as its formatted text, so the copy holds strings only.
                r.forEach(c -> copy.createCell(c.getColumnIndex()).setCellValue(new DataFormatter().formatCellValue(c)));
            }
            if (key != null) {
                s.getRow(1).getCell(0).setCellValue(key);
            }
            for (int i = 0; i < rows.length + c01Rows; i++) {
                // The limit -1 keeps trailing empty cells. For example, "G01||C01||CT02||again|"
                // yields 9 cells, with the last one empty. Rows past the given ones hold only C01
                // in column 0.
                String[] cells = i < rows.length ? rows[i].split("\\|", -1) : new String[]{"C01"};
                // Data starts at sheet index 3, just under the three header rows.
                Row r = s.createRow(3 + i);
                for (int c = 0; c < cells.length; c++) {
                    r.createCell(c).setCellValue(cells[c]);
                }
            }
            wb.write(o);
        }
        return file;
    }

    @Test
    public void uploadAppendsTheValidRowsAndShowsTheFailures() throws Exception {
        // Sheet rows 4 to 8 hold the five rows. Rows 4 and 7 pass. Row 5 has an unknown org, row 6
        // has no source, and row 8 repeats row 4's source. That gives 2 successes and 3 failures.
        File file = workbook(null, 0, "G01||C01||CT02||west|乙", "XX||||||x|甲", "||||||y|甲", "G01|||||||乙", "G01||C01||CT02||again|");
        String out = Launcher.run("upload tbmain " + file.getPath());
        assertTrue(out, out.contains("result_text: {text=文件上传完成。（成功数据条数：2；失败数据条数：3）}"));
        out = Launcher.run("click detail");
        assertTrue(out, out.contains("0: error_info=第5行：维度“组织”的编号不存在。") && out.contains("1: error_info=第6行：源维度不能为空。")
            && out.contains("2: error_info=第8行：源维度与第4行重复。"));
        out = Launcher.run("item advcontoolbarap download");
        try (Workbook wb = WorkbookFactory.create(downloaded(out))) {
            // The error workbook lists the failures from sheet row 1 on, so row 2 holds the second
            // failure.
            assertEquals("第6行：源维度不能为空。", wb.getSheetAt(0).getRow(2).getCell(0).getStringCellValue());
        }
        // The result dialog and the detail dialog are closed first, so the save goes to the
        // mapping bill.
        out = Launcher.run("close", "close", "focus psa_mappingrelationship", "op save");
        assertTrue(out, out.contains("operation save: success"));
        // Uploaded rows are appended after the two rows from setUp, so the first one is at index
        // 2.
        DynamicObject row = Store.load("psa_mappingrelationship", mapping).getDynamicObjectCollection("entryentity").get(2);
        assertEquals("{\"org\":100001,\"psa_customer\":100002,\"psa_custtype\":312}", row.getString("sourcedimtext"));
        assertEquals("{\"psa_memo\":\"west\",\"grade\":\"B\"}", row.getString("targetdimtext"));
    }

    @Test
    public void uploadRefusesAnotherTemplateAndMoreThan10000Rows() throws Exception {
        // Changing key cell 0 of row 1 makes the workbook fail to match the scheme's dimensions.
        String out = Launcher.run("upload tbmain " + workbook("dept.number", 0, "C01").getPath());
        assertTrue(out, out.contains("error: 导入规则模板源或目标维度与方案实体不一致"));
        // 10001 rows exceed the per-upload limit. 10000 rows are accepted, and the assertion
        // expects 9999 of those identical C01 rows to fail.
        out = Launcher.run("upload tbmain " + workbook(null, 10001).getPath());
        assertTrue(out, out.contains("error: 单次上传最大数量不能超过10000条。"));
        out = Launcher.run("upload tbmain " + workbook(null, 10000).getPath());
        assertTrue(out, out.contains("失败数据条数：9999"));
    }

    @Test
    public void listShowsTheSystemsMappingsAndOpensBillsForThatSystem() {
        // The new system's mapping list is expected to be empty. A new bill opened from it takes
        // SYS02 as a locked analysis system.
        Launcher.system("SYS02");
        String out = Launcher.run("click mapping_setting", "focus psa_mappingrelationship", "op new");
        assertTrue(out, out.contains("list of psa_mappingrelationship (InContainer): 0 rows")
            && out.contains("anasystem=SYS02 SYS02") && out.contains("locked: [anasystem]"));
        // Back on the SYS01 hub page p3, the list shows its one mapping again.
        out = Launcher.run("focus p3", "click mapping_setting", "focus psa_mappingrelationship");
        assertTrue(out, out.contains("list of psa_mappingrelationship (InContainer): 1 rows"));
    }
}
