/*
 * Creates, edits, deletes and licence-checks analysis systems (psa_anasystemsetting) through the
 * Launcher. It counts the default dimension, measure and model rows through QueryServiceHelper and
 * Store. setUp opens the systems list, because the create helper focuses that list before each new
 * system. The create helper closes the bill after saving, so the calls that follow act on the page
 * that remains.
 */
package kd.fi.psa.formplugin.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.psa.Launcher;

public class AnalysisSystemTest {

    @Before
    public void setUp() throws Exception {
        Launcher.start();
        Launcher.run("list psa_anasystemsetting");
    }

    /**
     * Uses op "new" for a blank system or "newbymodel" for one built from the template. Number and
     * name take the same value, and modulerange is always gl. Returns the printed output.
     */
    private String create(String number, String op) {
        return Launcher.run("focus psa_anasystemsetting", "op " + op, "set number " + number, "set name " + number,
            "set modulerange gl", "op save", "close");
    }

    /**
     * Counts the rows of entity whose field equals the given system id.
     */
    private int count(String entity, String field, Object system) {
        return QueryServiceHelper.query(entity, "id", new QFilter(field, "=", system).toArray()).size();
    }

    @Test
    public void createAndEditOpensTheHubWithDefaults() {
        String out = create("SYS01", "new");
        long id = QueryServiceHelper.queryOne("psa_anasystemsetting", "id", new QFilter("number", "=", "SYS01").toArray()).getLong("id");
        assertTrue(out, out.contains("opened [p3] psa_anasystemconfig (MainNewTabPage)"));
        assertTrue(out, out.contains("list of psa_dimension (InContainer in listflex)"));
        // A blank system is expected to get 2 default dimensions and 1 default measure.
        assertEquals(2, count("psa_dimension", "system", id));
        assertEquals(1, count("psa_measure", "system", id));
        out = Launcher.run("show");
        assertTrue(out, out.contains("label_dim_number: {text=2}") && out.contains("modulerange: {text=总账}"));

        out = Launcher.run("click edit", "set name Renamed", "op save", "close", "show");
        assertTrue(out, out.contains("name: {text=Renamed}"));
        // Editing and saving again must not add more default dimensions.
        assertEquals(2, count("psa_dimension", "system", id));
    }

    @Test
    public void templateCreatesTheDefaultModelAndThePromptOpensIt() {
        String out = create("SYS02", "newbymodel");
        // For SYS02, the template still creates one analysis model even though creating its data
        // tables fails. The confirm that reports the failure opens the model when answered yes.
        assertTrue(out, out.contains("confirm: 分析模型自动创建数据表失败"));
        long id = QueryServiceHelper.queryOne("psa_anasystemsetting", "id", new QFilter("number", "=", "SYS02").toArray()).getLong("id");
        assertEquals(1, count("psa_analysismodel", "analysis_system", id));
        out = Launcher.run("answer yes", "show");
        assertTrue(out, out.contains("psa_analysismodel (MainNewTabPage, EDIT)"));
        assertTrue(out, out.contains("dimension=org 组织, necessity_dim=0"));
    }

    @Test
    public void templateCreatesTheModelsTablesAndItsPeriodsCanBeFetched() {
        // Unlike SYS02, the lowercase sys03 is expected to create its tables without any confirm.
        // The model can then be picked for extraction and queried.
        String out = create("sys03", "newbymodel");
        assertTrue(out, !out.contains("confirm:"));
        out = Launcher.run("open psa_dataextracting", "set analysis_system sys03", "f7 analysismodel", "pick 0", "f7 accountperiod");
        assertTrue(out, out.contains("list of bd_period (Modal): 3 rows"));
        out = Launcher.run("open psa_data_query", "set anasystem sys03", "set anamodel sys03", "set org C01", "set mulbdperiod 202601", "query");
        assertTrue(out, out.contains("report psa_data_query: 0 rows"));
    }

    @Test
    public void deleteRemovesDefaultsButRefusesSystemsInUse() {
        create("SYS01", "new");
        create("SYS02", "newbymodel");
        // Dismisses the table-failure confirm left open by the SYS02 template.
        Launcher.run("answer no");
        // Because one of the two selected systems has more than the defaults, the whole delete is
        // refused and both systems remain.
        String out = Launcher.run("focus psa_anasystemsetting", "select 0,1", "op delete");
        assertTrue(out, out.contains("tip: 仅允许删除只存在默认度量,维度的分析体系。"));
        assertEquals(2, Store.rows("psa_anasystemsetting").size());

        // Deleting the first row alone succeeds. The rows left, 2 dimensions and 1 measure, are
        // only those of the remaining system.
        Launcher.run("select 0", "op delete");
        assertEquals(1, Store.rows("psa_anasystemsetting").size());
        assertEquals(2, Store.rows("psa_dimension").size());
        assertEquals(1, Store.rows("psa_measure").size());
    }

    @Test
    public void licenceCheckRefusesEveryApp() {
        // Two apps are checked, and both are expected to be refused, with the licence notice page
        // opened.
        String out = Launcher.run("license 2UK0B8T0A=WJ psa_anasystemsetting", "license psa psa_anasystemsetting");
        assertTrue(out, out.contains("licence 2UK0B8T0A=WJ: refused, 没有“财务+供应链+制造分组”中“盈利能力分析”模块许可"));
        assertTrue(out, out.contains("notice bos_licensenotice"));
        assertTrue(out, out.contains("licence psa: refused"));
    }
}
