/*
 * Tests the value tree schema list, the schema editor, the relation custom control and the value
 * tree analysis report through Launcher scripts. setUp seeds the demo data, builds the tables of
 * analysis model 70031 (number vtm) and index model 70051 (number vti) through the createtable
 * dialog, and only then seeds the rows for psa_vtm and psa_vti. The control is driven by event
 * commands whose JSON data stands for what the page control sends, and the tests assert on the
 * JSON, tips and confirms printed back. Schema 70092 is the one with relations, and 70041, 70042
 * and 70043 are 营业收入, 营业成本 and 毛利.
 */
package kd.fi.psa.formplugin.valuetree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;

import host.Store;
import kd.fi.psa.Launcher;

/**
 * Value trees over the demo data stubs/data/valuetree.json: indexes REV, COST, PROFIT (REV-COST) and CNT of
 * index model vtim (org, period, customer type; table psa_vti) and schemas VT03 (a model without table, empty
 * tree) and VT04 (PROFIT over REV + COST, composition analysis).
 */
public class ValueTreeTest {

    /**
     * Tree with node 70043 over children 70041, an operator and 70042; %s takes the operator, so
     * String.format(TREE, "+") means 70041 + 70042. Quotes are escaped twice because the tree
     * travels as a JSON string inside the indexDataInfo value of the event data.
     */
    private static final String TREE = "[{\\\"id\\\":\\\"70043\\\",\\\"children\\\":[{\\\"id\\\":\\\"70041\\\"},"
        + "{\\\"type\\\":\\\"operator\\\",\\\"value\\\":\\\"%s\\\"},{\\\"id\\\":\\\"70042\\\"}]}]";

    @Before
    public void setUp() throws Exception {
        Launcher.start();
        Launcher.run("seed stubs/data/valuetree.json", "open psa_analysismodel 70031", "op createtable", "set number vtm",
            "click btnok", "close", "open psa_indexmodel 70051", "op createtable", "set number vti", "click btnok", "close",
            "seed stubs/data/valuetree_rows.json");
    }

    /**
     * The data is put in unchanged, so callers pass a JSON literal: "\"\"" for an empty string, or
     * an object.
     */
    private static String event(String code, String data) {
        return "event customcontrolap [{\"code\":\"" + code + "\",\"data\":" + data + "}]";
    }

    @Test
    public void schemaListFillsTheModelComboAndOpensSchemas() {
        // Filtering on the index model before an analysis system is chosen gives a tip; once
        // system 70001 is filtered, the model column offers 70051 and 70061.
        String out = Launcher.run("list psa_valuetreeschema", "filterf7 indexmodel.id", "filter anasystem.id 70001");
        assertTrue(out, out.contains("tip: 请选择分析体系。") && out.contains("filter column indexmodel.number: [70051=经营指标模型, 70061=未建表模型]"));
        // Submitting two rows is refused as not a single row, and submitting the first schema
        // alone fails because it has no relations; op new from list page p5 opens p6 with the
        // psa_valuetreeschema_def modal.
        out = Launcher.run("select 0,1", "op submit", "select 0", "op submit", "link number 1", "focus p5", "op new");
        assertTrue(out, out.contains("tip: 请选择单条数据进行操作。") && out.contains("tip: 指标价值树关系不能为空。"));
        assertTrue(out, out.contains("opened [p6] psa_valuetreeschema (MainNewTabPage)") && out.contains("psa_valuetreeschema_def (Modal)"));
    }

