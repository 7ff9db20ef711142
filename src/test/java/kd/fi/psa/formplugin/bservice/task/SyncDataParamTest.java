/*
 * Tests the scheduled task PSAFetchDataScheduleTask against psa_syncdataparam configurations.
 * setUp builds, for fixture SYS01, a versioned analysis model with sync schema SC01, an index
 * model with its own table, and two gl_balance rows seeded from a temp file. The test saves one
 * configuration per model kind and runs the task, then checks that the model table received rows.
 * It then drops the index model's table and runs the task again, so that only the configuration on
 * that model ends up disabled.
 */
package kd.fi.psa.formplugin.bservice.task;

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
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.psa.Launcher;
import kd.fi.psa.business.base.designer.model.IndexModelBusinessDynamic;
import kd.fi.psa.business.base.designer.model.ModelBusinessDynamic;
import kd.fi.psa.formplugin.system.SyncFixture;

public class SyncDataParamTest {

    /**
     * The field is static, so it keeps counting across tests and each index model gets a new table
     * number: imt1, then imt2, and so on.
     */
    private static int tables;
    /**
     * Runs the schedule task with a JSON parameter whose syncdataparam value is itself a JSON
     * string naming psa_syncdataparam, which is why the quotes are escaped twice.
     */
    private static final String TASK = "task kd.fi.psa.formplugin.bservice.task.PSAFetchDataScheduleTask {\"syncdataparam\": "
        + "\"{\\\"number\\\":\\\"psa_syncdataparam\\\"}\"}";
    /**
     * Kept from setUp so that the test can drop this model's table later.
     */
    private IndexModelBusinessDynamic indexModel;

    /** SYS01's analysis model with a balance schema (org, period, currency, endlocal), an index model with its table,
     *  and balances of 2026-03, the latest period begun. */
    @Before
    public void setUp() throws Exception {
        Launcher.start();
        SyncFixture.create("SYS01");
        // the fixture's model is saved without the new-version mark the configurations ask for
        ModelBusinessDynamic model = ModelBusinessDynamic.create(BusinessDataServiceHelper.loadSingle("psa_analysismodel",
            new QFilter("number", "=", "SYS01").toArray()));
        model.getDynamic().set("version", "1");
        model.saveChange();
        // Creates sync schema SC01 on model SYS01 with the first analysis model and the first data
        // source listed, matched through automatch.
        Launcher.run("open psa_syncdataschema", "set model SYS01", "f7 analysismodel", "pick 0", "f7 datasource", "pick 0",
            "item advcontoolbarap automatch", "set number SC01", "set name 同步", "op save", "close");
        DynamicObject im = BusinessDataServiceHelper.newDynamicObject("psa_indexmodel");
        im.set("number", "im01");
        im.set("name", new LocaleString("指标模型"));
        // Uses the id of the first analysis system setting that queryOne returns, with no filter.
        im.set("system", QueryServiceHelper.queryOne("psa_anasystemsetting", "id", null).get("id"));
        // Adds the org and period dimensions. Org gets necessitydim 0 and period gets 1.
        for (String dim : new String[]{"org", "period"}) {
            DynamicObject row = im.getDynamicObjectCollection("dimensionentry").addNew();
            row.set("dimension", QueryServiceHelper.queryOne("psa_dimension", "id", new QFilter("number", "=", dim).toArray()).get("id"));
            row.set("necessitydim", "org".equals(dim) ? "0" : "1");
        }
        indexModel = IndexModelBusinessDynamic.create(im);
        indexModel.setTableNumber("imt" + (++tables));
        indexModel.setTableName("指标模型");
        indexModel.createTable();
        indexModel.saveChange();
        // Writes two balances of period 202603, for orgs 100002 and 100003, to a temp JSON file
        // and seeds them as gl_balance rows.
        File balances = File.createTempFile("balances", ".json");
        Files.write(balances.toPath(), ("{\"gl_balance\": [{\"id\": 5101, \"org\": 100002, \"period\": 202603, \"account\": 3101, "
            + "\"currency\": 1, \"endlocal\": 45000}, {\"id\": 5102, \"org\": 100003, \"period\": 202603, \"account\": 3102, "
            + "\"currency\": 7, \"endlocal\": 6300}]}").getBytes(StandardCharsets.UTF_8));
        Launcher.run("seed " + balances.getPath());
    }

    @Test
    public void scheduledFetchRunsTheEnabledConfigurationsAndDisablesOneWhoseModelLostItsTable() {
        // P01 is a model configuration for C01 and C02, and its first f7 model, tried before any
        // system is set, only gives a tip. P02 uses operation 2 with index model im01 for C01.
        String out = Launcher.run("list psa_syncdataparam", "op new", "f7 model", "set system SYS01", "f7 model", "pick 0",
            "set org C01,C02", "set number P01", "op save", "op new", "set operation 2", "set system SYS01", "f7 indexmodel", "pick 0",
            "set org C01", "set number P02", "op save", "show");
        assertTrue(out, out.contains("tip: 请先录入“分析体系”。") && out.contains("timetype=1, periodbasedata=bd_period")
            && out.contains("number=P02, operation=2, system=SYS01 SYS01, indexmodel=im01 指标模型, org=[C01 华东公司]"));
        // The first run must fill the analysis model's table with both balances, one row each.
        Launcher.run(TASK);
        ModelBusinessDynamic model = ModelBusinessDynamic.create(BusinessDataServiceHelper.loadSingle("psa_analysismodel",
            new QFilter("number", "=", "SYS01").toArray()));
        // Reloads the model in order to read its table number for the row count.
        assertEquals(2, Store.rows(model.getTableNumber()).size());
        // Without this table, P02 has nothing to write to on the next run.
        indexModel.deleteTable();
        // After the second run, enabling the selected configuration again is refused with the tip
        // that its model has no table yet. P02 stays disabled and P01 stays enabled.
        out = Launcher.run(TASK, "close", "op refresh", "select 1", "op enable");
        assertTrue(out, out.contains("tip: 该模型还没有数据表，请先建表。"));
        assertEquals("0", QueryServiceHelper.queryOne("psa_syncdataparam", "enable", new QFilter("number", "=", "P02").toArray()).get("enable"));
        assertEquals("1", QueryServiceHelper.queryOne("psa_syncdataparam", "enable", new QFilter("number", "=", "P01").toArray()).get("enable"));
    }
}
