/*
 * Drives the data source configuration form by passing UI command strings to Launcher.run and
 * searching the text trace it returns. setUp starts the host and leaves a new bcm-type bill DS01
 * open. The first two tests continue on that open bill, so their commands depend on the state it
 * is left in. The third test opens the member selection dialog on its own.
 */
package kd.fi.psa.formplugin.system.datasource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import host.Store;
import kd.fi.psa.Launcher;

public class DataSourceTest {

    @Before
    public void setUp() throws Exception {
        Launcher.start();
        Launcher.run("list psa_datasourceconfig", "op new", "set number DS01", "set name 合并", "set datasource_type bcm");
    }

    @Test
    public void configuresBcmSourceWithDimensionAndMembers() {
        // Clicking the dimension field before any parameter source is set gives the parameter tip.
        // Clicking the member value on a row with no dimension gives the dimension tip. Between
        // the two clicks, the first parameter source is picked and saved, which fills
        // paramsrc_tag.
        String out = Launcher.run("entry add entryentity", "click dimensionfield", "click paramsrcname", "link fieldvaluename 0",
            "pick 0", "click save", "entry add entryentity", "grid entryentity 0", "click dimensionval");
        assertTrue(out, out.contains("tip: 请先进行参数设置。") && out.contains("tip: 请先选择维度字段。")
            && out.contains("paramsrc_tag={\"system\":701,\"cube\":\"CM01\",\"systemname\":\"集团合并\"}"));
        // Row 0 now gets a dimension and tree rows 1 and 3 as its members. Row 1's dimension
        // picker must then leave out Entity, which row 0 already holds.
        Launcher.run("click dimensionfield", "grid entryentity 0", "click btnok", "click dimensionval", "grid treeentryentity 1,3", "click btnok");
        out = Launcher.run("entry add entryentity", "grid entryentity 1", "click dimensionfield");
        assertTrue(out, out.contains("entry entryentity (3 rows)") && !out.contains("dimnumber=Entity"));
        out = Launcher.run("close", "show");
        assertTrue(out, out.contains("dimensionfield=组织, dimensionid=711, dimensionnum=Entity, dimensionval=华东公司,上海公司"));
    }

    @Test
    public void epmParametersFollowTheChainAndPresetSourcesStay() {
        // Linking level 1 before level 0 gives the budget-system tip. The chain is then filled
        // level by level, and the three names are joined into paramsrcname.
        String out = Launcher.run("set datasource_type epm", "click paramsrcname", "link fieldvaluename 1", "link fieldvaluename 0",
            "pick 0", "link fieldvaluename 1", "pick 0", "link fieldvaluename 2", "pick 0", "click save");
        assertTrue(out, out.contains("tip: 请先选择预算体系。") && out.contains("paramsrcname=经营预算,销售模型,销售数据集"));
        // Once issystem is saved as true, deleting the row from the list is refused and the store
        // still holds one config.
        out = Launcher.run("set issystem true", "op save", "focus p1", "op refresh", "select 0", "op delete");
        assertTrue(out, out.contains("tip: 预置数据源“ 合并” 不能被删除。"));
        assertEquals(1, Store.rows("psa_datasourceconfig").size());
    }

    @Test
    public void fetchScopeSearchesMovesAndRequiresScenario() {
        // Moving left with nothing chosen gives the select-row tip. Two tree nodes are moved right
        // and row 0 is moved back, which leaves one row, E0101.
        String out = Launcher.run("open psa_bcmselectmemberdialog {\"selectMemberParams\": \"{\\\"modelId\\\":701,\\\"dimNumber\\\":\\\"Entity\\\"}\"}",
            "search searchap 上海", "click moveleft", "tree membertreeap 71101,711011", "click moveright", "grid entryentity 0", "click moveleft", "show");
        assertTrue(out, out.contains("711011 E0101 上海公司 [#fc8055]") && out.contains("tip: 请先选择操作数据行。")
            && out.contains("entry entryentity (1 rows)") && out.contains("0: number=E0101"));
        // For the Scenario dimension, OK with an empty range is refused; after moving all members
        // right, OK closes the dialog.
        out = Launcher.run("open psa_bcmselectmemberdialog {\"selectMemberParams\": \"{\\\"modelId\\\":701,\\\"dimNumber\\\":\\\"Scenario\\\"}\"}",
            "click btnok", "click moverightall", "click btnok");
        assertTrue(out, out.contains("tip: 请输入“情景”维度的取数范围。") && out.contains("closed [p4] psa_bcmselectmemberdialog"));
    }
}
