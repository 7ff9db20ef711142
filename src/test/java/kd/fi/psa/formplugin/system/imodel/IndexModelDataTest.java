/*
 * Runs an index model end to end. setUp builds analysis model m01, imports six rows, and creates
 * the indexes sales and cnt plus the im_sales model with its table. sync() then computes index
 * values into psa_im_sales for two periods and both orgs. The tests check the field picker and the
 * lock that applies once a schema refers to the model. They also check the sync summary, the table
 * drop, and the psa_indexmodelrpt report with its drill-down to detail rows.
 */
package kd.fi.psa.formplugin.system.imodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;

import host.Store;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.psa.Launcher;

/** A model m01 (org, period, amount) with imported rows, indexes sales (SUM of amount) and cnt (COUNT), and an
 * index model im_sales over org and period with both indexes and its table. */
public class IndexModelDataTest {

    @Before
    public void setUp() throws Exception {
        Launcher.start();
        Launcher.system("SYS01");
        File rows = File.createTempFile("rows", ".csv");
        // Only periods 202601 and 202602 are picked in sync(), so the 202603 row of 999 never
        // counts. For C01 in 202601, sales sums 100 + 50 = 150.
        Files.write(rows.toPath(), ("period,org,amount,importbatch\n202601,C01,100,B1\n202601,C01,50,B1\n202602,C01,120,B1\n"
            + "202601,C02,30,B1\n202602,C02,60,B1\n202603,C01,999,B1\n").getBytes(StandardCharsets.UTF_8));
        Launcher.run("list psa_analysismodel", "op new", "set number m01", "set name M", "set analysis_system SYS01",
            "item dim_advcontool add_dim", "pick 0,1", "item measure_advcontool add_measure", "pick 0", "op save",
            "op createtable", "set number m01", "click btnok", "import psa_m01_d " + rows.getPath(),
            "list psa_fasindex", "op new", "set number sales", "set name 销售额", "set system SYS01", "set model m01",
            "set aggregate SUM", "set aggregateobject A", "set aggmeasure amount", "op save",
            "op new", "set number cnt", "set name 笔数", "set system SYS01", "set model m01", "set aggregate COUNT", "op save",
            "list psa_indexmodel", "op new", "set number im_sales", "set name 销售指标模型", "set system SYS01",
            "f7 dimension 0", "pick 0", "f7 dimension 1", "pick 0", "op newentryindex", "pick 0,1", "op save",
            "op createtable", "set name 销售数据表", "click btnok");
    }

    /**
     * The first f7 on period comes before system and model are set, so it raises the
     * choose-index-model tip that callers assert. The first two periods and both orgs are then
     * picked and the sync is executed.
     */
    private String sync() {
        return Launcher.run("open psa_indexmodelsyncdata", "f7 period", "set system SYS01", "set indexmodel im_sales",
            "f7 period", "pick 0,1", "set org C01,C02", "op execute", "show");
    }

    @Test
    public void fieldPickerFillsTheRowAndAReferencedModelIsLocked() {
        String out = Launcher.run("focus psa_indexmodel", "grid dimensionentry 0", "click fieldname", "grid field_entry 0,1",
            "click btnok", "op newentry", "op newentryindex");
        assertTrue(out, out.contains("0: dimension=org 组织, necessitydim=0, fieldname=名称,编码, fieldnumber=name,number"));
        // With the table already created, a new dimension row is refused. The index picker lists 0
        // rows, because setUp already added both indexes of m01.
        assertTrue(out, out.contains("tip: 已创建模型表，不允许新增“维度”。") && out.contains("list of psa_fasindex (Modal): 0 rows"));
        out = Launcher.run("open psa_indexmodelschema", "set number s1", "set name S", "set system SYS01", "set indexmodel im_sales",
            "op save", "focus psa_indexmodel", "op refresh", "show");
        // After a schema references im_sales, the refreshed bill locks these fields, the necessity
        // column included.
        assertTrue(out, out.contains("system, number, newentry, deleteentry, necessitydim]"));
    }

