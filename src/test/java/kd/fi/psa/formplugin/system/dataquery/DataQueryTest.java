/*
 * Drives the data query report over a model m01 that setUp builds through the dimension, system
 * and model forms, and checks the printed report rows. setUp also seeds a period covering the
 * current month, which the report later shows as its period value. createTableAndData creates
 * m01's table, seeds voucher-traced detail rows and imports four more. The tests then filter,
 * drill, apply member permissions or merge duplicates over that data.
 */
package kd.fi.psa.formplugin.system.dataquery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;

import org.junit.Before;
import org.junit.Test;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.psa.Launcher;

public class DataQueryTest {
    /**
     * Used to open the report with JSON parameters.
     */
    private long systemId;
    private Object modelId;

    /**
     * Writes the text as UTF-8 to a new temp file and returns its path for seed and import
     * commands.
     */
    private static String file(String suffix, String text) throws Exception {
        File file = File.createTempFile("query", suffix);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file.getPath();
    }

    /** A model m01 (period, org, account; amount) without its table yet, and a period for this month. */
    @Before
    public void setUp() throws Exception {
        Launcher.start();
        systemId = Launcher.system("SYS01");
        // The dimension toolbar takes pick 3 from the assistant type list. The model form then
        // adds dimensions 0, 1 and 2 and measure 0, and sets necessity_dim to 2 on row 2.
        Launcher.run("focus psa_dimension", "item _toolbar_ bd_asstacttype", "pick 3", "focus psa_anasystemconfig",
            "click module_setting", "focus psa_analysismodel", "op new", "item dim_advcontool add_dim", "pick 0,1,2",
            "set necessity_dim 2 2", "item measure_advcontool add_measure", "pick 0", "set number m01", "set name M", "op save");
        // The model is taken as the first psa_analysismodel row in the store, so nothing earlier
        // in setUp may create another model.
        modelId = Store.rows("psa_analysismodel").get(0).getPkValue();
        LocalDate now = LocalDate.now();
        // The seeded period copies the period type of whichever bd_period row the query returns.
        // Its dates run from day 1 to lengthOfMonth, which is 28 in a 28-day month.
        Object type = QueryServiceHelper.queryOne("bd_period", "periodtype", null).get("periodtype");
        Launcher.run("seed " + file(".json", "{\"bd_period\": [{\"id\": 299901, \"number\": \"NOW\", \"name\": \"本期\", \"begindate\": \""
            + now.withDayOfMonth(1) + "\", \"enddate\": \"" + now.withDayOfMonth(now.lengthOfMonth()) + "\", \"periodtype\": " + type + "}]}"));
    }

    /** The table, source rows from a voucher (9002 is gone), and imported rows summarised with them. */
    private void createTableAndData() throws Exception {
        // Both seeded detail rows are 202601, C01, 3101, at 40 and 5, but only voucher 9001 is
        // seeded. The import adds three rows in 202601 and one in 202602.
        Launcher.run("focus p7", "op createtable", "set number m01", "click btnok", "seed " + file(".json",
            "{\"gl_voucher\": [{\"id\": 9001, \"billno\": \"V1\", \"amount\": 40}], \"psa_m01_d\": ["
                + "{\"period\": 202601, \"org\": 100002, \"gl_account\": 3101, \"amount\": 40, \"datastatus\": \"1\", \"sourceformid\": \"gl_voucher\", \"sourcebillid\": 9001},"
                + "{\"period\": 202601, \"org\": 100002, \"gl_account\": 3101, \"amount\": 5, \"datastatus\": \"1\", \"sourceformid\": \"gl_voucher\", \"sourcebillid\": 9002}]}"),
            "import psa_m01_d " + file(".csv", "period,org,gl_account,amount,importbatch\n202601,C01,6001,100,B1\n"
                + "202601,C01,6401,30,B1\n202601,C02,6001,7,B1\n202602,C01,6001,9,B1\n"));
    }

    @Test
    public void queriesSummaryRowsByTheFiltersAndTheSourceRange() throws Exception {
        // Querying before a system gives the system tip, and picking m01 before its table exists
        // gives the table tip.
        String out = Launcher.run("open psa_data_query", "query", "set anasystem SYS01", "set anamodel m01");
        assertTrue(out, out.contains("tip: 分析体系不能为空。") && out.contains("tip: 该模型还没有数据表，请先建表。"));
        createTableAndData();
        // Periods 202601 and 202602 with org C01 leave three rows: 6001 in each period and 6401 in
        // 202601, while C02's row is excluded. The amount filter grid starts empty.
        out = Launcher.run("focus psa_data_query", "set anamodel m01", "show", "set mulbdperiod 202601,202602", "set org C01", "query");
        assertTrue(out, out.contains("mulbdperiod=[NOW 本期]") && out.contains("filtergridap: {entity=psa_m01, columns=[amount], rows=0}"));
        assertTrue(out, out.contains("report psa_data_query: 3 rows") && out.contains("0: 明细 | 2026年2期 | 华东公司 | 主营业务收入 | 9.00")
            && out.contains("2: 明细 | 2026年1期 | 华东公司 | 主营业务成本 | 30.00"));
        // Picking an account leaves two rows; the amount filter leaves 6001 in 202601 at 145,
        // which is 100 imported plus 40 and 5 seeded. datarange 2 drops it to 45, the two seeded
        // rows without the import.
        out = Launcher.run("click account", "pick 0", "query", "filtergrid filtergridap amount GREATER 100", "query", "set datarange 2", "query");
        assertTrue(out, out.contains("report psa_data_query: 2 rows"));
        assertTrue(out, out.contains("report psa_data_query: 1 rows\n    联查 | 期间 | 组织 | 会计科目 | 金额\n    0: 明细 | 2026年1期 | 华东公司 | 主营业务收入 | 145.00"));
        assertTrue(out, out.endsWith("report psa_data_query: 1 rows\n    联查 | 期间 | 组织 | 会计科目 | 金额\n    0: 明细 | 2026年1期 | 华东公司 | 主营业务收入 | 45.00"));
        // Clearing and re-picking the model must reset org and account, keep the NOW period and
        // raise no error.
        out = Launcher.run("set anamodel", "set anamodel m01", "show");
        assertTrue(out, !out.contains("异常") && out.contains("org=[], mulbdperiod=[NOW 本期]") && !out.contains("account="));
    }

