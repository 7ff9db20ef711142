/*
 * Drives the joint-query config, its import, the service mapping and the model center through
 * Launcher commands on the demo store plus anls.json, and asserts on the printed log. Pickers are
 * checked by the row counts their F7 lists print, imports by the per-row messages.
 */
package kd.fi.psa.formplugin.anls;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;

import kd.fi.psa.Launcher;

public class ServiceConfigTest {

    @Before
    public void setUp() throws Exception {
        Launcher.start();
        Launcher.run("seed stubs/data/anls.json");
    }

    /**
     * Writes the text as UTF-8 to a new temp file and returns its path; the first line is the
     * column header.
     */
    private static String csv(String text) throws Exception {
        File f = File.createTempFile("jqc", ".csv");
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f.getPath();
    }

    @Test
    public void jointQueryPickersFollowTheDatasource() {
        // The account F7 before a data source gives only a tip; after BCMDS is chosen it lists
        // three account members, and 9999 never appears.
        String out = Launcher.run("open psa_jointqueryconfig", "f7 account", "f7 datasource", "close", "set datasource BCMDS", "f7 account");
        assertTrue(out, out.contains("tip: 请先选择数据源。") && out.contains("list of psa_datasourceconfig (Modal): 1 rows")
            && out.contains("list of bcm_accountmembertree (Modal): 3 rows") && !out.contains("9999"));
        // pick 1 chooses the template that the save shows as IS.
        out = Launcher.run("close", "f7 template", "pick 1", "set account 1002", "op save");
        assertTrue(out, out.contains("list of bcm_templateentity (Modal): 2 rows") && out.contains("accounttype=bcm_accountmembertree")
            && out.contains("template=IS 利润表") && out.contains("operation save: success"));
    }

    @Test
    public void importChecksNumbersAndMappings() throws Exception {
        // In new mode row 1 saves, row 2 repeats the BCMDS and 1001 pair and is refused, and rows
        // 3 to 5 each name one unknown code: data source, template, account.
        String out = Launcher.run("import psa_jointqueryconfig " + csv("datasource,account,template\nBCMDS,1001,BS\nBCMDS,1001,IS\n"
            + "NODS,1001,BS\nBCMDS,1001,NOTPL\nBCMDS,8888,BS\n") + " new");
        assertTrue(out, out.contains("row 1: saved") && out.contains("row 2: 数据源与科目组合已存在映射关系，请检查修改。")
            && out.contains("row 3: 数据源NODS编码不存在") && out.contains("row 4: 数据源BCMDS体系报表模板编码不存在")
            && out.contains("row 5: 数据源BCMDS体系科目编码不存在"));
        String file = csv("datasource,account,template\nBCMDS,1001,IS\nBCMDS,6001,BS\n");
        // Under override, 1001 moves to IS while 6001, which has no mapping yet, is refused;
        // overridenew then adds it, leaving two rows.
        out = Launcher.run("import psa_jointqueryconfig " + file + " override", "import psa_jointqueryconfig " + file + " overridenew",
            "list psa_jointqueryconfig");
        assertTrue(out, out.contains("row 2: 科目没有存在映射关系，请检查修改。") && out.contains("2 rows")
            && out.contains("1001 库存现金 | bcm_templateentity | IS 利润表") && out.contains("6001 主营业务收入 | bcm_templateentity | BS 资产负债表"));
    }

    @Test
    public void serviceMappingIndexFollowsTheDataService() {
        // The index F7 lists four indicators under the first data service and none once DSV02 is
        // set.
        String out = Launcher.run("open psa_servicemapping 11103", "f7 index", "close", "set index IDX01", "set psa_dataservice DSV02", "f7 index");
        assertTrue(out, out.contains("comnontype: {items=[0=非公共分析, 1=合同明细]}") && out.contains("list of psa_fasindex (Modal): 4 rows")
            && out.contains("list of psa_fasindex (Modal): 0 rows"));
        out = Launcher.run("close", "show");
        // Changing the data service clears the chosen index, so IDX01 is gone.
        assertTrue(out, out.contains("psa_dataservice=DSV02 无模型服务") && !out.contains("index=IDX01"));
    }

    @Test
    public void modelCenterCardsOpenAndSectionsSwitch() {
        // Card clicks open the error-data list and the fake-transaction parameter page in the host
        // page, and erateflex switches the tab to eratetab.
        String out = Launcher.run("open psa_modelcenter", "click falsetrade1", "click falsetrade5", "click deflex", "click erateflex", "show");
        assertTrue(out, out.contains("list of psa_errordata shown (host page)") && out.contains("page psa_faketranparam shown (host page)")
            && out.contains("tabap: {current=eratetab}") && out.contains("erateflex: {backgroundImg=/kingdee/hr/images/pc/cardbackground/hr_wdpmbj_120_186.png")
            && out.contains("deflex: {backgroundImg=/kingdee/hr/images/pc/cardbackground/hr_soefam_pc_bg_certificate001.png"));
    }
}
