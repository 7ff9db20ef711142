/*
 * Checks the analysis model bill, its tables, and the data fed into them. setUp adds a dimension
 * source, turns the module on, and saves m01 in SYS01 with period, org and gl_account plus one
 * measure. createTable() validates the number before creating psa_m01, psa_m01_d and psa_m01view,
 * and importRows() loads CSV text into psa_m01_d. The tests check necessity defaults, reference
 * locks, table and model deletion, background record clearing, per-row import checks, and the
 * list, detail and supplementary views.
 */
package kd.fi.psa.formplugin.system.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.psa.Launcher;

public class AnalysisModelTest {

    @Before
    public void setUp() throws Exception {
        Launcher.start();
        Launcher.system("SYS01");
        Launcher.run("focus psa_dimension", "item _toolbar_ bd_asstacttype", "pick 3", "focus psa_anasystemconfig",
            "click module_setting", "focus psa_analysismodel", "op new", "item dim_advcontool add_dim", "pick 0,1,2",
            "set necessity_dim 2 2", "item measure_advcontool add_measure", "pick 0", "set number m01", "set name M", "op save");
    }

    private String createTable() {
        // M01 fails the lowercase rule and m01_d fails the rule against a trailing _d; m01 passes.
        return Launcher.run("focus p7", "op createtable", "set number M01", "click btnok", "set number m01_d", "click btnok", "set number m01", "click btnok");
    }

    private String importRows(String csv) throws Exception {
        File file = File.createTempFile("rows", ".csv");
        Files.write(file.toPath(), csv.getBytes(StandardCharsets.UTF_8));
        // Returns the import trace, where each CSV row reports its own result line.
        return Launcher.run("import psa_m01_d " + file.getPath());
    }

    @Test
    public void addedDefaultsGetTheirNecessityAndNoSystemIsRefused() {
        DynamicObject model = Store.rows("psa_analysismodel").get(0);
        assertEquals("period", model.getDynamicObjectCollection("dimension_entry").get(0).getDynamicObject("dimension").getString("number"));
        assertEquals("1", model.getDynamicObjectCollection("dimension_entry").get(0).getString("necessity_dim"));
        assertEquals("0", model.getDynamicObjectCollection("dimension_entry").get(1).getString("necessity_dim"));
        assertEquals("name", model.getDynamicObjectCollection("dimension_entry").get(2).getString("field_number_tag"));
        assertTrue(Launcher.run("focus p7", "set necessity_dim 0 2", "show").contains("1: dimension=org 组织, necessity_dim=, "));
        // Once a sync schema refers to m01, the saved third row can't be deleted. A new model with
        // no system refuses add_dim.
        String out = Launcher.run("open psa_syncdataschema", "set number S1", "set analysismodel m01", "op save",
            "focus p7", "op refresh", "grid dimension_entry 2", "op deleteentry_dim", "open psa_analysismodel", "item dim_advcontool add_dim");
        assertTrue(out, out.contains("tip: 由于分析模型存在引用，第3行“会计科目”已保存，不可删除，请重新选择。"));
        assertTrue(out, out.contains("tip: 请先选择“分析体系”。"));
    }

    @Test
    public void createsTheTablesAfterCheckingTheNumberAndDropsThemByTask() throws Exception {
        String out = createTable();
        assertTrue(out, out.contains("编号只能包含小写字母") && out.contains("不能以“_d”结尾") && out.contains("数据表“M视图”创建成功。"));
        assertTrue(MetadataServiceHelper.exists("psa_m01_d") && MetadataServiceHelper.exists("psa_m01view"));
        importRows("period,org,gl_account,amount,importbatch\n202601,C01,6001,100,B1\n");
        out = Launcher.run("op droptable", "answer ok");
        assertTrue(out, out.contains("confirm: 删除数据表同时会删除已同步数据") && out.contains("success: 数据表删除成功。"));
        assertFalse(MetadataServiceHelper.exists("psa_m01"));
    }

    @Test
    public void clearsTickedBackgroundRecordsAfterAConfirm() {
        Launcher.run("open psa_taskmanagement", "set number T1", "set anamodel m01", "op save", "focus p7");
        // droplog with nothing ticked gives the tip. After ticking taskmanagement and confirming,
        // task T1 is gone and one operation log row remains.
        String out = Launcher.run("op droplog", "op droplog", "set taskmanagement true", "op droplog", "answer ok");
        assertTrue(out, out.contains("tip: 请至少勾选一个后台记录。") && out.contains("success: 清除成功。"));
        assertEquals(0, Store.rows("psa_taskmanagement").size());
        assertEquals(1, Store.rows("bos_operationlog").size());
    }

