/*
 * Adds dimensions and measures to one analysis system through its hub pages p4 and p5. Sources are
 * accounting types, assistant types, the EPM mapping dialog and manual bills. Each check reads
 * back the system's numbers in id order. setUp creates SYS01 for every test and keeps its id,
 * which the numbers helper filters on.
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

public class DimensionMeasureTest {

    /**
     * Id returned by Launcher.system for SYS01.
     */
    private long system;

    @Before
    public void setUp() throws Exception {
        Launcher.start();
        system = Launcher.system("SYS01");
    }

    /**
     * Joins the numbers of the entity's rows for this system in id order, each followed by a
     * comma. For example, the defaults alone give "org,period,".
     */
    private String numbers(String entity) {
        StringBuilder sb = new StringBuilder();
        QueryServiceHelper.query(entity, "number", new QFilter("system", "=", system).toArray(), "id")
            .forEach(r -> sb.append(r.getString("number")).append(','));
        return sb.toString();
    }

    @Test
    public void importsDimensionsFromAccountingTypesAndSkipsExistingNumbers() {
        // Two toolbar imports, each picking three types, are expected to append six dimensions
        // after the two defaults.
        Launcher.run("focus p4", "item _toolbar_ importdatafromasstact", "pick 0,1,2", "item _toolbar_ bd_asstacttype", "pick 0,1,2");
        assertEquals("org,period,psa_customer,psa_custtype,psa_memo,gl_currency,gl_region,gl_note,", numbers("psa_dimension"));
        // Importing customer a second time is refused with a duplicate error.
        String out = Launcher.run("item _toolbar_ importdatafromasstact", "pick 0");
        assertTrue(out, out.contains("error: 维度“客户[psa_customer]”的数据在体系“SYS01”中已存在，不允许重复。"));
        // Only 1 assistant type is still offered, because the three already imported are left out
        // of the list.
        out = Launcher.run("item _toolbar_ bd_asstacttype");
        assertTrue(out, out.contains("list of bd_asstacttype (Modal): 1 rows"));
    }

    @Test
    public void newDimensionFromTheSystemsListTakesTheSystem() {
        Launcher.run("focus p4", "op new", "set number cust", "set name 客户", "set dimensiontype 1",
            "set dimensionsource bd_currency", "op save", "close");
        assertEquals("org,period,cust,", numbers("psa_dimension"));
    }

    @Test
    public void importsOlapDimensionsOnceThroughTheMapping() {
        // Pressing OK before choosing a budget system gives a tip. After the system is picked,
        // grid rows 0 and 2 are saved as 2 dimensions, each with a mapping row.
        String out = Launcher.run("focus p4", "item _toolbar_ epm", "click btnok", "click system", "pick 0", "grid entryentity 0,2", "click btnok");
        assertTrue(out, out.contains("tip: 请选择预算体系。") && out.contains("维度保存成功。（成功数：2）"));
        assertEquals("org,period,epm_entity,epm_product,", numbers("psa_dimension"));
        assertEquals(2, Store.rows("psa_epmdimmapping").size());
        // When the dialog is reopened, the mapped Entity dimension no longer appears among the 2
        // remaining rows.
        out = Launcher.run("item _toolbar_ epm", "click system", "pick 0");
        assertTrue(out, out.contains("entry entryentity (2 rows)") && !out.contains("dimnumber=Entity"));
    }

    @Test
    public void calculatedMeasureFiltersItsPickersAndJoinsTheAttributes() {
        // For a calculated measure (type 2), the measure picker lists 2 rows and the dimension
        // picker lists 1.
        String out = Launcher.run("click metric_setting", "focus p5", "op new", "set number Revenue", "set name R", "op save",
            "op new", "set number RevAvg", "set name A", "set measuretype 2", "f7 measure", "pick 1", "f7 dimension");
        assertTrue(out, out.contains("list of psa_measure (Modal): 2 rows") && out.contains("list of psa_dimension (Modal): 1 rows"));
        // The saved number is expected in lower case. The two attributes chosen in grid rows 2 and
        // 3 are joined with a comma, and the measure field becomes required.
        out = Launcher.run("pick 0", "click dimensionattr", "grid entryentity 2,3", "click btnok", "show");
        assertTrue(out, out.contains("number=revavg") && out.contains("dimensionattrnb=periodyear,periodnumber")
            && out.contains("measure: {mustInput=true}"));
        // Measure type 1 hides the calculation panel and clears the attribute field.
        out = Launcher.run("set measuretype 1", "show");
        assertTrue(out, out.contains("hidden: [fieldsetpanelap]") && !out.contains("dimensionattr="));
        // Opening the saved measure from the list locks number, system and measure type.
        out = Launcher.run("focus p5", "link number 0");
        assertTrue(out, out.contains("locked: [number, system, measuretype"));
        // On a blank measure bill with no analysis system, the F7 is cancelled with a tip.
        out = Launcher.run("open psa_measure", "f7 measure");
        assertTrue(out, out.contains("tip: 请先选择“分析体系”。") && out.contains("F7 of measure cancelled"));
    }

    @Test
    public void importsMeasureMappingsFromEpmAndDeletesThemWithTheMeasure() {
        // Confirming with no dimension picked and with two empty rows is expected to give the two
        // tips, which name rows 1 and 2.
        String out = Launcher.run("click metric_setting", "focus p5", "item _toolbar_ epm", "click system", "pick 0",
            "click dimmember", "entry add entryentity", "click btnok");
        assertTrue(out, out.contains("tip: 请先选择维度。") && out.contains("tip: 请填写第1,2行维度和维度成员。"));
        // The second row is removed. Row 0 gets dimension 0 with tree members 1 and 2, and a new
        // row 1 gets dimension 1 with member 2.
        Launcher.run("entry del entryentity 1", "grid entryentity 0", "click dimension", "pick 0", "click dimmember",
            "grid treeentryentity 1,2", "click btnok", "entry add entryentity", "grid entryentity 1", "click dimension",
            "pick 1", "click dimmember", "grid treeentryentity 2", "click btnok");
        out = Launcher.run("click btnok");
        assertTrue(out, out.contains("message: 成功保存2条度量"));
        // Two EPM measures are added after the default amount.
        assertEquals("amount,epm_p01_amt,epm_p02_amt,", numbers("psa_measure"));
        // Deleting one of the two new measures is expected to leave one EPM measure mapping.
        Launcher.run("select 1", "op delete");
        assertEquals(1, Store.rows("psa_epmmeasuremapping").size());
    }
}
