/*
 * Tests the psa_indexbudget form: its dimension rows in the psa_indexbudgetchild grid, the checks
 * made on save, the Excel template download and upload, CSV imports, and the list's org filter.
 * Each test starts from the unsaved budget B01 that setUp opens. child() runs commands with focus
 * moved to the child grid and then back, so the next Launcher.run acts on the budget again. Saved
 * results are read straight from Store.
 */
package kd.fi.psa.formplugin.budget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.Before;
import org.junit.Test;

import host.Store;
import kd.fi.psa.Launcher;

public class BudgetTest {

    /** A new budget B01 of AI01 (custtype, grade, currency and the target) for C01 in January 2026. */
    @Before
    public void setUp() throws Exception {
        Launcher.start();
        Launcher.run("seed stubs/data/ai.json", "list psa_indexbudget", "op new", "set number B01", "set orgfield C01",
            "set index AI01", "set period 2026M01");
    }

    /**
     * Wraps the commands between a focus on the child grid and a focus back on psa_indexbudget.
     * Five commands, for example, make an array of seven.
     */
    private static String child(String... commands) {
        String[] all = new String[commands.length + 2];
        all[0] = "focus psa_indexbudgetchild";
        System.arraycopy(commands, 0, all, 1, commands.length);
        all[all.length - 1] = "focus psa_indexbudget";
        return Launcher.run(all);
    }

    @Test
    public void savesTheRowsAsJsonAndOffersTheVariationTypesOfThePeriod() {
        // A month period offers variation types 1 and 3, and the quarter 2026Q1 offers only type
        // 2.
        String out = Launcher.run("show", "set period 2026Q1", "show");
        assertTrue(out, out.contains("variationtype: {items=[1=本期, 3=累计]}") && out.contains("variationtype: {items=[2=本季]}"));
        // Row 0 fills all three dimensions and row 1 fills only custtype. Cells are addressed by
        // dimension ids 3000009003 to 3000009005.
        child("entry add entryentity", "set dim_3000009003 CT01 0", "set dim_3000009004 A 0", "set dim_3000009005 CNY 0", "set btarget 100 0",
            "entry add entryentity", "set dim_3000009003 CT02 1", "set btarget 200.5 1");
        out = Launcher.run("set variationtype 2", "op save");
        assertTrue(out, out.contains("operation save: success"));
        // dimensiondetail_tag stores each row as JSON keyed by dimension number. Referenced
        // members are stored as ids, so CT01 becomes 311 and CNY becomes 1, while empty dimensions
        // are left out of row 1 and btarget is kept as a string.
        assertEquals("[{\"custtype\":311,\"grade\":\"A\",\"currency\":1,\"btarget\":\"100\"},{\"custtype\":312,\"btarget\":\"200.5\"}]",
            Store.rows("psa_indexbudget").get(0).getString("dimensiondetail_tag"));
        // dimensionids_tag lists the index's three dimension ids in order.
        assertEquals("[3000009003,3000009004,3000009005]", Store.rows("psa_indexbudget").get(0).getString("dimensionids_tag"));
        // After the save, the budget refers to the third dimension row of agent index 8001, so
        // deleting that row is refused.
        out = Launcher.run("open psa_agentindex 8001", "entry del dimentry 2");
        assertTrue(out, out.contains("tip: 第3行数据，被“AI语义指标预算数配置”引用，不允许删除。"));
    }

    @Test
    public void refusesABadTargetAnEmptyRowAndADuplicateRow() {
        // The value 01 is rejected with a tip and is not kept in the field.
        String out = Launcher.run("set budgetarytarget 01", "show");
        assertTrue(out, out.contains("tip: 预算目标值只能为数值，小数点后最多保留十位。") && !out.contains("budgetarytarget=01"));
        // Row 1 has a target but no dimension, so the save fails on it as an empty row.
        child("entry add entryentity", "set dim_3000009003 CT01 0", "set btarget 1 0", "entry add entryentity", "set btarget 2 1");
        out = Launcher.run("op save");
        assertTrue(out, out.contains("tip: 维度预算设置中第2行所有维度为空。"));
        // Giving row 1 the same custtype as row 0 turns the error into a duplicate of rows 1 and
        // 2, counted from 1.
        child("set dim_3000009003 CT01 1");
        out = Launcher.run("op save");
        assertTrue(out, out.contains("tip: 维度预算设置中第1行和第2行不能相同，请修改。"));
        // Grade B now sets row 1 apart, but its target x is not a number. After three failed
        // saves, nothing is stored.
        child("set dim_3000009004 B 1", "set btarget x 1");
        out = Launcher.run("op save");
        assertTrue(out, out.contains("tip: 明细维度设置中第2行，预算目标值只能为数值，小数点后最多保留十位。") && Store.rows("psa_indexbudget").isEmpty());
    }

