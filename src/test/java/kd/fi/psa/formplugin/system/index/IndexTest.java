/*
 * Checks elementary and composite indexes: their bills, the aggregate and filter-condition
 * dialogs, and the formula editor. It also covers the group tree and export, and trial calculation
 * with period comparisons, offset, cycles and roll-up. setUp builds model m01 with its table,
 * seeds bd_period rows 202512 and 202501 plus ten m01 rows, and opens the index list. The helpers
 * elementary() and composite() add R01, R02 and R03 through that list, focused as p11. Most tests
 * call elementary() first and rely on the R02 bill it leaves open.
 */
package kd.fi.psa.formplugin.system.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.psa.Launcher;

public class IndexTest {

    /**
     * Fetches the id of the one row with this number; tests pass numbers of dimensions and indexes
     * made in setUp or the helpers.
     */
    private static long id(String entity, String number) {
        return QueryServiceHelper.queryOne(entity, "id", new QFilter("number", "=", number).toArray()).getLong("id");
    }

    /** A model m01 (period, org, account; amount) with its table and rows of 2025-2026, and the index list open. */
    @Before
    public void setUp() throws Exception {
        Launcher.start();
        Launcher.system("SYS01");
        File data = File.createTempFile("index", ".json");
        // The seeded periods borrow the type of an existing bd_period row, so 202512 and 202501
        // join the periods already held and previous-period and prior-year lookups can reach them.
        Object type = QueryServiceHelper.queryOne("bd_period", "periodtype", null).get("periodtype");
        // Results below show account 3101 counted as revenue (6001) and 3102 as cost (6401). For
        // org 100002, R01 = 100 + 20 = 120 and R02 = 60 in 202601, and 150 and 90 in 202602.
        // 202512 has revenue 80 and no cost, and 202501 has 96 and 48.
        Files.write(data.toPath(), ("{\"bd_period\": [{\"id\": 202512, \"number\": \"202512\", \"name\": \"2025年12期\", \"periodyear\": 2025, \"periodnumber\": 12, \"periodtype\": " + type + "},"
            + "{\"id\": 202501, \"number\": \"202501\", \"name\": \"2025年1期\", \"periodyear\": 2025, \"periodnumber\": 1, \"periodtype\": " + type + "}], \"psa_m01\": ["
            + "{\"period\": 202601, \"org\": 100002, \"gl_account\": 3101, \"amount\": 100}, {\"period\": 202601, \"org\": 100002, \"gl_account\": 3101, \"amount\": 20},"
            + "{\"period\": 202601, \"org\": 100002, \"gl_account\": 3102, \"amount\": 60}, {\"period\": 202601, \"org\": 100003, \"gl_account\": 3101, \"amount\": 50},"
            + "{\"period\": 202601, \"org\": 100003, \"gl_account\": 3102, \"amount\": 40}, {\"period\": 202602, \"org\": 100002, \"gl_account\": 3101, \"amount\": 150},"
            + "{\"period\": 202602, \"org\": 100002, \"gl_account\": 3102, \"amount\": 90}, {\"period\": 202512, \"org\": 100002, \"gl_account\": 3101, \"amount\": 80},"
            + "{\"period\": 202501, \"org\": 100002, \"gl_account\": 3101, \"amount\": 96}, {\"period\": 202501, \"org\": 100002, \"gl_account\": 3102, \"amount\": 48}]}")
            .getBytes(StandardCharsets.UTF_8));
        // Picks an extra dimension source, clicks module_setting, then saves m01 with three
        // dimensions and the amount measure, creates its table and seeds the rows.
        Launcher.run("focus psa_dimension", "item _toolbar_ bd_asstacttype", "pick 3", "focus psa_anasystemconfig",
            "click module_setting", "focus psa_analysismodel", "op new", "item dim_advcontool add_dim", "pick 0,1,2",
            "set necessity_dim 2 2", "item measure_advcontool add_measure", "pick 0", "set number m01", "set name M", "op save",
            "op createtable", "set number m01", "click btnok", "seed " + data.getPath(), "list psa_fasindex");
    }

