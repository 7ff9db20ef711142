/*
 * Drives the AI semantic index form (psa_agentindex), its import, its vector sync and the index
 * group and analysis type forms through the Launcher's text commands, then checks the printed
 * output and the stored rows. Before each test, setUp starts the launcher, empties the appParams
 * setting and seeds stubs/data/ai.json, so every test starts from the same seeded rows. Within one
 * test, each Launcher.run call continues on the form, list or dialog that the previous call left
 * open. That is why a lone "pick 0" or "select 3" works. Each assertion passes the whole output as
 * its message, so a failure shows what the host printed.
 */
package kd.fi.psa.formplugin.fas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;

import host.Ai;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.psa.Launcher;

public class AgentIndexTest {

    @Before
    public void setUp() throws Exception {
        Launcher.start();
        // The map is replaced before seeding, so parameters put by one test do not carry into the
        // next.
        host.Settings.put("appParams", new HashMap<>());
        Launcher.run("seed stubs/data/ai.json");
    }

    @Test
    public void editsAndImportsAnIndex() throws Exception {
        // fasindex is opened before any analysis system is set, and dimension is opened before any
        // index is picked, so each F7 should answer with its own "select first" tip. The name set
        // here is expected to come back as the derived row name with 同比 appended.
        String out = Launcher.run("list psa_agentindex", "op new", "set number AI09", "set name 营业成本", "f7 fasindex",
            "entry add dimentry", "f7 dimension 0", "show");
        assertTrue(out, out.contains("tip: 请先选择分析体系。") && out.contains("tip: 请先选择指标。")
            && out.contains("deriveindexname=营业成本同比") && out.contains("derive_chartunit=7"));
        File file = File.createTempFile("agentindex", ".json");
        // Two rows are written to the import file. AI10 has a new group G2, the default member 大客户
        // and one derived row. AI11 names the default member 中客户, which the import is expected to
        // reject as not valid.
        Files.write(file.toPath(), ("[{\"number\": \"AI10\", \"name\": \"存货周转\", \"anasystem\": {\"number\": \"AIS\"},"
            + " \"group\": {\"number\": \"G2\", \"name\": \"资产指标\"}, \"mulaspect\": false, \"commenttype\": \"1\","
            + " \"dimentry\": [{\"dimension\": {\"number\": \"custtype\"}, \"dimtotaldesc\": \"大客户\"}],"
            + " \"entryentity\": [{\"deriveindexname\": \"存货周转天数\", \"derive_fetchtype\": \"0\"}]},"
            + " {\"number\": \"AI11\", \"name\": \"应付\", \"anasystem\": {\"number\": \"AIS\"}, \"group\": {\"number\": \"G1\"},"
            + " \"dimentry\": [{\"dimension\": {\"number\": \"custtype\"}, \"dimtotaldesc\": \"中客户\"}]}]").getBytes(StandardCharsets.UTF_8));
        // Row numbers in the import report count from 1 in file order, so row 1 is AI10 and row 2
        // is AI11.
        out = Launcher.run("import psa_agentindex " + file.getPath());
        assertTrue(out, out.contains("row 2: 默认成员值“中客户”不是有效的默认成员值。") && out.contains("row 1: saved"));
        // The imported AI10 is expected at position 4 of the stored psa_agentindex rows.
        DynamicObject index = Store.rows("psa_agentindex").get(4);
        DynamicObject dim = index.getDynamicObjectCollection("dimentry").get(0);
        // Six values are joined with "|" so that one comparison checks them all: group number,
        // dimension primary key, resolved default member value, derived row count,
        // derive_fetchtype of derived row 5, and goalattainment.
        assertEquals("G2|3000009003|311|6|1|1", index.getDynamicObject("group").getString("number") + "|" + dim.getDynamicObject("dimension").getPkValue()
            + "|" + dim.getString("dimtotalvalue") + "|" + index.getDynamicObjectCollection("entryentity").size()
            + "|" + index.getDynamicObjectCollection("entryentity").get(5).getString("derive_fetchtype") + "|" + index.getString("goalattainment"));
        // The analysis system is changed twice. The first confirm is answered no, which leaves the
        // form as it was. The second is answered yes, which is expected to switch to AIS2 and
        // empty dimentry.
        out = Launcher.run("open psa_agentindex " + index.getPkValue(), "set anasystem AIS2", "answer no", "set anasystem AIS2", "answer yes", "show");
        assertTrue(out, out.contains("confirm: 切换分析体系会清空已选指标和维度") && out.contains("anasystem=AIS2") && out.contains("entry dimentry (0 rows)"));
    }

    @Test
    public void pickingAnIndexBuildsTheSharedDimensions() throws Exception {
        // Setting fasindex alone fills dimentry with the index's dimensions, shown as rows 0 and
        // 1. The F7 on row 2 then lists only 2 candidates.
        String out = Launcher.run("list psa_agentindex", "op new", "set anasystem AIS", "set fasindex AIREV", "show", "entry add dimentry",
            "f7 dimension 2");
        assertTrue(out, out.contains("0: dimension=org 组织, dimnesstype=0") && out.contains("1: dimension=period 期间, dimnesstype=1")
            && out.contains("list of psa_dimension (Modal): 2 rows"));
    }