    @Test
    public void definesASchemaWithItsSystemModelAndIndexes() {
        // F7 of the index model before a system gives a tip; the index list has 4 rows and no
        // OTHER, the third row becomes the top index, and the first two are added as sub indexes
        // REV and COST.
        String out = Launcher.run("list psa_valuetreeschema", "op new", "f7 indexmodel", "set anasystem 70001", "set indexmodel 70051",
            "click topindexchange", "pick 2", "click addsubindexicon", "pick 0,1", "set number VT05", "set name 新方案", "op save");
        assertTrue(out, out.contains("tip: 请先选择“分析体系”。") && out.contains("list of psa_fasindex (Modal): 4 rows") && !out.contains("OTHER"));
        assertTrue(out, out.contains("\"code\":\"pickTopIndex\"") && out.contains("subindexap: {items={70041=REV 营业收入 #F1F5FF, 70042=COST 营业成本 #F1F5FF}}"));
        assertTrue(out, out.contains("psa_valuetreeschema (MainNewTabPage)") && out.contains("labelname: {text=新方案}"));
        // Each change of system or top index first asks a confirm; changing the top index to REV
        // and answering yes leaves the sub index list empty.
        out = Launcher.run("set anasystem 70002", "answer no", "set topindex 70041", "answer yes", "show");
        assertTrue(out, out.contains("切换分析体系会清空已选指标模型") && out.contains("anasystem=VT 价值树体系"));
        assertTrue(out, out.contains("切换顶层指标") && out.contains("topindex=REV 营业收入, subindexs=[]"));
    }

    @Test
    public void usedSubIndexesStay() {
        // Both sub indexes are used in 70092's relations, so dropping 70041 is refused and both
        // stay.
        String out = Launcher.run("open psa_valuetreeschema 70092", "set subindexs 70042", "show");
        assertTrue(out, out.contains("tip: 指标已维护指标关系，请先删除指标关系再执行操作。") && out.contains("subindexs=[REV 营业收入, COST 营业成本]"));
    }

    @Test
    public void editsRelationsThroughTheControl() {
        kd.bos.dataentity.entity.DynamicObject schema = Store.load("psa_valuetreeschema", 70092);
        schema.set("status", "A");
        Store.save(schema);
        // In order: init returns hasCompositionAnalysis and stored values; an unclosed bracket
        // gives the bracket tip; [70041]*([70042]+2) is split into cards with the "+2)" tail
        // appended to the 70042 card; showMessage is echoed; an empty tree is refused; the "+"
        // tree submits.
        String out = Launcher.run("open psa_valuetreeschema 70092", event("init", "\"\""),
            event("indexRelation", "{\"indexFormula\":\"([70041]+[70042]\"}"),
            event("indexRelation", "{\"indexFormula\":\"[70041]*([70042]+2)\"}"),
            event("showMessage", "{\"messageType\":\"success\",\"message\":\"已同步\"}"),
            event("submit", "{\"indexDataInfo\":\"[]\"}"), event("submit", "{\"indexDataInfo\":\"" + String.format(TREE, "+") + "\"}"));
        assertTrue(out, out.contains("{\"code\":\"init\",\"data\":{\"hasCompositionAnalysis\":true") && out.contains("\"value\":\"400.0000\""));
        assertTrue(out, out.contains("tip: 指标关系括号匹配校验不通过，括号数量不成对，请修改。"));
        // The 70041 card carries its stored value 1200, and the * operator is shown as 乘.
        assertTrue(out, out.contains("\"id\":\"70041\",\"name\":\"营业收入\",\"prev\":\"\",\"type\":\"card\",\"value\":\"1200\"},{\"name\":\"乘\""));
        assertTrue(out, out.contains("{\"append\":\"+2)\",\"id\":\"70042\"") && out.contains("success: 已同步"));
        assertTrue(out, out.contains("tip: 指标价值树关系不能为空。") && out.contains("operation submit: success"));
        assertEquals("B", Store.load("psa_valuetreeschema", 70092).getString("status"));
    }

    @Test
    public void formulaRulesAndTheCompositionCheck() {
        // Bracket around a single card is redundant, two cards without an operator fail the
        // operator check, and x fails the character check; saving a "-" tree gives a confirm
        // asking for '+' only, and no save operation runs.
        String out = Launcher.run("open psa_valuetreeschema 70092", event("indexRelation", "{\"indexFormula\":\"([70041])+[70042]\"}"),
            event("indexRelation", "{\"indexFormula\":\"[70041][70042]\"}"), event("indexRelation", "{\"indexFormula\":\"[70041]+x\"}"),
            event("save", "{\"indexDataInfo\":\"" + String.format(TREE, "-") + "\"}"));
        assertTrue(out, out.contains("存在冗余括号") && out.contains("指标关系运算符合法校验不通过") && out.contains("字符合法性校验不通过"));
        assertTrue(out, out.contains("confirm: 系统检测存在除‘+’以外运算符，请修改。") && !out.contains("operation save"));
        // An unknown id 99999 still becomes a card with no name or value and raises no error,
        // while a leading ] fails the character check.
        out = Launcher.run(event("indexRelation", "{\"indexFormula\":\"[70041]+[99999]\"}"),
            event("indexRelation", "{\"indexFormula\":\"]+[70041]+[70042]\"}"));
        assertTrue(out, out.contains("{\"append\":\"\",\"id\":\"99999\",\"prev\":\"\",\"type\":\"card\"}")
            && out.contains("tip: 字符合法性校验不通过") && !out.contains("error:"));
    }

