/*
 * Drives the sync data schema form with scripted Launcher commands and checks both the text each
 * script prints and the records it saves. setUp starts the launcher and builds the SYS01 fixture,
 * so every script begins with a model of seven dimensions and two measures and with the GLB and
 * CUR sources. Later run calls in a test act on the form, rows and dialogs that earlier calls left
 * open, so the order of calls matters. The "set" commands take the field, then the value, then the
 * row: "set dimensionselecttype 4 3" puts type 4 on row 3.
 */
package kd.fi.psa.formplugin.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.psa.Launcher;

public class SyncDataSchemaTest {

    @Before
    public void setUp() throws Exception {
        // Launcher.start must come first, because SyncFixture.create obtains its system through
        // the launcher.
        Launcher.start();
        SyncFixture.create("SYS01");
    }

    /** A new schema on the system's model and the balance source. */
    private static String newSchema(String system) {
        // Callers in this file ignore the returned output and keep scripting the schema form that
        // this call leaves open.
        return Launcher.run("open psa_syncdataschema", "set model " + system, "f7 analysismodel", "pick 0", "f7 datasource", "pick 0");
    }

    @Test
    public void headerCascadesRefusesAnUnfitSourceAndMatchesTheGrids() {
        // Opening the model picker before any system is chosen must show a tip and cancel the
        // picker.
        String out = Launcher.run("open psa_syncdataschema", "f7 analysismodel");
        assertTrue(out, out.contains("tip: 请先选择分析体系。") && out.contains("F7 of analysismodel cancelled"));
        // Pick 1 on the source picker is the currency table, which has no field for the org
        // dimension, so the choice is refused and datasource never becomes CUR.
        out = Launcher.run("set model SYS01", "f7 analysismodel", "pick 0", "f7 datasource", "pick 1");
        assertTrue(out, out.contains("tip: 数据源“币别表”中没有可对应目标模型维度“组织”的字段。") && !out.contains("datasource=CUR"));
        // With the balance source the grid fills: org finds a field, but currency on row 2 stays
        // without a source field.
        out = Launcher.run("f7 datasource", "pick 0");
        assertTrue(out, out.contains("0: dimension=org 组织, dimensionselecttype=1, dimensionfield=org, dimensionfieldname=核算组织")
            && out.contains("2: dimension=currency 币别, dimensionselecttype=1, dimensionfield=, ")
            && out.contains("measure=endlocal 期末余额, selecttype=1, measurefield=endlocal"));
        // Auto-match fills the empty currency field, and the saved record's third dimension row is
        // read back to prove it.
        out = Launcher.run("item advcontoolbarap automatch", "set number SC01", "set name 同步", "op save", "show");
        assertTrue(out, out.contains("operation save: success"));
        DynamicObject saved = BusinessDataServiceHelper.loadSingle("psa_syncdataschema", new QFilter("number", "=", "SC01").toArray());
        assertEquals("currency", saved.getDynamicObjectCollection("dimensionmapentry").get(2).getString("dimensionfield"));
        // Clearing the model must empty the dimension grid and the model and bizapp fields.
        out = Launcher.run("set model", "show");
        assertTrue(out, out.contains("entry dimensionmapentry (0 rows)") && !out.contains("analysismodel=") && !out.contains("bizapp="));
    }

    @Test
    public void conditionDialogsReturnIntoTheirRows() {
        newSchema("SYS01");
        // The condition click on row 3, which has no source dimension, only gives a tip; after
        // auto-match on row 2, two filter rows are joined with AND, and 100 is stored formatted as
        // 100.00.
        String out = Launcher.run("grid dimensionmapentry 3", "click dimconditiondesc", "grid dimensionmapentry 2",
            "item advcontoolbarap automatch", "click dimconditiondesc", "filterrow filtergridap currency.number = CNY",
            "filterrow filtergridap amount >= 100", "click btnok");
        assertTrue(out, out.contains("tip: 请输入数据源维度。") && out.contains("dimconditiondesc=currency.number = 'CNY' AND amount >= 100")
            && out.contains("\"value\":\"100.00\""));
        // The measure condition path hits a missing-condition tip, a search with no result, a
        // missing-formula tip for row 1 and an error for the unbalanced parenthesis, then saves a
        // formula that is shown with the fields' display names.
        out = Launcher.run("set selecttype 2 0", "click conditiondesc", "click btnok", "entry add entryentity", "set selecttype 1 0",
            "click conditiondesc", "search searchap 利润", "filterrow ffiltergrid account.number = 6001", "click btnok", "click btnok",
            "click formuladesc", "set fexpression \"(debitlocal - creditlocal\"", "click btnok",
            "set fexpression \"debitlocal - creditlocal\"", "click btnok", "click btnok");
        assertTrue(out, out.contains("tip: 请录入取值条件。") && out.contains("tip: 查无结果。") && out.contains("tip: 第1行，请录入取值公式。")
            && out.contains("error: 表达式错误。") && out.contains("conditiondesc=account.number = '6001': 本期借方 - 本期贷方"));
        // Opening the expression form directly, with a verification proxy class, checks that its
        // filter grid takes its columns from gl_balance.
        out = Launcher.run("open psa_expression {\"entitynumber\": \"gl_balance\", \"sourcebill\": \"psa_verificationrule\", "
            + "\"PROXY_CLASS\": \"kd.fi.psa.formplugin.verification.ConditionVerificationProxy\"}");
        assertTrue(out, out.contains("ffiltergrid: {entity=gl_balance, columns=[account.number, account.name, beginlocal,"));
    }

