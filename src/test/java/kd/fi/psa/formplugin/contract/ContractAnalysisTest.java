/*
 * Tests contract analysis forms opened from the cockpit, on data seeded from anls.json before each
 * test. Chart clicks are sent as iframe events built from CLICK with a plugin name. The tests
 * check the dates a period gives, the risk report and its graph link, list defaults and filters,
 * and links to source bills. contract() writes one extra contract to a temp file, which the last
 * two tests seed to see how the risk report handles a whole-number score and the period's last
 * day.
 */
package kd.fi.psa.formplugin.contract;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;

import kd.fi.psa.Launcher;

public class ContractAnalysisTest {
    /**
     * Format of a clickcharts event, where %s takes the plugin name of the chart that was clicked.
     */
    private static final String CLICK = "event iframecockpit clickcharts {\"content\":{\"param\":{\"pluginname\":\"%s\"}}}";

    @Before
    public void setUp() throws Exception {
        Launcher.start();
        Launcher.run("seed stubs/data/anls.json");
    }

    @Test
    public void cockpitPeriodDrivesDatesAndRiskReportShowsGraph() {
        // Period 10025 sets the dates to 2026-11-01 and 2026-11-30. The two clicks lead to the
        // missing-graph-URL tip and a risk detail report with two rows.
        String out = Launcher.run("open psa_recconriskanalysis {\"psa_analysisperiod\": 10025}", String.format(CLICK, "2361138760416327680"),
            String.format(CLICK, "2360920092373668864"));
        assertTrue(out, out.contains("startdate=2026-11-01, enddate=2026-11-30") && out.contains("tabap: {current=recconrisk}")
            && out.contains("tip: 当前指标未查询到知识图谱URL地址") && out.contains("report psa_conriskdetail: 2 rows")
            && out.contains("0: 9101 | 100002 | XS-2026-001 | 华东设备销售合同 | 7001 | REC | 0.82 | 1200000.00")
            && out.contains("/graph/view?contract=9102&direction=REC") && out.contains("risklabelap: {text=履约进度滞后}"));
        // Selecting row 0 switches the graph and the risk label to contract 9101, and its billno
        // link opens the contract in view mode.
        out = Launcher.run("row 0", "link billno 0");
        assertTrue(out, out.contains("/graph/view?contract=9101&direction=REC") && out.contains("risklabelap: {text=客户关联方多次违约}")
            && out.contains("mscon_contract (MainNewTabPage, VIEW)"));
    }

    @Test
    public void analysisListsTakeDefaultsAndFiltersFromTheCockpit() {
        // The receivable list opens with paydirect REC and hides its filter container and toolbar.
        String out = Launcher.run("open psa_recconanalysis {\"psa_analysisperiod\": 10025}", String.format(CLICK, "9802"), "link billno 0");
        assertTrue(out, out.contains("list of psa_contractanaly (MainNewTabPage): 2 rows") && out.contains("paydirect=[REC]")
            && out.contains("hidden: [filtercontainerap, toolbarap]") && out.contains("id=9101, billno=XS-2026-001"));
        // Back on page p1, another chart widens the period filter to the eleven ids 10015 to
        // 10025.
        out = Launcher.run("focus p1", String.format(CLICK, "2345123252889963520"));
        assertTrue(out, out.contains("1 rows") && out.contains("analysisperiod.id=[10015, 10016, 10017, 10018, 10019, 10020, 10021, 10022, 10023, 10024, 10025]"));
        // A click that carries a data name filters the list by that region.
        out = Launcher.run("focus p1", "event iframecockpit clickcharts {\"content\":{\"param\":{\"pluginname\":\"2355235556373728256\",\"data\":{\"name\":\"广东省\"}}}}");
        assertTrue(out, out.contains("0: 11302 | XS-2026-002"));
        // Opened directly rather than from the cockpit, this list has no filter.
        out = Launcher.run("list psa_counterpartanaly");
        assertTrue(out, out.contains("2 rows") && out.contains("hidden: [filtercontainerap]") && !out.contains("filter: {"));
    }

