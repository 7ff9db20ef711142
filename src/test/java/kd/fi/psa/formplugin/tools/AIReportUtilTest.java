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
        Launcher.run("seed stubs/data/ai.json", "list psa_agentindex", "select 0,1", "op synvector", "open psa_aireporttool");
    }

    @Test
    public void asksTheAgentAndAttachesTheAnswerAsWord() throws Exception {
        String out = Launcher.run("item toolbarap baritem_agent", "set agent fin_analyst", "item toolbarap baritem_agent",
            "set agentquery 现金流", "item toolbarap baritem_agent");
        assertTrue(out, out.contains("tip: 请选择智能体。") && out.contains("tip: 请输入提问。") && out.contains("tip: 查询结果为空"));
        out = Launcher.run("set agentquery 净利润", "set isasync true", "set isattachment true", "item toolbarap baritem_agent", "show");
        assertTrue(out, out.contains("progress progressbarap: 100%") && out.contains("largetext=# 净利润\n\n- AI语义指标：净利润；衍生指标："));
        Map<String, Object> attachment = AttachmentServiceHelper.getAttachments("psa_aireportlog",
            host.Store.rows("psa_aireportlog").get(1).getPkValue(), "attachmentpanelap").get(0);
        try (XWPFDocument doc = new XWPFDocument(new FileInputStream(new File("files/attachments", (String) attachment.get("url"))))) {
            assertEquals("净利润|• AI语义指标：净利润；衍生指标：", doc.getParagraphs().get(0).getText() + "|" + doc.getParagraphs().get(1).getText());
        }
    }

    @Test
    public void queriesTheIndexValueOfAnOrgAndPeriod() throws Exception {
        String out = Launcher.run("set org C01", "set analysisperiod 2026M02", "item toolbarap baritem_query", "show");
        assertTrue(out, out.contains("{\"success\":false,\"message\":\"参数解析失败\"}"));
        // SYS01's model m01 holds C01's revenue 150 in January and 70 in February; index REV sums it by org and period
        Launcher.system("SYS01");
        File rows = File.createTempFile("rows", ".csv");
        java.nio.file.Files.write(rows.toPath(), "period,org,gl_account,amount,importbatch\n202601,C01,6001,100,B1\n202601,C01,6001,50,B1\n202602,C01,6001,70,B1\n"
            .getBytes(java.nio.charset.StandardCharsets.UTF_8));
        Launcher.run("focus psa_dimension", "item _toolbar_ bd_asstacttype", "pick 3", "focus psa_anasystemconfig", "click module_setting",
            "focus psa_analysismodel", "op new", "item dim_advcontool add_dim", "pick 0,1,2", "set necessity_dim 2 2",
            "item measure_advcontool add_measure", "pick 0", "set number m01", "set name M", "op save", "op createtable", "set number M01",
            "click btnok", "set number m01_d", "click btnok", "set number m01", "click btnok", "import psa_m01_d " + rows.getPath(),
            "list psa_fasindex", "op new", "set number REV", "set name 营业收入额", "set system SYS01", "set model m01", "set aggregate SUM",
            "set aggregateobject A", "f7 aggmeasure", "pick 0", "f7 aggdimension", "pick 0,1", "op save");
        out = Launcher.run("focus psa_aireporttool", "set fasindex REV", "set unit 2", "item toolbarap baritem_query", "show", "set benchmarks 2",
            "item toolbarap baritem_query", "show");
        assertTrue(out, out.contains("\"unit\":\"千元\",\n\t\t\"value\":0.07") && out.contains("\"benchmarks\":\"上期\"")
            && out.contains("\"value\":0.15"));
    }
}
