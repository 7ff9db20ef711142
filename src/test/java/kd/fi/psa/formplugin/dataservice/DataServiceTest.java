/*
 * Tests psa_dataservice: building a service on a model, an index or an index model, saving and
 * copying it, previewing and searching its data, and tracing a row to psa_data_query. setUp
 * creates analysis model m01 under system SYS01 with three dimensions and one measure, creates its
 * table and imports four rows. service() saves a standard service, DS01 or DS02, on that data.
 * index() saves index I01 for the tests that read through an index.
 */
package kd.fi.psa.formplugin.dataservice;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;

import kd.fi.psa.Launcher;

public class DataServiceTest {

    @Before
    public void setUp() throws Exception {
        Launcher.start();
        Launcher.system("SYS01");
        // Picks asstacttype item 3, then adds dimensions 0 to 2 and measure 0 to a new model and
        // sets necessity 2 on dimension row 2. It saves the model as m01 and creates a table also
        // named m01.
        Launcher.run("focus psa_dimension", "item _toolbar_ bd_asstacttype", "pick 3", "focus psa_anasystemconfig",
            "click module_setting", "focus psa_analysismodel", "op new", "item dim_advcontool add_dim", "pick 0,1,2",
            "set necessity_dim 2 2", "item measure_advcontool add_measure", "pick 0", "set number m01", "set name M", "op save",
            "op createtable", "set number m01", "click btnok");
        File file = File.createTempFile("rows", ".csv");
        // The four rows are 202601 C01 100, 202601 C02 250, 202602 C01 80 and 202603 C02 999, all
        // on account 6001 in batch B1.
        Files.write(file.toPath(), ("period,org,gl_account,amount,importbatch\n202601,C01,6001,100,B1\n202601,C02,6001,250,B1\n"
            + "202602,C01,6001,80,B1\n202603,C02,6001,999,B1\n").getBytes(StandardCharsets.UTF_8));
        Launcher.run("import psa_m01_d " + file.getPath());
    }

    /** DS01: org name and the summed amount by org, largest first, periods 1 and 2 only. */
    private String service(String number) {
        // Takes fields 1 and 3 from the field grid, groups by org.name and sums amount in group
        // row 1, and sorts by amount descending. The filter keeps 202601 and 202602, so the 999 of
        // 202603 is left out.
        return Launcher.run("list psa_dataservice", "op new", "set number " + number, "set name 收入", "set datasource 0",
            "set analysismodel m01", "entry add entry_field", "click fieldname", "grid entryentity 1,3", "click btnok",
            "op newentry_group", "set groupfield org.name 0", "op newentry_group", "set groupfield amount 1", "set effect 1 1",
            "set aggregatetype sum 1", "op newentry_sort", "set sortfield amount 0", "set sort desc 0",
            "filtergrid filtergridap period.number IN 202601,202602", "op save");
    }

    @Test
    public void editsAndSavesAServiceGuardingItsFields() {
        // Choosing fields before a data source only gives a tip.
        String out = Launcher.run("list psa_dataservice", "op new", "entry add entry_field", "click fieldname");
        assertTrue(out, out.contains("tip: 请先选择“数据来源”。"));
        out = service("DS01");
        assertTrue(out, out.contains("4 rows") && out.contains("name=amount, displayname=金额, datatype=number") && out.contains("operation save: success"));
        // Picking org.name a second time, deleting a field that grouping uses, and changing the
        // data source but answering no all leave the service unchanged.
        out = Launcher.run("op newentry_group", "set groupfield org.name 2", "grid entry_field 0", "op deleteentry", "set datasource 2", "answer no", "show");
        assertTrue(out, out.contains("tip: 该字段不可重复选择。") && out.contains("tip: 该字段被“分组”页签使用，请先删除该页签中的数据。"));
        assertTrue(out, out.contains("confirm: 切换“数据来源”将清空当前配置") && out.contains("datasource=0, analysismodel=m01 M") && out.contains("entry_field (2 rows)"));
    }

    @Test
    public void copiesKeepTheSettingsAndTheListRefusesACopyWithoutTables() {
        service("DS01");
        // A copy saved as DS02 keeps the filter and both group rows, so the list then holds two
        // services.
        String out = Launcher.run("op copydata", "set number DS02", "op save", "list psa_dataservice");
        assertTrue(out, out.contains("filtercondition_tag={\"filterRow\"") && out.contains("entry_group (2 rows)") && out.contains(": 2 rows"));
        out = Launcher.run("select 0", "op copy");
        assertTrue(out, out.contains("psa_dataservice (MainNewTabPage, ADDNEW)") && out.contains("number=DS01, name=收入, datasource=0"));
        // Once m01's table is dropped, copying the service in list row 1 is refused.
        out = Launcher.run("focus psa_analysismodel", "op droptable", "answer ok", "list psa_dataservice", "select 1", "op copy");
        assertTrue(out, out.contains("tip: 复制失败，请先创建模型表：M"));
    }