    /** Elementary indexes R01 revenue (account 6001) and R02 cost (6401) by org and period; the bill stays open. */
    private String elementary() {
        // R02 is saved last, so later commands such as set aggregateobject act on its bill.
        return Launcher.run("op new", "set system SYS01", "set number R01", "set name 收入", "set model m01", "set aggregate SUM",
            "set aggregateobject A", "set aggmeasure amount", "set aggdimension org", "detail dimensioncondition",
            "filterrow ffiltergrid gl_account.number = 6001", "click btnok", "op save", "op new", "set number R02", "set name 成本",
            "set model m01", "set aggregate SUM", "set aggregateobject A", "set aggmeasure amount", "set aggdimension org",
            "detail dimensioncondition", "filterrow ffiltergrid gl_account.number = 6401", "click btnok", "op save");
    }

    /** Composite R03 = (R01 - R02) / R01 from the list's composite item; its bill stays open. */
    private void composite() {
        // Refocuses the list first, because the composite item sits on its toolbar.
        Launcher.run("focus p11", "item toolbarap new_composite new", "set number R03", "set name 毛利率", "set system SYS01",
            "detail formula", "set text_formula \"(R01 - R02) / R01\"", "op confirm", "op save");
    }

    @Test
    public void editsElementaryIndexesWithTheirConditionAndLocksAReferencedOne() {
        String out = Launcher.run("op new", "f7 model", "set aggregate COUNT", "show");
        // f7 on model before the system is set gives the tip. With COUNT chosen, aggregateobject
        // is no longer mandatory, so no mustInput mark for it appears after aggregate=COUNT.
        assertTrue(out, out.contains("tip: 请先选择“分析体系”。") && !out.substring(out.indexOf("aggregate=COUNT")).contains("aggregateobject: {mustInput"));
        out = Launcher.run("close", "focus p11") + elementary() + Launcher.run("op new", "show");
        // The condition dialog opens modal and lists the model's columns. R02's saved filter
        // compares the account number with 6401, and the following new bill prints its defaults
        // and mandatory fields.
        assertTrue(out, out.contains("psa_botp_condition (Modal") && out.contains("columns=[period.number, period.name, org.number"));
        assertTrue(out, out.contains("\"filter\":\"gl_account.number = '6401'\"") && out.contains("ADDNEW)\n  issystem=false, category=0, system=SYS01 SYS01, modeltype=0, aggdimension=[], "
            + "indexformulaargs=[], unitcategory=3, precision=2, createorg=G01 集团, enable=1\n  modeltype: {mustInput=true}\n  aggregate: {mustInput=true}\n"
            + "  model: {mustInput=true}\n  aggregateobject: {mustInput=true}\n  flexpanelap: {text=度量设置}\n  aggmeasure: {mustInput=true}"));
        composite();
        out = Launcher.run("focus p11", "op refresh", "select 0", "op modify");
        // R03 now refers to R01, so opening R01 for change locks its identity fields.
        assertTrue(out, out.contains("number=R01") && out.contains("locked: [category, number, system, modeltype, model]"));
    }

    @Test
    public void writesACompositeFormulaWithIndexesOperatorsAndFunctions() {
        elementary();
        // Confirming an empty expression is an error. The buttons then build R01 - R02 /
        // power(index, value), whose placeholder arguments fail translation and leave is_valid
        // false.
        String out = Launcher.run("focus p11", "item toolbarap new_composite new", "set system SYS01", "detail formula", "op confirm",
            "grid indexentry 0", "click button_minus", "grid indexentry 1", "click button_division", "click button_fx", "grid entryentity 1", "click btnok", "show");
        assertTrue(out, out.contains("category=1") && out.contains("error: 请按要求填写表达式。"));
        assertTrue(out, out.contains("text_formula=R01 - R02 / power(index, value), text_formulatranslation=指标“index”不存在。, is_valid=false"));
        // An unmatched bracket is refused. The corrected text confirms, closes the editor, and
        // writes the name form, code form and argument list back to the bill.
        out = Launcher.run("set text_formula \"(R01 - R02 / R01\"", "op confirm", "set text_formula \"(R01 - R02)/R01\"", "op confirm", "show");
        assertTrue(out, out.contains("error: 语法错误：括号不匹配。"));
        assertTrue(out, out.contains("closed [p") && out.contains("formula=(收入 - 成本) / 收入, indexformula=(R01 - R02)/R01, indexformulaargs=[R01 收入, R02 成本]"));
    }

