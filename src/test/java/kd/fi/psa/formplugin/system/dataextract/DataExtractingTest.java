/*
 * Exercises the data extraction form end to end on the SYS01 fixture. setUp builds the sync schema
 * SC01 through the schema form script and marks the model's version. Some tests then change the
 * saved schema or seed extra source rows. Each test runs the fetch for chosen orgs and a period,
 * then checks the status text, the rows of the model's _d table through Store, and records loaded
 * from the model's main table.
 */
package kd.fi.psa.formplugin.system.dataextract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.psa.Launcher;
import kd.fi.psa.business.base.designer.model.ModelBusinessDynamic;
import kd.fi.psa.formplugin.system.SyncFixture;

public class DataExtractingTest {

    /**
     * The model is wrapped after setUp has saved the version mark; its table numbers tell the
     * tests where extracted rows land.
     */
    private ModelBusinessDynamic model;

    /** SYS01's model with a balance schema: org, period and currency from the source, endlocal as is, amount
     *  debit - credit on account 6001 and 0 elsewhere. */
    @Before
    public void setUp() throws Exception {
        Launcher.start();
        SyncFixture.create("SYS01");
        Launcher.run("open psa_syncdataschema", "set model SYS01", "f7 analysismodel", "pick 0", "f7 datasource", "pick 0",
            "item advcontoolbarap automatch", "set selecttype 2 0", "click conditiondesc", "entry add entryentity", "set selecttype 1 0",
            "click conditiondesc", "filterrow ffiltergrid account.number = 6001", "click btnok", "click formuladesc",
            "set fexpression \"debitlocal - creditlocal\"", "click btnok", "click btnok", "set number SC01", "set name 同步", "op save");
        // The model is reloaded by number after the schema save and wrapped so its dynamic object
        // can be changed and saved back.
        model = ModelBusinessDynamic.create(BusinessDataServiceHelper.loadSingle("psa_analysismodel",
            new QFilter("number", "=", "SYS01").toArray()));
        // the fixture's model is saved without the new-version mark the data query asks for
        model.getDynamic().set("version", "1");
        model.saveChange();
    }

    @Test
    public void fetchesTheChosenOrgsAndPeriodIntoTheModelAndShowsThem() {
        // C01 and C02 for 202601 give four rows. For org 100002 and currency 1, endlocal sums two
        // source balances, 100100 + 80200 = 180300, while amount must keep only 100100. viewdata
        // then opens the query report, which shows 180300.00.
        String out = Launcher.run("open psa_dataextracting", "set analysis_system SYS01", "f7 analysismodel", "pick 0",
            "set org C01,C02", "set accountperiod 202601", "op fetchdata", "show");
        assertTrue(out, out.contains("progressbarap: 100%") && out.contains("statusinfo=取数已完成，本次获取数据4条。"));
        assertEquals(4, Store.rows(model.getTableNumber_d()).size());
        DynamicObject c01 = BusinessDataServiceHelper.loadSingle(model.getTableNumber(),
            new QFilter("org", "=", 100002L).and("currency", "=", 1L).toArray());
        assertEquals(100100 + 80200, c01.getBigDecimal("endlocal").intValue());
        assertEquals(100100, c01.getBigDecimal("amount").intValue());
        out = Launcher.run("click viewdata");
        assertTrue(out, out.contains("report psa_data_query: 2 rows") && out.contains("180300.00"));
    }

    @Test
    public void refusesAModelWithoutSystemTooManyOrgsAndAsksOnAnUnfinishedTask() throws Exception {
        // The seeded app parameter syncdataorgsize 2 caps the org field: C01 alone is accepted,
        // the three-org entry is refused, and org stays C01. The picker opened before the system
        // is set gives the system tip.
        File params = File.createTempFile("params", ".json");
        Files.write(params.toPath(), "{\"$settings\": {\"appParams\": {\"syncdataorgsize\": 2}}}".getBytes(StandardCharsets.UTF_8));
        String out = Launcher.run("open psa_dataextracting", "f7 analysismodel", "seed " + params.getPath(),
            "set analysis_system SYS01", "f7 analysismodel", "pick 0", "set org C01", "set org G01,C01,C02", "show");
        assertTrue(out, out.contains("tip: 请先录入“分析体系”。") && out.contains("tip: 最多只允许选择2个组织。")
            && out.contains("org=[C01 华东公司]"));
        // A saved task on the model with execstatus 1 makes fetchdata ask first. Answering no
        // stops the fetch; answering yes goes on and fetches the two C01 rows.
        out = Launcher.run("set accountperiod 202601", "open psa_taskmanagement", "set number T1", "set anamodel SYS01",
            "set tasktype 1", "set execstatus 1", "op save", "close", "op fetchdata", "answer no", "op fetchdata", "answer yes", "show");
        assertTrue(out, out.contains("confirm: 该分析模型有未完成的取数任务，是否仍要取数？")
            && out.contains("statusinfo=取数已完成，本次获取数据2条。"));
    }