    @Test
    public void analysisReportShowsStoredAndCalculatedValuesAndDrillsDown() {
        // The first query runs before schema, org and period are set and gives the required-fields
        // tip. With CT01 filtered, 毛利 500 is the calculated 1200 - 700 and is marked subIndex
        // false; opening 营业收入 drills into psa_indexmodelrpt filtered to org C01.
        String out = Launcher.run("open psa_valuetreeanalysis", "query", "set valuetreeschema 70092", "set org 100002", "set period 202602",
            "filterrow filtergridap custtype.number = CT01", "query", event("openIndexModel", "{\"id\":\"70041\",\"name\":\"营业收入\"}"));
        assertTrue(out, out.contains("tip: 请按要求填写“价值树方案”、“组织”、“期间”。"));
        assertTrue(out, out.contains("\"subvalue\":{\"subarrow1\":\"+\",\"subarrow2\":\"-\",\"subvalue1\":\"20.0000\",\"subvalue2\":\"-5.0000\"},\"value\":\"1200.0000\""));
        assertTrue(out, out.contains("{\"fromCommitMix\":true,\"id\":\"70042\",\"name\":\"营业成本\",\"subIndex\":true,\"value\":\"700.0000\"}"));
        assertTrue(out, out.contains("\"id\":\"70043\",\"name\":\"毛利\",\"subIndex\":false,\"value\":\"500.0000\""));
        assertTrue(out, out.contains("psa_indexmodelrpt: 3 rows") && out.contains("org=[C01 华东公司]"));
    }

    @Test
    public void analysisReportKeepsTheStoredValueBesideAComparisonRowWithoutValue() throws Exception {
        // For period 202603 the stored value row C_00 holds 2000 and the comparison row C_01 holds
        // null.
        File file = File.createTempFile("rows", ".json");
        Files.write(file.toPath(), ("{\"psa_vtm\": [{\"org\": 100002, \"period\": 202603, \"custtype\": 311, \"amount\": 2100}], \"psa_vti\": ["
            + "{\"org\": 100002, \"period\": 202603, \"custtype\": 311, \"index_pk\": 70041, \"index_valuetype\": \"C_00\", \"index_value\": 2000},"
            + "{\"org\": 100002, \"period\": 202603, \"custtype\": 311, \"index_pk\": 70041, \"index_valuetype\": \"C_01\", \"index_value\": null}]}")
            .getBytes(StandardCharsets.UTF_8));
        String out = Launcher.run("seed " + file.getPath(), "open psa_valuetreeanalysis", "set valuetreeschema 70092", "set org 100002",
            "set period 202603", "filterrow filtergridap custtype.number = CT01", "query");
        // The stored 2000 must still be shown with four decimals although the comparison row has
        // no value.
        assertTrue(out, out.contains("\"id\":\"70041\",\"name\":\"营业收入\",\"subIndex\":true,\"value\":\"2000.0000\""));
    }

    @Test
    public void reportRefusesModelsWithoutTableAndMultiValueConditions() {
        // Schema 70091 uses a model without a table and gives the build-table tip; then 70092 with
        // two custom types in one condition is refused, so no init is sent to the control.
        String out = Launcher.run("open psa_valuetreeanalysis", "set valuetreeschema 70091", "set valuetreeschema 70092", "set org 100002",
            "set period 202602", "filterrow filtergridap custtype.number in CT01 CT02", "query");
        assertTrue(out, out.contains("tip: 该模型还没有数据表，请先建表。"));
        assertTrue(out, out.contains("指标价值树查询逻辑只支持维度成员值单选") && !out.contains("\"code\":\"init\""));
    }
}