    @Test
    public void editsTheAggregateFormulaOfAModelAndCalculatesWithIt() {
        elementary();
        // These edits land on R02, the bill left open. "amount *" is incomplete and refused, while
        // "amount * 2" is kept in both the desc and the tag.
        String out = Launcher.run("set aggregateobject B", "click aggregateformuladesc", "set fexpression \"amount *\"", "click btnok",
            "set fexpression \"amount * 2\"", "click btnok", "op save", "op trialcalculate", "query");
        assertTrue(out, out.contains("amount amount") && out.contains("error: 表达式有语法错误：表达式不完整：amount *。"));
        assertTrue(out, out.contains("aggregateformuladesc=amount * 2, aggregateformula_tag={\"exprTran\":\"amount * 2\",\"expression\":\"amount * 2\"}"));
        // Doubled cost: 60 * 2 = 120 in 202601 and 90 * 2 = 180 in 202602.
        assertTrue(out, out.contains("1: 华东公司 | 2026年1期 | 120.00") && out.contains("2: 华东公司 | 2026年2期 | 180.00"));
    }

    @Test
    public void keepsTheListItsGroupTreeAndExportsByCategory() throws Exception {
        File groups = File.createTempFile("groups", ".json");
        StringBuilder rows = new StringBuilder();
        // Builds a ten-deep chain: item i gets id 7000 + i, number Li, level i and parent 6999 +
        // i, so L3 is 7003 under 7002. L1 has no parent.
        for (int i = 1; i <= 10; i++) {
            rows.append(i == 1 ? "" : ",").append("{\"id\": ").append(7000 + i).append(", \"number\": \"L").append(i).append("\", \"name\": \"L")
                .append(i).append("\", \"level\": ").append(i).append(i == 1 ? "" : ", \"parent\": " + (6999 + i)).append('}');
        }
        Files.write(groups.toPath(), ("{\"psa_fasindexgroup\": [" + rows + "]}").getBytes(StandardCharsets.UTF_8));
        Launcher.run("seed " + groups.getPath());
        elementary();
        composite();
        Launcher.run("op new", "set number R05", "set name 计数", "set category 0", "set model m01", "set aggregate COUNT", "op save");
        // Adding under L10 would make an eleventh level and is refused. Under L1 the new bill
        // takes L1 as parent, and G2, saved after saveandnew, is stored at level 2. Exporting from
        // the root lists elementary R01, R02 and R05 before composite R03.
        String out = Launcher.run("focus p11", "tree treeview 7010", "click btnnew", "tree treeview 7001", "click btnnew",
            "set number G1", "set name G1", "op saveandnew", "show", "set number G2", "set name G2", "op save", "close", "tree treeview 0", "op exportlist");
        assertTrue(out, out.contains("tip: “指标分组”最多只能创建10级。") && out.contains("ADDNEW)\n  parent=L1 L1, level=1, status=C"));
        assertEquals(2, Store.load("psa_fasindexgroup", id("psa_fasindexgroup", "G2")).getInt("level"));
        assertTrue(out, out.matches("(?s).*export psa_fasindex: 4 rows\n    number=R01 .*\n    number=R02 .*\n    number=R05 .*\n    number=R03 .*"));
        out = Launcher.run("select 0,1", "op trialcalculate");
        // Trial calculation accepts a single selected index only.
        assertTrue(out, out.contains("tip: 不支持批量试计算，请重新选择数据。"));
    }

    @Test
    public void editsTheFilterConditionsOfAnIndex() {
        elementary();
        long org = id("psa_dimension", "org");
        // Opens the filter form for R01 over org and period. Comparetype item 1 is 不包含 ("does not
        // contain"). The picker for row 1 lists one dimension because org is taken, and OK while
        // row 1 has no value gives the empty-value tip.
        String out = Launcher.run("openby psa_fasindexfilter {\"params\": {\"dimensionPks\": [" + org + ", " + id("psa_dimension", "period")
            + "], \"indexPk\": " + id("psa_fasindex", "R01") + "}}", "entry add entryentity", "set dimension org 0", "f7 comparetype 0", "pick 1",
            "click valuetext", "pick 1,2", "entry add entryentity", "f7 dimension 1", "close", "set dimension period 1", "click btnok", "click valuetext", "pick 2", "click btnok");
        assertTrue(out, out.contains("1: 880103 | 2 | 不包含\n    2: 880104 | A | 匹配变量") && out.contains("tip: 值不能为空。")
            && out.contains("list of psa_dimension (Modal): 1 rows"));
        // The saved text joins both rows with AND, and the stored condition keys the org row by
        // its dimension id.
        assertTrue(out, out.contains("\"text\":\"组织 不包含 华东公司,华南公司 AND 期间 包含 2026年1期\"") && out.contains("\\\"dim\\\":" + org));
    }