    @Test
    public void syncComputesEachIndexForTheChosenOrgsAndPeriods() {
        String out = sync();
        assertTrue(out, out.contains("tip: 请先选择“指标模型”。") && out.contains("progress progressbarap: 100%"));
        assertTrue(out, out.contains("viewstatus=4, executioninfo=同步完成：组织“华东公司;华南公司”，期间“2026年1期;2026年2期”，2个指标，写入40行数据。"));
        assertEquals(40, Store.rows("psa_im_sales").size());
        // Cancelling the drop keeps the table. Deleting the model from the list with OK, each step
        // behind its own confirm, removes both the table and its view.
        out = Launcher.run("focus psa_indexmodel", "op droptable", "answer cancel", "list psa_indexmodel", "select 0", "op delete", "answer ok");
        assertTrue(out, out.contains("confirm: 删除数据表同时会删除已同步数据") && out.contains("confirm: 删除指标模型会删除已同步数据"));
        assertFalse(MetadataServiceHelper.exists("psa_im_sales") || MetadataServiceHelper.exists("psa_im_salesview"));
    }

    @Test
    public void reportShowsValuesPerMemberAndDrillsFromCurrentValues() {
        sync();
        String out = Launcher.run("click btnviewdata", "query", "link index_value 1", "link index_value 12", "link index_value 10");
        // Report rows run per org, period and index through a series of value kinds. Row 11 is
        // C01's 202602 sales ring change, (120 - 150) / 150 = -0.2, and row 12 is its previous
        // value, 150. Only current values carry a hyperlink, so the links on rows 1 and 12 do
        // nothing, while row 10 opens the detail query holding the 120 record.
        assertTrue(out, out.contains("report psa_indexmodelrpt: 40 rows") && out.contains("0: 华东公司 | 2026年1期 | 销售额 | 本期值 | 150.0000"));
        assertTrue(out, out.contains("11: 华东公司 | 2026年2期 | 销售额 | 环比 | -0.2000") && out.contains("12: 华东公司 | 2026年2期 | 销售额 | 上期值 | 150.0000"));
        assertTrue(out, out.contains("no hyperlink in index_value of row 1") && out.contains("no hyperlink in index_value of row 12"));
        assertTrue(out, out.contains("report psa_data_query_d: 2 rows") && out.contains("| 202602 | 2026年2期 | C01 | 华东公司 | 120.00"));
    }

    @Test
    public void reportOpensFromParametersAndNeedsSystemAndModel() {
        sync();
        long system = Store.rows("psa_anasystemsetting").get(0).getLong("id");
        long model = Store.rows("psa_indexmodel").get(0).getLong("id");
        // The event parameter opens the report already filtered to org 100003 (C02) and period
        // 202602, where sales is 60. The second, bare open shows the missing-model and
        // missing-system tips until the query fields are filled.
        String out = Launcher.run("open psa_indexmodelrpt {\"OpenIndexModelEventParam\": {\"analysisSystemId\": " + system
            + ", \"indexModelId\": " + model + ", \"orgId\": 100003, \"periodId\": 202602, \"periodFieldNumber\": \"period\"}}",
            "open psa_indexmodelrpt", "f7 period", "query", "set system SYS01", "set indexmodel im_sales", "set period 202601",
            "filterrow filtergridap index_pk.number = cnt", "query");
        assertTrue(out, out.contains("org=[C02 华南公司]") && out.contains("0: 华南公司 | 2026年2期 | 销售额 | 本期值 | 60.0000"));
        assertTrue(out, out.contains("tip: 请先选择“分析模型”。") && out.contains("tip: 请按要求填写“分析体系”、“指标模型”。"));
        // Filtering on cnt for 202601 leaves C02 with a count of 1, and no sales rows appear.
        assertTrue(out, out.contains("5: 华南公司 | 2026年1期 | 笔数 | 本期值 | 1.0000") && !out.contains("2026年1期 | 销售额"));
        // Model 12201 comes from seeded data; viewdata opens the report with the first period
        // field empty and period2 filled.
        out = Launcher.run("seed stubs/data/anls.json", "open psa_indexmodel 12201", "item tbmain viewdata");
        assertTrue(out, out.contains("indexmodel=IM01 经营指标模型, period=[], period2=[20"));
    }
}