    @Test
    public void previewCountsRowsAndSearchShowsThemAll() {
        // Searching needs a saved service.
        String out = Launcher.run("list psa_dataservice", "op new", "set datasource 0", "op datasearch");
        assertTrue(out, out.contains("tip: 请先保存数据服务。"));
        service("DS01");
        out = Launcher.run("op preview", "show", "op datasearch");
        // There are two rows: C02 with 250, and C01 with 100 + 80 = 180, with 202603 filtered out
        // and the larger sum first.
        assertTrue(out, out.contains("textfield=总共2行数据，仅预览前10行。") && out.contains("psa_dataservicepreview (InContainer in dataview)"));
        assertTrue(out, out.contains("追溯 | 组织.名称 | 金额") && out.contains("0: 追溯 | 华南公司 | 250.00") && out.contains("1: 追溯 | 华东公司 | 180.00"));
        service("DS02");
        // Searching two services at once is refused, while one alone opens DS02.
        out = Launcher.run("list psa_dataservice", "select 0,1", "op datasearch", "select 1", "op datasearch");
        assertTrue(out, out.contains("tip: 仅支持查询单一数据服务。") && out.contains("dataservice=DS02"));
    }

    /** Grouped by account, the count of org names is one row: the org's id is no group key. */
    @Test
    public void countOfAReferencedFieldGivesOneRowAGroup() {
        // Picks fields 1, 2 and 3, groups by account name, and counts org.name.
        String out = Launcher.run("list psa_dataservice", "op new", "set number DS09", "set name 计数", "set datasource 0",
            "set analysismodel m01", "entry add entry_field", "click fieldname", "grid entryentity 1,2,3", "click btnok",
            "op newentry_group", "set groupfield gl_account.name 0", "op newentry_group", "set groupfield org.name 1", "set effect 1 1",
            "set aggregatetype count 1", "filtergrid filtergridap period.number IN 202601,202602", "op save", "op preview",
            "focus psa_dataservicepreview", "show");
        // The filter keeps three source rows (two in 202601, one in 202602), all on one account,
        // so the count is 3 in a single group.
        assertTrue(out, out.contains("report psa_dataservicepreview: 1 rows\n    会计科目.名称 | 组织.名称\n    0: 主营业务收入 | 3"));
    }

    @Test
    public void tracesAPreviewRowToTheDataQuery() {
        service("DS01");
        // Tracing preview row 1, C01 at 180, lists its two detail rows, one of them January's 100.
        String out = Launcher.run("op datasearch", "link field_trace 1");
        assertTrue(out, out.contains("report psa_data_query: 2 rows") && out.contains("明细 | 2026年1期 | 华东公司 | 主营业务收入 | 100.00"));
    }

    /** Model m02 over period, org and the enum dimension channel, with no account dimension, traced from a model and an index. */
    @Test
    public void tracesARowOfAModelWithoutAccounts() throws Exception {
        // Creates the enum dimension channel with values on and off, then model m02 from
        // dimensions 0, 1 and 3 and measure 0, along with its table.
        Launcher.run("focus psa_anasystemconfig", "click dim_setting", "focus psa_dimension", "op new", "set number channel",
            "set name 渠道", "set dimensiontype 3", "entry add entryentityenums", "set value on 0", "set title 线上 0",
            "entry add entryentityenums", "set value off 1", "set title 线下 1", "op save", "close", "focus psa_anasystemconfig",
            "click module_setting", "focus psa_analysismodel", "op new", "item dim_advcontool add_dim", "pick 0,1,3",
            "item measure_advcontool add_measure", "pick 0", "set number m02", "set name N", "op save", "op createtable",
            "set number m02", "click btnok");
        File file = File.createTempFile("rows", ".csv");
        Files.write(file.toPath(), "period,org,channel,amount,importbatch\n202601,C01,on,300,B1\n202601,C01,off,120,B1\n202601,C02,on,450,B1\n"
            .getBytes(StandardCharsets.UTF_8));
        // Without grouping, tracing row 1 gives the single detail row behind it, the off row of
        // 120.
        String out = Launcher.run("import psa_m02_d " + file.getPath(), "list psa_dataservice", "op new", "set number DS41", "set name 渠道",
            "set datasource 0", "set analysismodel m02", "entry add entry_field", "click fieldname", "grid entryentity 1,2,3", "click btnok",
            "op save", "op datasearch", "link field_trace 1");
        assertTrue(out, out.contains("report psa_data_query: 1 rows") && out.contains("明细 | 2026年1期 | 华东公司 | 线下 | 120.00"));
        // Index I02 sums amount by org, period and channel. DS42 reads it with comparison type
        // C_00, and its row 1 traces to the on row of 300.
        out = Launcher.run("list psa_fasindex", "op new", "set number I02", "set name 渠道收入", "set system SYS01", "set model m02",
            "set aggregate SUM", "set aggregateobject A", "set aggmeasure amount", "set aggdimension org,period,channel", "op save",
            "list psa_dataservice", "op new", "set number DS42", "set name 指标", "set datasource 1", "set fasindex I02",
            "entry add entry_field", "click fieldname", "grid entryentity 0,1,2", "click btnok", "set comparisontypes C_00", "op save",
            "op datasearch", "link field_trace 1");
        assertTrue(out, out.contains("report psa_data_query: 1 rows") && out.contains("明细 | 2026年1期 | 华东公司 | 线上 | 300.00"));
    }