    @Test
    public void changingTheDimensionOrClearingTheValuesOfAFilterRowClearsItsValues() {
        elementary();
        String open = "openby psa_fasindexfilter {\"params\": {\"dimensionPks\": [" + id("psa_dimension", "org") + ", "
            + id("psa_dimension", "period") + "], \"indexPk\": " + id("psa_fasindex", "R01") + "}}";
        // Switching row 0 from org to period drops the two org values, so OK finds the row empty.
        String out = Launcher.run(open, "entry add entryentity", "set dimension org 0", "click valuetext", "pick 1,2",
            "set dimension period 0", "click btnok");
        assertTrue(out, out.contains("tip: 值不能为空。") && !out.contains("期间 包含 华东公司"));
        // Blanking valuetext by hand has the same effect.
        out = Launcher.run("close", open, "entry add entryentity", "set dimension org 0", "click valuetext", "pick 1,2",
            "set valuetext \"\" 0", "click btnok");
        assertTrue(out, out.contains("tip: 值不能为空。") && !out.contains("组织 包含 \""));
    }

    @Test
    public void aStoredFormulaThatFailsToTranslateIsNotConfirmed() {
        elementary();
        // indexformula is set directly on the bill before the formula dialog opens on it, so
        // confirm must translate stored text.
        Launcher.run("focus p11", "item toolbarap new_composite new", "set number R03", "set name 毛利率", "set system SYS01",
            "set indexformula \"R99 + 1\"", "detail formula");
        String out = Launcher.run("op confirm");
        assertTrue(out, out.contains("error: 指标“R99”不存在。") && !out.contains("closed [p"));
    }

    @Test
    public void powerOfANegativeBaseLeavesTheValueEmpty() {
        elementary();
        String out = Launcher.run("focus p11", "item toolbarap new_composite new", "set number R05", "set name 根", "set system SYS01", "detail formula",
            "set text_formula \"power(R02 - R01, 0.5)\"", "op confirm", "op save", "op trialcalculate", "query");
        // For 2025年1期, R02 - R01 = 48 - 96 = -48. The square root of a negative base has no value,
        // and the cell prints #DIV/0!.
        assertTrue(out, out.contains("试计算成功。指标：R05") && out.contains("0: 华东公司 | 2025年1期 | #DIV/0!"));
    }

    @Test
    public void trialCalculatesAnIndexWithItsComparisonsAndMatchVariables() {
        elementary();
        composite();
        String out = Launcher.run("op trialcalculate", "set comparisontypes C_00,C_01,C_02,C_03,C_04", "query");
        assertTrue(out, out.contains("log psa_fasindex_testcalc 指标试计算: 试计算成功。指标：R03，值类型：本期值,环比,上期值,同比,上年同期值。"));
        // R03 for C01 in 202601 is (120 - 60) / 120 = 0.50. The previous period, 202512, gives (80
        // - 0) / 80 = 1.00, so the ring change is (0.50 - 1.00) / 1.00 = -0.50. In 202602, (150 -
        // 90) / 150 = 0.40 against 0.50 gives -0.20. C02 in 202601 is (50 - 40) / 50 = 0.20.
        assertTrue(out, out.contains("2: 华东公司 | 2026年1期 | 0.50 | -0.50 | 1.00 | #DIV/0! | 0.50\n    3: 华东公司 | 2026年2期 | 0.40 | -0.20 | 0.50 | #DIV/0! | #DIV/0!\n"
            + "    4: 华南公司 | 2026年1期 | 0.20 | #DIV/0! | #DIV/0! | #DIV/0! | #DIV/0!"));
        // Comparetype item 2 is a match variable. Left empty it is refused; set to currentorg it
        // yields no rows, only the header.
        out = Launcher.run("f7 comparetype 0", "pick 2", "query", "click valuetext", "set combofield currentorg", "click btnok", "query");
        assertTrue(out, out.contains("tip: 维度“组织”匹配变量的值不能为空。") && out.endsWith("report psa_fasindex_testcalc: 0 rows\n    组织 | 期间 | 毛利率-本期值 | 毛利率-环比 | 毛利率-上期值 | 毛利率-同比 | 毛利率-上年同期值"));
        out = Launcher.run("close", "focus p11", "op refresh", "select 1", "op trialcalculate", "query", "link C_00 1");
        // List row 1 here is cost R02, at 60 for C01 in 202601, and its current-value link opens
        // the data query in a new tab.
        assertTrue(out, out.contains("1: 华东公司 | 2026年1期 | 60.00") && out.contains("opened [p") && out.contains("psa_data_query (MainNewTabPage"));
    }