    @Test
    public void keepsOnlyRowsMeetingTheStartConditionOfADimension() {
        DynamicObject schema = BusinessDataServiceHelper.loadSingle("psa_syncdataschema", new QFilter("number", "=", "SC01").toArray());
        // The filter on dimension row 2 is written straight into the saved schema and leaves one
        // of the four rows, the one with endlocal 100300.
        schema.getDynamicObjectCollection("dimensionmapentry").get(2).set("dimconditionval_tag",
            "{\"filter\":\"endlocal >= 100200 AND currency.number in ('CNY','USD')\"}");
        SaveServiceHelper.save(new DynamicObject[]{schema});
        String out = Launcher.run("open psa_dataextracting", "set analysis_system SYS01", "f7 analysismodel", "pick 0",
            "set org C01,C02", "set accountperiod 202601", "op fetchdata", "show");
        assertTrue(out, out.contains("statusinfo=取数已完成，本次获取数据1条。"));
        assertEquals(100300, Store.rows(model.getTableNumber_d()).get(0).getBigDecimal("endlocal").intValue());
    }

    @Test
    public void mapsTheOrgThroughAMappingAndNamesSourcesWithoutOne() throws Exception {
        // The mapping sends currency 1 to org 100002; the schema's org row switches to type 3 and
        // points at it.
        DynamicObject mapping = BusinessDataServiceHelper.newDynamicObject("psa_mappingrelationship");
        mapping.set("number", "MAPORG");
        mapping.set("name", new LocaleString("币别对组织"));
        mapping.set("anasystem", model.getSystemPkvalue());
        mapping.getDynamicObjectCollection("sourcedim").addNew().set("fbasedataid", dimension("currency"));
        mapping.getDynamicObjectCollection("targetdim").addNew().set("fbasedataid", dimension("org"));
        DynamicObject row = mapping.getDynamicObjectCollection("entryentity").addNew();
        row.set("sourcedimtext", "{\"currency\":1}");
        row.set("targetdimtext", "{\"org\":100002}");
        SaveServiceHelper.save(new DynamicObject[]{mapping});
        DynamicObject schema = BusinessDataServiceHelper.loadSingle("psa_syncdataschema", new QFilter("number", "=", "SC01").toArray());
        schema.getDynamicObjectCollection("dimensionmapentry").get(0).set("dimensionselecttype", "3");
        schema.getDynamicObjectCollection("dimensionmapentry").get(0).set("mappingrelationship", mapping.getPkValue());
        SaveServiceHelper.save(new DynamicObject[]{schema});
        // The extra balance row has currency 7, which has no mapping entry. The fetch still
        // reports four rows, and the message names the mapping and the unmapped value
        // {"currency":7}.
        File usd = File.createTempFile("usd", ".json");
        Files.write(usd.toPath(), ("{\"gl_balance\": [{\"id\": 5201, \"org\": 100003, \"period\": 202601, \"account\": 3101, "
            + "\"currency\": 7, \"endlocal\": 10}]}").getBytes(StandardCharsets.UTF_8));
        String out = Launcher.run("seed " + usd.getPath(), "open psa_dataextracting", "set analysis_system SYS01", "f7 analysismodel",
            "pick 0", "set org C01", "set accountperiod 202601", "op fetchdata", "show");
        assertTrue(out, out.contains("statusinfo=取数已完成，本次获取数据4条。")
            && out.contains("message: 所选组织和期间找不到映射关系，请先维护映射关系再获取数据。 币别对组织：{\"currency\":7}"));
    }

    @Test
    public void turnsColumnsIntoRowsOfTheColumnToRowDimension() {
        DynamicObject schema = BusinessDataServiceHelper.loadSingle("psa_syncdataschema", new QFilter("number", "=", "SC01").toArray());
        // Row 3 (direction) becomes the column-to-row dimension, and amount takes type 3 with
        // debitlocal paired to D and creditlocal to C. For C01 the D row sums 120100 and 80200
        // into 200300, and the C row holds 20000.
        schema.getDynamicObjectCollection("dimensionmapentry").get(3).set("dimensionselecttype", "4");
        DynamicObject amount = schema.getDynamicObjectCollection("measuremapentry").get(0);
        amount.set("selecttype", "3");
        amount.set("condition_tag", "{\"dimension\":" + dimension("direction") + ",\"entryentity\":[[\"debitlocal\",\"D\"],[\"creditlocal\",\"C\"]]}");
        SaveServiceHelper.save(new DynamicObject[]{schema});
        String out = Launcher.run("open psa_dataextracting", "set analysis_system SYS01", "f7 analysismodel", "pick 0",
            "set org C01", "set accountperiod 202601", "op fetchdata", "show");
        assertTrue(out, out.contains("statusinfo=取数已完成，本次获取数据4条。"));
        assertEquals(120100 + 80200, BusinessDataServiceHelper.loadSingle(model.getTableNumber(),
            new QFilter("direction", "=", "D").toArray()).getBigDecimal("amount").intValue());
        assertEquals(20000, BusinessDataServiceHelper.loadSingle(model.getTableNumber(),
            new QFilter("direction", "=", "C").toArray()).getBigDecimal("amount").intValue());
    }

    private static Object dimension(String number) {
        // Looks up the dimension by number alone, with no system filter, and returns only its id.
        return kd.bos.servicehelper.QueryServiceHelper.queryOne("psa_dimension", "id", new QFilter("number", "=", number).toArray()).get("id");
    }
}