    /** Index I01: the sum of amount by org and period of model m01. */
    private void index() {
        Launcher.run("list psa_fasindex", "op new", "set number I01", "set name 收入指标", "set system SYS01", "set model m01",
            "set aggregate SUM", "set aggregateobject A", "set aggmeasure amount", "set aggdimension org,period", "op save");
    }

    @Test
    public void indexSourceTakesFilterValuesFromTheirDialogsAndCalculates() {
        index();
        // After perm_demo.json is seeded, filter row 0 on org takes the members picked as 1 and 2.
        String out = Launcher.run("seed stubs/data/perm_demo.json", "list psa_dataservice", "op new", "set number DS11", "set name 指标",
            "set datasource 1", "set fasindex I01", "entry add entry_field", "click fieldname", "grid entryentity 0,1", "click btnok",
            "entry add entry_filter", "f7 dimension 0", "pick 0", "click valuetext", "pick 1,2", "set comparisontypes C_00", "op save", "op datasearch");
        assertTrue(out, out.contains("0: dimension=org 组织, comparetype=0, valuetext=华东公司,华南公司, valueids_tag=100002,100003"));
        assertTrue(out, out.contains("组织 | 期间 | 收入指标-本期值") && out.contains("华南公司 | 2026年1期 | 250.00") && out.contains(": 4 rows"));
        // Adds filter rows for enum channel, memo text and a bizdate range. Row 4 first uses
        // comparetype A on the picked dimension, which gets the no-matching-variable tip, and then
        // switches to org with the variable currentorg.
        out = Launcher.run("focus p14", "entry add entry_filter", "set dimension channel 1", "click valuetext", "set combofield on", "click btnok",
            "entry add entry_filter", "set dimension memo 2", "click valuetext", "set textfield 重点", "click btnok",
            "entry add entry_filter", "set dimension bizdate 3", "click valuetext", "set startdate 2026-01-01", "set enddate 2026-01-31", "click btnok",
            "entry add entry_filter", "f7 dimension 4", "pick 0", "set comparetype A 4", "click valuetext",
            "set dimension org 4", "set comparetype A 4", "click valuetext", "set systemvariable currentorg", "click btnok");
        // A date range stores comparetype 1 and both dates joined by a comma, while enum and text
        // values store the value itself in valueids_tag.
        assertTrue(out, out.contains("1: dimension=channel 渠道, comparetype=0, valuetext=线上, valueids_tag=on")
            && out.contains("2: dimension=memo 备注, comparetype=0, valuetext=重点, valueids_tag=重点")
            && out.contains("3: dimension=bizdate 业务日期, comparetype=1, valuetext=2026-01-01 ~ 2026-01-31, valueids_tag=2026-01-01,2026-01-31")
            && out.contains("tip: 暂无支持该类型维度的匹配变量。") && out.contains("4: dimension=org 组织, comparetype=A, valuetext=当前组织, valueids_tag=currentorg"));
    }

    @Test
    public void indexModelSourceReadsItsViewTable() {
        index();
        // Index model im_sales, holding index I01, gets a table and synced data for 202601, C01
        // and C02.
        Launcher.run("list psa_indexmodel", "op new", "set number im_sales", "set name 销售", "set system SYS01", "f7 dimension 0", "pick 0",
            "f7 dimension 1", "pick 0", "op newentryindex", "pick 0", "op save", "op createtable", "set number im_sales", "click btnok",
            "open psa_indexmodelsyncdata", "set system SYS01", "set indexmodel im_sales", "set period 202601", "set org C01,C02", "op execute");
        // DS21 reads the index model through fields 0, 2, 3 and 4, filtered to value type C_00.
        String out = Launcher.run("list psa_dataservice", "op new", "set number DS21", "set name 模型", "set datasource 2", "f7 indexmodel", "pick 0",
            "entry add entry_field", "click fieldname", "grid entryentity 0,2,3,4", "click btnok", "filtergrid filtergridap index_valuetype IN C_00",
            "op save", "op datasearch");
        // There are two rows, one per org, and C01's January value of 100 shows with four
        // decimals.
        assertTrue(out, out.contains("report psa_dataservicepreview: 2 rows") && out.contains("追溯 | 华东公司 | 收入指标 | 本期值 | 100.0000"));
        // Tracing row 0 opens psa_indexmodelrpt, where the query finds one row.
        out = Launcher.run("link field_trace 0", "query");
        assertTrue(out, out.contains("rows=3}") && out.contains("psa_indexmodelrpt: 1 rows\n    org.name | period.name | index_pk.name | index_valuetype"));
    }
}