    @Test
    public void offsetTakesThePeriodBeforeAndACycleIsRefused() {
        elementary();
        Launcher.run("focus p11", "item toolbarap new_composite new", "set number R04", "set name 上期收入", "set system SYS01", "detail formula",
            "set text_formula \"offset(R01, -1) + power(R02, 2) / 100\"", "op confirm", "op save", "op trialcalculate", "query");
        String out = Launcher.run("show");
        // R04 = previous R01 + R02² / 100. 202501 has no earlier period, so it is 48² / 100 =
        // 23.04. 202512 follows 202501 among the held periods, giving 96 + 0 = 96. 202601 gives 80
        // + 36 = 116, and 202602 gives 120 + 81 = 201.
        assertTrue(out, out.contains("0: 华东公司 | 2025年1期 | 23.04\n    1: 华东公司 | 2025年12期 | 96.00\n    2: 华东公司 | 2026年1期 | 116.00\n    3: 华东公司 | 2026年2期 | 201.00"));
        DynamicObject r01 = Store.load("psa_fasindex", id("psa_fasindex", "R01"));
        r01.set("category", "1");
        r01.set("indexformula", "R04 * 2");
        // Making R01 a composite over R04 closes the loop R01 → R04 → R01, which the next query
        // reports.
        Store.save(r01);
        out = Launcher.run("query");
        assertTrue(out, out.contains("指标“R01”的公式循环引用了自己"));
    }

    @Test
    public void rollsUpTheMonthsOfTheSceneIntoTheChosenAnalysisPeriod() {
        // Index 12101 comes from seeded data; roll-up without an analysis scene is refused.
        String out = Launcher.run("seed stubs/data/anls.json", "open psa_fasindex 12101", "op trialcalculate", "set indexrollup true", "query");
        assertTrue(out, out.endsWith("error: 开启卷算，指标口径不能为空。"));
        // The annual scene with period item 23 and includeProcess rolls the months from 2026年1月 up
        // into 2026年10月 and names them in labelap2.
        out = Launcher.run("set index_analysisscene annual_analysis", "click valuetext 1", "pick 23", "set includeProcess true", "query", "show");
        assertTrue(out, out.contains("0: 华东公司 | 2026年10月 | 2300.00\n    1: 华南公司 | 2026年10月 | 3700.00"));
        assertTrue(out, out.contains("labelap2: {text=分析期间（卷算月份）：2026年1月,2026年2月,2026年3月,"));
        // The quarterly scene with period item 22 rolls up into 2026年9月 with different totals.
        out = Launcher.run("set index_analysisscene quarterly_analysis", "click valuetext 1", "pick 22", "query");
        assertTrue(out, out.endsWith("report psa_fasindex_testcalc: 2 rows\n    组织 | 分析期间 | 营业收入-本期值\n    0: 华东公司 | 2026年9月 | 1100.00\n    1: 华南公司 | 2026年9月 | 2620.00"));
    }

    @Test
    public void rollupRefusesAnEmptyMatchVariableWithItsTip() {
        String out = Launcher.run("seed stubs/data/anls.json", "open psa_fasindex 12101", "op trialcalculate", "set indexrollup true",
            "set index_analysisscene annual_analysis", "f7 comparetype 0", "pick 2", "query");
        assertTrue(out, out.contains("tip: 维度“组织”匹配变量的值不能为空。") && !out.contains("failure"));
    }
}