    @Test
    public void relatedBillsOpenOnlyWithAKey() {
        // Record 11401 opens its contract and its dispute. With 11402, viewcontract opens no page
        // p5.
        String out = Launcher.run("open psa_conldisputeanaly 11401", "item toolbarap viewcontract", "focus p1", "item toolbarap viewdispute",
            "open psa_conldisputeanaly 11402", "item toolbarap viewcontract");
        assertTrue(out, out.contains("id=9101, billno=XS-2026-001") && out.contains("conl_disputeregistration (MainNewTabPage, VIEW)")
            && !out.contains("[p5]"));
        // Both the viewbill operation and the billno link open the source contracts, 9101 and
        // 9105.
        out = Launcher.run("open psa_recpayanalysis 11701", "op viewbill", "list psa_deliveroveranalysis", "link billno 1");
        assertTrue(out, out.contains("operation viewbill: success") && out.contains("id=9101, billno=XS-2026-001")
            && out.contains("id=9105, billno=CG-2026-002"));
    }

    @Test
    public void linkOfARowDeletedMeanwhileOpensNothing() {
        // Each list is opened twice and a row is deleted through one of them. The link is then
        // followed on a page that still shows that row, and it must neither report a failure nor
        // open a page.
        String out = Launcher.run("list psa_deliveroveranalysis", "list psa_deliveroveranalysis", "select 0", "op delete",
            "focus p1", "link billno 0", "list psa_recpayanalysis", "list psa_recpayanalysis", "select 0", "op delete",
            "focus p3", "link billno 0");
        assertTrue(out, !out.contains("failure") && !out.contains("opened [p5]"));
    }

    /** A contract of 9106 in the cockpit's period 2026-11 with the given day and risk score. */
    private static String contract(String biztime, String score) throws Exception {
        // Contract 9106 uses org 100002, counterparty 7001 and an amount of 500000. biztime goes
        // in quoted, and the score goes in unquoted as a JSON number.
        File f = File.createTempFile("contract", ".json");
        Files.write(f.toPath(), ("{\"mscon_contract\": [{\"id\": 9106, \"billno\": \"XS-2026-009\", \"billname\": \"月末销售合同\", \"org\": 100002, "
            + "\"biztime\": \"" + biztime + "\", \"signallamount\": 500000, \"settlecurrency\": 1, \"conttype\": 9001, \"counterparty\": 7001, "
            + "\"counterpartytype\": \"customer\", \"risktype\": \"A\", \"riskscore\": " + score + ", \"risklevel\": \"高\", \"riskdesc\": \"整数评分\"}]}")
            .getBytes(StandardCharsets.UTF_8));
        return f.getPath();
    }

    @Test
    public void riskReportTakesAWholeRiskScore() throws Exception {
        // A score of 1 shows as 1.00, and the report grows to three rows.
        String out = Launcher.run("seed " + contract("2026-11-20", "1"), "open psa_recconriskanalysis {\"psa_analysisperiod\": 10025}",
            String.format(CLICK, "2360920092373668864"));
        assertTrue(out, out.contains("report psa_conriskdetail: 3 rows") && out.contains("XS-2026-009 | 月末销售合同 | 7001 | REC | 1.00 | 500000.00"));
    }

    @Test
    public void riskReportKeepsThePeriodsLastDayAheadOfUtc() throws Exception {
        // The default zone becomes Asia/Shanghai, eight hours ahead of UTC, and the previous zone
        // is restored in finally.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        try {
            // Started again under the new zone, with anls.json seeded again.
            Launcher.start();
            String out = Launcher.run("seed stubs/data/anls.json", "seed " + contract("2026-11-30", "0.5"),
                "open psa_recconriskanalysis {\"psa_analysisperiod\": 10025}", String.format(CLICK, "2360920092373668864"));
            // A contract dated 2026-11-30, the last day of the period, must still appear in the
            // November report.
            assertTrue(out, out.contains("report psa_conriskdetail: 3 rows") && out.contains("2026-11-30 | 高 | 整数评分"));
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