    /**
     * Returns the path printed after the last "download: " in the output, up to the end of that
     * line.
     */
    private static File downloaded(String out) {
        return new File(out.substring(out.lastIndexOf("download: ") + 10).split("\n")[0]);
    }

    @Test
    public void downloadsTheTemplateAndUploadsRowsWithTheirErrors() throws Exception {
        // The template's first sheet is checked, then extended with four rows from row index 3
        // (row 4 in Excel) and written to a new temp file.
        String out = Launcher.run("op downloadtemp");
        File file = File.createTempFile("budget", ".xlsx");
        DataFormatter f = new DataFormatter();
        try (Workbook wb = WorkbookFactory.create(downloaded(out)); OutputStream o = new FileOutputStream(file)) {
            Sheet s = wb.getSheetAt(0);
            // Cell A1 names the sheet and budget B01. Row 2 holds the field keys, with grade in
            // column C and btarget in column F.
            assertEquals("维度预算设置:B01|custtype.number|grade|btarget", f.formatCellValue(s.getRow(0).getCell(0)) + "|"
                + f.formatCellValue(s.getRow(1).getCell(0)) + "|" + f.formatCellValue(s.getRow(1).getCell(2)) + "|"
                + f.formatCellValue(s.getRow(1).getCell(5)));
            // These are Excel rows 4 to 7: a valid row, an unknown custtype XX99, a row with only
            // a target, and a copy of row 4.
            String[][] rows = {{"CT02", "", "乙", "USD", "", "50"}, {"XX99", "", "甲", "", "", "70"}, {"", "", "", "", "", "80"},
                {"CT02", "", "乙", "USD", "", "60"}};
            for (int i = 0; i < rows.length; i++) {
                Row r = s.createRow(3 + i);
                for (int c = 0; c < rows[i].length; c++) {
                    r.createCell(c).setCellValue(rows[i][c]);
                }
            }
            wb.write(o);
        }
        out = Launcher.run("upload tbmain " + file.getPath(), "click detail");
        // One row is accepted and three fail, with messages for sheet rows 5, 6 and 7. The last
        // message names row 4 as the row it duplicates.
        assertTrue(out, out.contains("result_text: {text=文件上传部分成功：成功1条，失败3条。}")
            && out.contains("0: error_info=第5行：维度“客户类型”的编号不存在。") && out.contains("1: error_info=第6行：所有维度为空。")
            && out.contains("2: error_info=第7行：维度与第4行重复。"));
        // Downloads the error detail file, and the two closes return to the budget. Its only row
        // is the accepted one, with CT02 stored as 312, grade B, and USD as 7.
        out = Launcher.run("item advcontoolbarap download", "close", "close");
        assertTrue(out, out.contains("明细维度上传错误详情.xlsx")
            && out.contains("dimensiondetail_tag=[{\"custtype\":312,\"grade\":\"B\",\"currency\":7,\"btarget\":\"50\"}]"));
        // The same bytes under a .csv name are refused on the file extension.
        File csv = new File(file.getPath().replace(".xlsx", ".csv"));
        Files.copy(file.toPath(), csv.toPath());
        out = Launcher.run("upload tbmain " + csv.getPath());
        assertTrue(out, out.contains("tip: 文件格式错误，需为xls或xlsx文件。"));
    }

    @Test
    public void importsCheckThePeriodAndTheListShowsPermittedOrgs() throws Exception {
        File file = File.createTempFile("budget", ".csv");
        // The rows mix month and quarter periods with different variation types, and 2027Q9
        // matches no period.
        Files.write(file.toPath(), ("number,index,orgfield,period,variationtype\nI01,AI02,C01,2026M01,3\nI02,AI02,C02,2026Q1,2\n"
            + "I03,AI02,C01,2026Q1,1\nI04,AI02,C01,2027Q9,1\n").getBytes(StandardCharsets.UTF_8));
        String out = Launcher.run("import psa_indexbudget " + file.getPath());
        // One import row fails on its variation type and one on its period, while the first data
        // row is saved.
        assertTrue(out, out.contains("row 3: 变动类型配置异常。") && out.contains("row 4: 未找到该期间信息。") && out.contains("row 2: saved"));
        File perm = File.createTempFile("perm", ".json");
        // With permOrgs limited to 100002, the list shows a single budget, I01, which was imported
        // for C01.
        Files.write(perm.toPath(), "{\"$settings\": {\"permOrgs\": [100002]}}".getBytes(StandardCharsets.UTF_8));
        out = Launcher.run("seed " + perm.getPath(), "list psa_indexbudget");
        assertTrue(out, out.contains(": 1 rows") && out.contains("I01"));
        // Clears the permOrgs setting that the seed put in place.
        host.Settings.put("permOrgs", null);
    }
}
