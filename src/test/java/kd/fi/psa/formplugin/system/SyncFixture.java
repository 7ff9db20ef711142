/*
 * Builds one analysis system with a model, the model's data table and two entity data sources, all
 * through the platform's save and query services. create takes the system id from Launcher.system
 * and looks up the org and period dimensions and the amount measure under that system by number.
 * It creates the currency, direction, bizdate, memo and channel dimensions and the endlocal
 * measure as new records tied to the system. Data sources are looked up by number alone, so they
 * are shared by every system built in a run.
 */
package kd.fi.psa.formplugin.system;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.psa.Launcher;
import kd.fi.psa.business.base.designer.model.ModelBusinessDynamic;

/**
 * A system with a model over org, period, currency, direction (enum), bizdate, memo and channel (enum),
 * measures amount and endlocal, its data table, and two entity data sources (gl_balance; bd_currency).
 */
public final class SyncFixture {
    /** Data tables stay registered from test to test, so each model gets a new one. */
    private static int tables;

    private SyncFixture() {
    }

    /**
     * Saves the one object and returns the same instance, so a call can sit inside an
     * addNew().set(...) chain.
     */
    private static DynamicObject save(DynamicObject d) {
        SaveServiceHelper.save(new DynamicObject[]{d});
        return d;
    }

    /**
     * enums is read in value, title pairs: "D", "借", "C", "贷" adds two enum rows, and an odd count
     * would index past the end of the array.
     */
    private static DynamicObject dimension(long system, String number, String name, String type, String source, String... enums) {
        DynamicObject d = BusinessDataServiceHelper.newDynamicObject("psa_dimension");
        d.set("number", number);
        d.set("name", new LocaleString(name));
        d.set("system", system);
        d.set("dimensiontype", type);
        d.set("dimensionsource", source);
        for (int i = 0; i < enums.length; i += 2) {
            DynamicObject row = d.getDynamicObjectCollection("entryentityenums").addNew();
            row.set("value", enums[i]);
            row.set("title", enums[i + 1]);
        }
        return save(d);
    }

    private static DynamicObject byNumber(String entity, long system, String number) {
        // The filter uses the system as well as the number, so a record with the same number under
        // another system is not matched; the full object is then loaded by the id found.
        Object id = QueryServiceHelper.queryOne(entity, "id", new QFilter("system", "=", system).and("number", "=", number).toArray()).get("id");
        return BusinessDataServiceHelper.loadSingle(id, entity);
    }

    /** Builds the system through its list (its hub stays open) and the rest through the services; returns the system id. */
    public static long create(String number) {
        // The org and period dimensions and the amount measure are read below under the id
        // returned here.
        long system = Launcher.system(number);
        DynamicObject model = BusinessDataServiceHelper.newDynamicObject("psa_analysismodel");
        model.set("number", number);
        model.set("name", new LocaleString(number + " model"));
        model.set("analysis_system", system);
        DynamicObjectCollection dims = model.getDynamicObjectCollection("dimension_entry");
        dims.addNew().set("dimension", byNumber("psa_dimension", system, "org"));
        // necessity_dim is set by index just after each addNew, so the index follows insertion
        // order: row 0 (org) gets 0 and row 1 (period) gets 1.
        dims.get(0).set("necessity_dim", "0");
        dims.addNew().set("dimension", byNumber("psa_dimension", system, "period"));
        dims.get(1).set("necessity_dim", "1");
        dims.addNew().set("dimension", dimension(system, "currency", "币别", "1", "bd_currency"));
        // Direction and channel both use type 3 and are the only dimensions given enum pairs;
        // currency alone names a source entity.
        dims.addNew().set("dimension", dimension(system, "direction", "方向", "3", null, "D", "借", "C", "贷"));
        dims.addNew().set("dimension", dimension(system, "bizdate", "业务日期", "5", null));
        dims.addNew().set("dimension", dimension(system, "memo", "备注", "6", null));
        dims.addNew().set("dimension", dimension(system, "channel", "渠道", "3", null, "ON", "线上", "OFF", "线下", "APP", "移动应用",
            "MALL", "商城", "AGENT", "代理", "DIRECT", "直销"));
        DynamicObject endlocal = BusinessDataServiceHelper.newDynamicObject("psa_measure");
        endlocal.set("number", "endlocal");
        endlocal.set("name", new LocaleString("期末余额"));
        endlocal.set("system", system);
        endlocal.set("measuretype", "1");
        // Amount is added before endlocal, which is saved inside the call, so measure row 0 is
        // amount and row 1 is endlocal.
        model.getDynamicObjectCollection("measure_entry").addNew().set("measure", byNumber("psa_measure", system, "amount"));
        model.getDynamicObjectCollection("measure_entry").addNew().set("measure", save(endlocal));
        ModelBusinessDynamic table = ModelBusinessDynamic.create(model);
        // The counter rises before use, so the first model in a JVM gets table t1 and the next t2,
        // even when the system number repeats.
        table.setTableNumber("t" + (++tables));
        table.setTableName(number);
        table.createTable();
        save(model);
        for (String[] ds : new String[][]{{"GLB", "科目余额", "gl_balance"}, {"CUR", "币别表", "bd_currency"}}) {
            // A source that already exists is kept, so a second create in the same run reuses the
            // GLB and CUR made by the first.
            if (!QueryServiceHelper.exists("psa_datasourceconfig", new QFilter("number", "=", ds[0]).toArray())) {
                DynamicObject source = BusinessDataServiceHelper.newDynamicObject("psa_datasourceconfig");
                source.set("number", ds[0]);
                source.set("name", new LocaleString(ds[1]));
                source.set("datasource_type", "entity");
                source.set("paramsrc", ds[2]);
                save(source);
            }
        }
        return system;
    }
}
