/*
 * Drives the analysis board pages through Launcher commands against the demo store plus anls.json,
 * then asserts on substrings of the printed log. Chart clicks are simulated with the CLICK
 * template, an iframeap clickcharts event carrying a category, type, data and plugin name. The
 * asserts name pages p1, p2 and on in the order they open, so each focus command depends on the
 * commands before it.
 */
package kd.fi.psa.formplugin.anls;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;

import kd.fi.psa.Launcher;

public class AnlsBoardTest {
    /**
     * The four %s values go into the JSON unescaped, so they must not contain quotes.
     */
    private static final String CLICK = "event iframeap clickcharts {\"content\":{\"param\":{\"category\":\"%s\",\"type\":\"%s\",\"data\":\"%s\",\"pluginname\":\"%s\"}}}";

    /**
     * Runs before each test, so every test starts from a freshly cleared store seeded with the
     * demo data and then anls.json.
     */
    @Before
    public void setUp() throws Exception {
        Launcher.start();
        Launcher.run("seed stubs/data/anls.json");
    }

    @Test
    public void boardFillsHeaderRequeriesAndDrills() {
        String out = Launcher.run("open psa_anlsnavigation {\"psa_analysisperiod\": 10025}", "click labelorg", "set bos_org C01", "op confirm");
        // The whole log is the failure message, so a failing assert shows everything printed.
        assertTrue(out, out.contains("opened [p2] psa_userqueryset (Modal)") && out.contains("labelorg: {text=华东公司}")
            && out.contains("configtag=psa_anls_navigation_blue") && out.contains("bos_org=%5B100002%5D&psa_analysisperiod=%5B10025%5D"));
        // Two quota clicks on service 9801 with data 0% and 12% together open only one page, p3,
        // which the absence of p4 confirms.
        out = Launcher.run(String.format(CLICK, "quota", "quota", "0%", "9801"), String.format(CLICK, "quota", "quota", "12%", "9801"));
        assertTrue(out, out.contains("opened [p3] psa_general_report") && out.contains("report psa_general_report: 2 rows")
            && !out.contains("[p4]"));
        // Each focus p1 sends the next click or tab switch to the navigation page again; switching
        // to the psa_accrecpay tab opens p6 and closes p1.
        out = Launcher.run("focus p1", String.format(CLICK, "bar", "bar", "5", "9802"), "focus p1",
            String.format(CLICK, "text", "text", "虚假贸易", ""), "focus p1", "tab tabap psa_accrecpay");
        assertTrue(out, out.contains("list of psa_contractanaly (MainNewTabPage)") && out.contains("labeltopname: {text=虚假贸易分析}")
            && out.contains("-01-01~") && out.contains("opened [p6] psa_accrecpay") && out.contains("closed [p1] psa_anlsnavigation")
            && host.Runtime.find("p6") != null);
    }

    @Test
    public void chartsDrillToIndexModelReportAndValueTree() {
        // The first two bar clicks open a report that the query command then runs; the third opens
        // a report that is not queried.
        String out = Launcher.run("open psa_anlsnavigation {\"psa_analysisperiod\": 10024}", "click labelorg", "set bos_org C02", "op confirm",
            String.format(CLICK, "bar", "bar", "5", "9805"), "query", "focus p1", String.format(CLICK, "bar", "bar", "5", "9806"), "query",
            "focus p1", String.format(CLICK, "bar", "bar", "5", "9807"));
        assertTrue(out, out.contains("psa_indexmodelrpt (MainNewTabPage, ADDNEW)") && out.contains("indexmodel=IM01 经营指标模型")
            && out.contains("period2=[202610 2026年10月]") && out.contains("0: 华南公司 | 2026年10月 | 营业收入 | 本期值 | 1080.0000")
            && out.contains("valuetreeschema=VT01 利润率价值树") && out.contains("\"name\":\"利润率\"") && out.contains("\"value\":\"0.4100\"")
            && out.contains("report psa_data_query_d: 3 rows"));
    }