    @Test
    public void opensWithParametersSearchesAndDrillsToTracedSourceBills() throws Exception {
        createTableAndData();
        // The report opens from parameters and searches by itself for 202601 and org 100002.
        // shownumber splits each base data column into number and name, and the detail link opens
        // the _d report with one summary row and three details.
        String out = Launcher.run("open psa_data_query {\"anasystem\": " + systemId + ", \"anamodel\": " + modelId
            + ", \"period\": 202601, \"org\": [100002], \"autosearch\": true}", "set shownumber true", "query", "link field_review_detail 0");
        assertTrue(out, out.contains("0: 明细 | 2026年1期 | 华东公司 | 主营业务收入 | 145.00"));
        assertTrue(out, out.contains("联查 | 期间.编号 | 期间.名称 | 组织.编号 | 组织.名称 | 会计科目.编号 | 会计科目.名称 | 金额\n"
            + "    0: 明细 | 202601 | 2026年1期 | C01 | 华东公司 | 6001 | 主营业务收入 | 145.00"));
        assertTrue(out, out.contains("report psa_data_query_d: 4 rows") && out.contains("0: 汇总 |  | 202601")
            && out.contains("1: 明细 | 源数据 | 202601 | 2026年1期 | C01 | 华东公司 | 6001 | 主营业务收入 | 40.00"));
        // The drill on row 2 ends with the tip that the source no longer exists, while an earlier
        // drill opens voucher V1 in view mode.
        out = Launcher.run("link datastatus 0", "link datastatus 1", "focus psa_data_query_d", "link datastatus 2");
        assertTrue(out, out.contains("gl_voucher (MainNewTabPage, VIEW)") && out.contains("billno=V1"));
        assertTrue(out, out.endsWith("tip: 源数据已在系统中不存在，无法追溯。"));
    }

    @Test
    public void memberPermissionsOfTwoSchemesAndTheirInAndNotInLists() throws Exception {
        createTableAndData();
        Object org = Store.rows("psa_dimension").stream().filter(d -> "org".equals(d.getString("number"))).findFirst().get().getPkValue();
        // Two schemes for user 1 on the org dimension, with permissiontype 1 on 100002 and type 2
        // on 100001, leave C01's 202601 rows, 6001 and 6401, as the two rows reported.
        String scope = "{\"system\": " + systemId + ", \"permobjectentity\": [{\"permobjecttype\": \"bos_user\", \"permobjectid\": 1}], "
            + "\"memberscopeentity\": [{\"dimension\": " + org + ", \"datapermtype\": \"1\", \"permissiontype\": ";
        Launcher.run("seed " + file(".json", "{\"psa_dimmemberperm\": [" + scope + "\"1\", \"datascopev_tag\": \"100002\"}]}, "
            + scope + "\"2\", \"datascopev_tag\": \"100001\"}]}]}"));
        String out = Launcher.run("open psa_data_query", "set anasystem SYS01", "set anamodel m01", "set mulbdperiod 202601", "query");
        assertTrue(out, out.contains("report psa_data_query: 2 rows") && !out.contains("华南公司"));
    }

    @Test
    public void mergesColumnStoreDuplicatesBeforeTheQuery() throws Exception {
        Launcher.run("focus p7", "op createtable", "set number m01", "click btnok");
        DynamicObject model = Store.load("psa_analysismodel", modelId);
        // With databasetype 1, the two seeded rows with equal dimension values are merged before
        // the query: the report shows 100 + 50 = 150, and the store keeps one row.
        model.set("databasetype", "1");
        Store.save(model);
        Launcher.run("seed " + file(".json", "{\"psa_m01\": ["
            + "{\"period\": 202601, \"org\": 100002, \"gl_account\": 3101, \"amount\": 100, \"collectstatus\": 1},"
            + "{\"period\": 202601, \"org\": 100002, \"gl_account\": 3101, \"amount\": 50, \"collectstatus\": 1}]}"));
        String out = Launcher.run("open psa_data_query", "set anasystem SYS01", "set anamodel m01", "set mulbdperiod 202601", "query");
        assertTrue(out, out.contains("report psa_data_query: 1 rows") && out.contains("| 150.00"));
        assertEquals(1, Store.rows("psa_m01").size());
    }
}