    @Test
    public void derivedRowsTakeSubRowsAndDeleteAndScenesArePicked() {
        // On row 2, the first addsubderive is refused with a tip because the fetch type is not yet
        // 1. After derive_fetchtype is set to 1, it succeeds. Deleting preset row 0 is refused,
        // deleting row 1 succeeds, and 2 derived rows remain.
        String out = Launcher.run("open psa_agentindex 8001", "entry add entryentity", "grid entryentity 2", "op addsubderive",
            "set derive_fetchtype 1 2", "op addsubderive", "grid entryentity 0", "set derive_preset true 0", "op delderive",
            "grid entryentity 1", "op delderive", "show", "set mulaspect true", "entry add indexentry", "f7 index_analysisscene 0");
        assertTrue(out, out.contains("tip: 只有衍生指标的取数方式为“指标取值”时") && out.contains("tip: 预置的衍生指标不能删除。")
            && out.contains("entry entryentity (2 rows)") && out.contains("derive_fetchtype=1, derive_preset=false, derive_indextype=, derive_chartunit=, deriveindexsubentry=[0]")
            && out.contains("list of psa_indexanalysisscene (Modal): 3 rows"));
        // The pick goes to the scene list that the previous run left open as a modal.
        out = Launcher.run("pick 0");
        assertTrue(out, out.contains("index_analysisscene=[annual_analysis 本年累计]") && !out.contains("indexrollup[0]"));
        // A second scene on row 0 is expected to add the indexrollup column, which a single picked
        // scene did not add.
        out = Launcher.run("set index_analysisscene annual_analysis,monthly_analysis 0", "show");
        assertTrue(out, out.endsWith("indexrollup[0]]"));
    }

    @Test
    public void syncsIndexesToTheVectorStoreAndDeletesThem() {
        // Selection 0,2 includes an index that is not in the usable state, so the sync is refused.
        // Selection 0,1 is accepted.
        String out = Launcher.run("list psa_agentindex", "select 0,2", "op synvector");
        assertTrue(out, out.contains("tip: 请选择使用状态为“可用”的指标。"));
        out = Launcher.run("select 0,1", "op synvector");
        assertTrue(out, out.contains("success: 指标信息开始同步。"));
        // The vector schema maps the index id to one text made of the index name and its derived
        // index names.
        assertEquals("AI语义指标：营业收入；衍生指标：营业收入同比、营业收入环比", Ai.schema("VS0001").get("8001"));
        assertEquals("C", Store.load("psa_agentindex", 8001L).getString("synstatus"));
        // Removing the vectors of row 3 takes 1 text out of VS0001 and puts its synstatus back to
        // A.
        out = Launcher.run("select 3", "op delete_vector");
        assertTrue(out, out.contains("1 texts removed from VS0001") && "A".equals(Store.load("psa_agentindex", 8004L).getString("synstatus")));
        // The data is seeded again, so the delete-all below starts from the seeded sync states.
        // With nothing selected, delete_vector asks to remove every index and, after ok, drops the
        // whole schema.
        Launcher.run("seed stubs/data/ai.json");
        out = Launcher.run("op refresh", "select", "op delete_vector", "answer ok");
        assertTrue(out, out.contains("confirm: 是否确认从向量库中删除所有AI语义指标？") && out.contains("schema VS0001 deleted")
            && Ai.schema("VS0001") == null);
    }

    @Test
    public void deletingVectorsThatTheStoreRefusesKeepsTheSyncedStatus() {
        // From a fresh seed, deleting the vectors of 8004 fails. Only the failure tip appears, and
        // the start message does not.
        String out = Launcher.run("list psa_agentindex", "select 3", "op delete_vector");
        assertTrue(out, out.contains("tip: 指标信息删除向量失败。") && !out.contains("指标信息开始删除。"));
        assertEquals("C", Store.load("psa_agentindex", 8004L).getString("synstatus"));
    }

    /** A group number that two groups share keeps its candidates, so the row is saved. */
    @Test
    public void importKeepsAGroupWhoseNumberMatchesTwoGroups() throws Exception {
        File seed = File.createTempFile("groups", ".json");
        // A second group also numbered G1 is seeded, so the number G1 in the import file matches
        // two groups.
        Files.write(seed.toPath(), "{\"psa_agentindexgroup\": [{\"id\": 8199, \"number\": \"G1\", \"name\": \"经营指标2\", \"level\": 1}]}".getBytes(StandardCharsets.UTF_8));
        File file = File.createTempFile("agentindex", ".json");
        Files.write(file.toPath(), "[{\"number\": \"AI12\", \"name\": \"应收\", \"anasystem\": {\"number\": \"AIS\"}, \"group\": {\"number\": \"G1\"}}]".getBytes(StandardCharsets.UTF_8));
        String out = Launcher.run("seed " + seed.getPath(), "import psa_agentindex " + file.getPath());
        assertTrue(out, out.contains("row 1: saved"));
    }

    @Test
    public void groupTreeStopsAtTenLevelsAndAnalysisTypeClearsItsTrees() {
        // A new group under node 8200 is refused at the 10-level limit. A new group under 8101 is
        // saved with G1 as its parent.
        String out = Launcher.run("list psa_agentindex", "tree treeview 8200", "click btnnew", "tree treeview 8101", "click btnnew",
            "set number G3", "set name 盈利指标", "op saveandnew", "show");
        assertTrue(out, out.contains("tip: “AI指标分组”最多只能创建10级。") && out.contains("parent=G1 经营指标"));
        // After T02 is linked to T01 through asso_anatype, filterleafindex is expected back at
        // false and valuetreeentry empty, even though both were set before.
        out = Launcher.run("list psa_analysistype", "op new", "set number T01", "op save", "close", "op new", "set number T02",
            "set filterleafindex true", "entry add valuetreeentry", "set asso_anatype T01", "show");
        assertTrue(out, out.contains("asso_anatype=T01, filterleafindex=false") && out.contains("entry valuetreeentry (0 rows)"));
    }
}