    @Test
    public void fieldPickerColumnToRowAndDefaultValues() {
        newSchema("SYS01");
        // Picking row 1 of the field list sets both the number and the name of the field on row 2.
        String out = Launcher.run("grid dimensionmapentry 2", "click dimensionfieldname", "grid field_entry 1", "click btnok");
        assertTrue(out, out.contains("dimensionfield=localcurrency, dimensionfieldname=本位币"));
        // Type 4 is tried on row 0 (org), row 4 (bizdate) and row 3 (direction), and both refusal
        // tips must appear. The measure dialog then refuses two rows with the same source measure
        // until the second row becomes creditlocal, and stores the pairs in condition_tag.
        out = Launcher.run("set dimensionselecttype 4 0", "set dimensionselecttype 4 4", "set dimensionselecttype 4 3", "set selecttype 3 1",
            "click col2rowtxt", "entry add entryentity", "set measurefield debitlocal 0", "set direction D 0", "entry add entryentity",
            "set measurefield debitlocal 1", "set direction C 1", "click btnok", "set measurefield creditlocal 1", "click btnok");
        assertTrue(out, out.contains("“取值类型”不可设置为列转行") && out.contains("“时间维度”时")
            && out.contains("tip: 映射值设置第1行与第2行的“数据源度量”重复，请修改后重试。")
            && out.contains("col2rowtxt=已配置, condition_tag={\"dimension\":") && out.contains("[\"debitlocal\",\"D\"],[\"creditlocal\",\"C\"]"));
        // Type 2 goes on row 6 (channel, an enum with a combo), row 4 (a date) and row 2 (picked
        // from a list). The first OK with nothing chosen gives the at-least-one tip, and the list
        // pick is read back through show.
        out = Launcher.run("set dimensionselecttype 2 6", "click dimdefaultvaluename", "click btnok", "set combofield OFF", "click btnok",
            "set dimensionselecttype 2 4", "click dimdefaultvaluename", "set datefield 2026-01-31", "click btnok",
            "set dimensionselecttype 2 2", "click dimdefaultvaluename", "pick 1", "click dimdefaultvaluename", "close");
        assertTrue(out, out.contains("tip: 请至少选择一条数据。") && out.contains("dimdefaultvalue=OFF, dimdefaultvaluename=线下")
            && out.contains("dimdefaultvalue=2026-01-31, dimdefaultvaluename=2026-01-31"));
        assertTrue(out, Launcher.run("show").contains("dimdefaultvalue=7, dimdefaultvaluename=美元"));
    }

    /** Auto-match clears the default of a matched row, not of the row the user has selected. */
    @Test
    public void autoMatchKeepsTheSelectedRowsDefaultValue() {
        newSchema("SYS01");
        // Row 2 gets a picked default, and row 6 gets type 2 with the enum default OFF, so both
        // rows carry defaults before auto-match runs.
        Launcher.run("grid dimensionmapentry 2", "click dimdefaultvaluename", "pick 1",
            "set dimensionselecttype 2 6", "click dimdefaultvaluename", "set combofield OFF", "click btnok");
        // Row 6 is the selected row while auto-match fills row 2's currency field.
        String out = Launcher.run("grid dimensionmapentry 6", "item advcontoolbarap automatch", "show");
        assertTrue(out, out.contains("dimensionfield=currency, dimensionfieldname=币别")
            && out.contains("6: dimension=channel 渠道, dimensionselecttype=2, dimensionfield=, dimensionfieldname=, dimconditiondesc=, "
            + "dimconditionval_tag=, mappingrelationship=, dimdefaultvalue=OFF, dimdefaultvaluename=线下"));
    }

    @Test
    public void listShowsTheSystemsSchemasAndItsModels() {
        // A second system gives the list schemas of two systems to tell apart.
        SyncFixture.create("SYS02");
        newSchema("SYS01");
        Launcher.run("set number SC01", "set name A", "op save", "close");
        newSchema("SYS02");
        // The list opened from the system hub must be in-container with SC02 alone, and its model
        // filter must offer only SYS02's model, while the list opened on its own shows both
        // schemas.
        Launcher.run("set number SC02", "set name B", "op save", "close", "focus psa_anasystemconfig", "click syncschema_setting");
        String out = Launcher.run("focus psa_syncdataschema", "filterf7 analysismodel.id");
        assertTrue(out, out.contains("list of psa_syncdataschema (InContainer): 1 rows") && out.contains("SC02 | B | SYS02")
            && out.contains("filter column analysismodel.name: [") && out.contains("=SYS02 model]") && !out.contains("SYS01 model"));
        out = Launcher.run("list psa_syncdataschema");
        assertTrue(out, out.contains("list of psa_syncdataschema (MainNewTabPage): 2 rows"));
    }
}