    @Test
    public void modelListDeletesAfterAConfirmThatDependsOnData() throws Exception {
        // Cancelling the confirm keeps the model. Once rows are imported the confirm warns about
        // synced data, and OK drops all three tables and brings the module count to 0.
        String out = Launcher.run("focus p6", "op refresh", "select 0", "op delete", "answer cancel");
        assertTrue(out, out.contains("confirm: 删除选中的1条记录后将无法恢复"));
        createTable();
        importRows("period,org,gl_account,amount,importbatch\n202601,C01,6001,100,B1\n");
        out = Launcher.run("focus p6", "select 0", "op delete", "answer ok", "focus psa_anasystemconfig");
        assertTrue(out, out.contains("confirm: 删除分析模型会删除已同步数据且无法恢复") && out.contains("label_module_number: {text=0}"));
        assertFalse(MetadataServiceHelper.exists("psa_m01") || MetadataServiceHelper.exists("psa_m01_d") || MetadataServiceHelper.exists("psa_m01view"));
    }

    @Test
    public void importChecksRowsSummarisesAndFeedsTheDataListsAndQuery() throws Exception {
        String out = Launcher.run("open psa_datasupplementary");
        assertTrue(out, out.contains("tip: 未发现已创建数据表的分析模型"));
        createTable();
        out = importRows("period,org,gl_account,amount,importbatch\n202601,C01,6001,100,B1\n202601,C01,6001,50,B1\n"
            + "202602,C02,6401,30,B1\n,C01,6001,1,B1\n202601,C01,6001,,B1\n");
        // Rows 1 and 2 share 202601, C01 and 6001, so the list sums them to 100 + 50 = 150. Row 4
        // lacks the required period and row 5 lacks the amount measure.
        assertTrue(out, out.contains("row 4: 以下维度值为必填：period。") && out.contains("row 5: 至少需要指定一个普通型度量值。"));
        out = Launcher.run("list psa_m01", "filter period.id 202601,202602", "select 0,1", "op linkquerydetails");
        assertTrue(out, out.contains("0: 1000023 | 202601 2026年1期 | C01 华东公司 | 6001 主营业务收入 | 150")
            || out.contains("| 202601 2026年1期 | C01 华东公司 | 6001 主营业务收入 | 150"));
        // Two selected rows are refused by the detail link.
        assertTrue(out, out.contains("tip: 请选择一条数据。"));
        out = Launcher.run("select 0", "op linkquerydetails");
        // The summed row drills into three report rows, among them the detail of 100.
        assertTrue(out, out.contains("report psa_data_query_d: 3 rows") && out.contains("1: 明细 |  | 2026年1期 | 华东公司 | 主营业务收入 | 100.00"));
        importRows("period,org,gl_account,amount,importbatch\n202603,C01,6001,7, \n");
        out = Launcher.run("open psa_datasupplementary", "focus psa_m01_d");
        assertTrue(out, out.contains("list of psa_m01_d (InContainer): 0 rows"));
        // viewdata carries the org 100002 and period 202601 list filters into the opened form,
        // which refreshes to 2 rows.
        out = Launcher.run("open psa_datasupplementary", "list psa_m01_d", "filter org.id 100002", "filter period.id 202601", "item toolbarap viewdata");
        assertTrue(out, out.contains("listflex holds") && out.contains("refreshed: 2 rows"));
        assertTrue(out, out.contains("org=[C01 华东公司], mulbdperiod=[202601 2026年1期]"));
    }

    @Test
    public void importSavesABlankOptionalDimensionAndFailsAnUnknownNumberInItsRowOnly() throws Exception {
        // Adds another dimension source, reopens m01 and adds one more dimension, gl_currency,
        // before recreating the table.
        Launcher.run("focus psa_anasystemconfig", "click dim_setting", "focus psa_dimension", "item _toolbar_ bd_asstacttype", "pick 0",
            "open psa_analysismodel " + Store.rows("psa_analysismodel").get(0).getPkValue(), "item dim_advcontool add_dim");
        String out = Launcher.run("pick 0", "op save", "op createtable", "set number m01", "click btnok");
        out += importRows("period,org,gl_account,gl_currency,amount,importbatch\n202601,C01,6001,,50,B1\n202601,C01,6001,XXX,30,B1\n"
            + "202602,C02,6401,USD,20,B1\n");
        // A blank gl_currency saves as an optional dimension, while XXX, matching no data, fails
        // only row 2 and row 3 still saves.
        assertTrue(out, out.contains("row 1: saved") && out.contains("row 2: gl_currency has no data numbered XXX") && out.contains("row 3: saved"));
    }
}
