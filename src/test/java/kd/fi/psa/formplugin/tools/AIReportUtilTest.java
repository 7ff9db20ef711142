/*
 * Drives the AI report tool form through Launcher command scripts and checks the text each script
 * prints. setUp seeds the AI demo data, selects the first two agent index rows and runs synvector
 * so the host Ai stub's vector store holds their texts, then opens psa_aireporttool; each test
 * goes on in that session. One test covers the agent button: its input tips, and an async ask that
 * returns a markdown answer and attaches it to a psa_aireportlog row as a Word file. The other
 * covers the query button's JSON result for an org and period across units, benchmarks and extra
 * seeded rows.
 */
package kd.fi.psa.formplugin.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.util.Map;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.Before;
import org.junit.Test;

import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.fi.psa.Launcher;

public class AIReportUtilTest {

    /** The AI indexes AI01 and AI02 are in the vector store the agent answers from. */
    @Before
    public void setUp() throws Exception {
        Launcher.start();
        host.Settings.put("appParams", new java.util.HashMap<>());
        // In the Ai stub, texts sent to the store are only added when the launcher command that
        // sent them finishes, so they are searchable before the tests ask.
        Launcher.run("seed stubs/data/ai.json", "list psa_agentindex", "select 0,1", "op synvector", "open psa_aireporttool");
    }

    @Test
    public void asksTheAgentAndAttachesTheAnswerAsWord() throws Exception {
        // The button is clicked three times: with no agent set it gives the agent tip, with no
        // query the question tip, and for 现金流 the stub answers an empty string because no stored
        // text contains that word, which gives the empty-result tip.
        String out = Launcher.run("item toolbarap baritem_agent", "set agent fin_analyst", "item toolbarap baritem_agent",
            "set agentquery 现金流", "item toolbarap baritem_agent");
        assertTrue(out, out.contains("tip: 请选择智能体。") && out.contains("tip: 请输入提问。") && out.contains("tip: 查询结果为空"));
        // 净利润 occurs in a stored text, so the stub answers "# 净利润" followed by that text as a "- "
        // list item; isasync drives the progress bar and isattachment attaches the answer.
        out = Launcher.run("set agentquery 净利润", "set isasync true", "set isattachment true", "item toolbarap baritem_agent", "show");
        assertTrue(out, out.contains("progress progressbarap: 100%") && out.contains("largetext=# 净利润\n\n- AI语义指标：净利润；衍生指标："));
        // The attachment is read from panel attachmentpanelap of the log row at index 1, and its
        // url is a file name under files/attachments.
        Map<String, Object> attachment = AttachmentServiceHelper.getAttachments("psa_aireportlog",
            host.Store.rows("psa_aireportlog").get(1).getPkValue(), "attachmentpanelap").get(0);
        try (XWPFDocument doc = new XWPFDocument(new FileInputStream(new File("files/attachments", (String) attachment.get("url"))))) {
            // The markdown heading becomes the first Word paragraph and the "- " item a bullet
            // paragraph.
            assertEquals("净利润|• AI语义指标：净利润；衍生指标：", doc.getParagraphs().get(0).getText() + "|" + doc.getParagraphs().get(1).getText());
        }
    }

    @Test
    public void queriesTheIndexValueOfAnOrgAndPeriod() throws Exception {
        // With no index chosen the query returns the failure JSON instead of a value.
        String out = Launcher.run("set org C01", "set analysisperiod 2026M02", "item toolbarap baritem_query", "show");
        assertTrue(out, out.contains("{\"success\":false,\"message\":\"参数解析失败\"}"));
        // Unit 2 is shown as 千元 and benchmarks 2 as 上期; the second query keeps unit 2 and adds the
        // benchmark value.
        out = Launcher.run("set fasindex AIREV", "set unit 2", "item toolbarap baritem_query", "show", "set benchmarks 2",
            "item toolbarap baritem_query", "show");
        assertTrue(out, out.contains("\"unit\":\"千元\",\n\t\t\"value\":0.12") && out.contains("\"benchmarks\":\"上期\"")
            && out.contains("\"value\":0.15"));
        // A further psa_aim01 row with amount 500 for org 100002 is seeded in the running session,
        // and the same query must then report 0.65.
        File extra = File.createTempFile("aim01", ".json");
        java.nio.file.Files.write(extra.toPath(), ("{\"psa_aim01\": [{\"id\": 5137, \"org\": 100002, \"period\": 6001, \"custtype\": 311,"
            + " \"grade\": \"C\", \"currency\": 1, \"amount\": 500, \"collectstatus\": 1}]}").getBytes("UTF-8"));
        out = Launcher.run("seed " + extra.getPath(), "item toolbarap baritem_query", "show");
        assertTrue(out, out.contains("\"value\":0.65"));
        // Seeds period 2025M02 with an amount of 400 in it, so benchmark 3 (上年同期) finds that row
        // and reports 0.40 in 千元.
        java.nio.file.Files.write(extra.toPath(), ("{\"psa_analysisperiod\": [{\"id\": 6010, \"number\": \"2025M02\", \"periodyear\": 2025,"
            + " \"periodnumber\": 2, \"startdate\": \"2025-02-01\", \"isleaf\": true}], \"psa_aim01\": [{\"id\": 5140, \"org\": 100002,"
            + " \"period\": 6010, \"custtype\": 312, \"grade\": \"C\", \"currency\": 1, \"amount\": 400, \"collectstatus\": 1}]}").getBytes("UTF-8"));
        out = Launcher.run("seed " + extra.getPath(), "set benchmarks 3", "item toolbarap baritem_query", "show");
        assertTrue(out, out.contains("\"benchmarks\":\"上年同期\"") && out.contains("\"value\":0.40"));
    }
}