    @Test
    public void endDateBoardChangesItsDateInTheQueryPage() {
        String out = Launcher.run("open psa_accrecpay", "click labeldate", "set enddate 2026-10-31", "op confirm");
        // The expected text requires the hidden line to be followed directly by the confirm result
        // on the next line, indented by two spaces.
        assertTrue(out, out.contains("hidden: [psa_analysisperiod, daterange]\n  operation confirm: success")
            && out.contains("labeldate: {text=2026-10-31}") && out.contains("enddate=2026-10-31 00:00:00"));
    }

    @Test
    public void boardWithoutPermissionGivesItsError() throws Exception {
        File deny = File.createTempFile("deny", ".json");
        // Deny entries block psa_fictitioustrade and psa_accrecpay, so both boards must refuse to
        // open.
        Files.write(deny.toPath(), "{\"$settings\": {\"deny\": [\"psa_fictitioustrade:47150e89000000ac\", \"psa_accrecpay:47150e89000000ac\"]}}".getBytes(StandardCharsets.UTF_8));
        String out = Launcher.run("seed " + deny.getPath(), "open psa_anlsnavigation", String.format(CLICK, "text", "text", "虚假贸易", ""),
            "tab tabap psa_accrecpay");
        // The deny list is emptied and re-seeded before the asserts, so the setting is lifted
        // whether or not they pass.
        Files.write(deny.toPath(), "{\"$settings\": {\"deny\": []}}".getBytes(StandardCharsets.UTF_8));
        Launcher.run("seed " + deny.getPath());
        assertTrue(out, out.contains("无“虚假贸易看板”的“查询”权限，请联系管理员。") && !out.contains("opened [p2]"));
        // A refused tab switch must leave the navigation page p1 open.
        assertTrue(out, out.contains("无“应收应付看板”的“查询”权限，请联系管理员。") && !out.contains("closed [p1] psa_anlsnavigation"));
    }

    @Test
    public void navigationContainerSwapsBoardsAndDecisionBoardNeedsOrgView() {
        // The container embeds p2; a text click there loads p3 into splitpanelap, and closing p3
        // puts p4 back into it.
        String out = Launcher.run("open psa_boardnavigation", "focus p2", String.format(CLICK, "text", "text", "虚假贸易", ""),
            "focus p3", "click btnclose");
        assertTrue(out, out.contains("splitpanelap holds [p3] psa_fictitioustrade") && out.contains("closed [p3] psa_fictitioustrade")
            && out.contains("splitpanelap holds [p4] psa_boardnavigation_bl"));
        out = Launcher.run("open psa_decisionanls", "click labelorgview", "set orgview V02", "op confirm");
        // The page starts on view V01 and org G01; choosing V02 relabels the view, org and
        // currency.
        assertTrue(out, out.contains("orgview=V01 资金组织视图, org=G01 集团") && out.contains("labelorgview: {text=华东视图}")
            && out.contains("labelorg: {text=华东公司}") && out.contains("labelcurrency: {text=人民币}"));
        // With the org view cleared, the org F7 is cancelled after a tip.
        out = Launcher.run("click labelorgview", "set orgview \"\"", "f7 org");
        assertTrue(out, out.contains("tip: 组织视图为空，请先选择组织视图。") && out.contains("F7 of org cancelled"));
    }

    @Test
    public void generalReportTakesTypeFromServiceMapping() {
        // The custom params give the data service, org, period and amount unit directly.
        String out = Launcher.run("open psa_general_report {\"dataServiceId\": 9801, \"org\": [100003], \"period\": 10025, \"amountunit\": \"2\"}",
            "link billname 0", "link billno 0");
        // billname has no hyperlink in row 0, while billno opens the contract in VIEW mode.
        assertTrue(out, out.contains("type: {items=[0=非公共分析, 1=合同明细]}") && out.contains("签约金额")
            && out.contains("0: XS-2026-002 | 华南备件销售合同 | 华南公司 | 2026-11-12 | 350.00 | 人民币")
            && out.contains("no hyperlink in billname of row 0") && out.contains("mscon_contract (MainNewTabPage, VIEW)"));
        // Opened without a data service, the report refuses the query and prints no rows.
        out = Launcher.run("open psa_general_report", "set org G01", "set period 202611", "query");
        assertTrue(out, out.contains("query refused") && !out.contains("rows"));
    }
}
