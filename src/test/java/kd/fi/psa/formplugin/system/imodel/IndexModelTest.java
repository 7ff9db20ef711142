/*
 * Checks the index model bill and its table. setUp saves IM_Sales in SYS01 with an org row and a
 * name field row. The tests check that required rows can't be deleted or moved and that changing
 * the system asks first. They also check that the table number is validated before creation, that
 * list delete takes a single row, and that scheme filters get one row per dimension.
 */
package kd.fi.psa.formplugin.system.imodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.psa.Launcher;

public class IndexModelTest {

    @Before
    public void setUp() throws Exception {
        Launcher.start();
        Launcher.system("SYS01");
        // The number is typed in mixed case but stored lower case, as
        // requiredRowsGetDefaultsAndStayFixed asserts.
        Launcher.run("list psa_indexmodel", "op new", "set number IM_Sales", "set name 销售指标模型", "set system SYS01",
            "f7 dimension 0", "pick 0", "f7 dimension 1", "pick 0", "op save");
    }

    /**
     * Three numbers are tried in turn. IM_Sales_and_more_x has 19 characters, over the 15 limit.
     * ab-c holds a hyphen, which the lowercase-letters rule refuses. im01 passes and creates the
     * table.
     */
    private String createTable() {
        return Launcher.run("focus psa_indexmodel", "op createtable", "set number IM_Sales_and_more_x", "click btnok",
            "set number ab-c", "click btnok", "set number im01", "set name 销售数据表", "click btnok");
    }

    @Test
    public void requiredRowsGetDefaultsAndStayFixed() {
        DynamicObject model = Store.rows("psa_indexmodel").get(0);
        assertEquals("im_sales", model.getString("number"));
        assertEquals("org", model.getDynamicObjectCollection("dimensionentry").get(0).getDynamicObject("dimension").getString("number"));
        assertEquals("name", model.getDynamicObjectCollection("dimensionentry").get(1).getString("fieldnumber"));
        // Rows 0 and 1 are required, so delete and move-up are refused. A fresh unsaved bill
        // refuses viewdata, and its dimension f7 asks for a system first.
        String out = Launcher.run("grid dimensionentry 0", "op deleteentry", "grid dimensionentry 1", "op moveentryup",
            "open psa_indexmodel", "item tbmain viewdata", "f7 dimension 0");
        assertTrue(out, out.contains("tip: “必要维度”不允许删除。") && out.contains("tip: “必要维度”不允许移动。"));
        assertTrue(out, out.contains("tip: 请先保存指标模型。") && out.contains("tip: 请先选择“分析体系”。"));
    }

    /** A dimension made in its own form has no field rows, so its row takes no default field. */
    @Test
    public void addsADimensionWithoutFields() {
        Launcher.run("list psa_dimension", "op new", "set number chan", "set name 渠道", "set system SYS01", "set dimensiontype 6", "op save");
        String out = Launcher.run("focus psa_indexmodel", "op newentry", "pick 0", "op save");
        assertTrue(out, out.contains("2: dimension=chan 渠道, necessitydim=, fieldname=, fieldnumber=") && out.contains("operation save: success")
            && !out.contains("failure"));
    }

    @Test
    public void systemChangeAsksAndNoRestoresTheOldSystem() {
        Launcher.system("SYS02");
        // Answering no puts SYS01 back. Answering yes clears the rows but keeps row 0 as a
        // required row with no dimension.
        String out = Launcher.run("focus psa_indexmodel", "set system SYS02", "answer no");
        assertTrue(out, out.contains("confirm: 切换分析体系会清空已选指标和维度"));
        assertTrue(out, Launcher.run("show").contains("system=SYS01"));
        Launcher.run("set system SYS02", "answer yes");
        assertTrue(Launcher.run("show").contains("0: dimension=, necessitydim=0"));
    }

    @Test
    public void createsTheTableAfterCheckingTheNumberAndDropsIt() {
        String out = createTable();
        assertTrue(out, out.contains("tip: 编号长度超过15个字符") && out.contains("tip: 编号只能包含小写字母"));
        // Once the table exists, the system field is locked and the view psa_im01view is present.
        assertTrue(out, out.contains("success: 数据表“销售数据表”创建成功。") && out.contains("locked: [system]"));
        assertTrue(MetadataServiceHelper.exists("psa_im01view"));
        // The first drop is cancelled and the second is confirmed.
        out = Launcher.run("op droptable", "answer cancel", "op droptable", "answer ok");
        assertTrue(out, out.contains("confirm: 请确认是否删除？") && out.contains("success: 删除数据表成功。"));
        assertFalse(MetadataServiceHelper.exists("psa_im01"));
    }

    @Test
    public void listDeletesOneRowAfterAConfirm() {
        // Acts on the bill still open from setUp, adding a second model so the list has two rows.
        // Selecting both is refused, and deleting one leaves one.
        Launcher.run("op new", "set number im_cost", "set name 成本", "set system SYS01", "op save");
        String out = Launcher.run("list psa_indexmodel", "select 0,1", "op delete", "select 1", "op delete", "answer ok");
        assertTrue(out, out.contains("tip: 请选择单条数据进行操作。") && out.contains("confirm: 删除选中的1条记录后将无法恢复"));
        assertEquals(1, Store.rows("psa_indexmodel").size());
    }

    @Test
    public void schemeFilterMakesOneRowPerDimensionAndPicksInValues() {
        createTable();
        // f7 on indexmodel before the system is set gives the tip. Picking the model yields one
        // filter row per dimension with comparetype locked. The two picked values are stored as
        // names in comparevdesc and as ids in comparev_tag.
        String out = Launcher.run("open psa_indexmodelschema", "f7 indexmodel", "set system SYS01", "f7 indexmodel", "pick 0",
            "grid dimensionfilter 0", "set comparetype 0 0", "click comparevdesc", "pick 0,1");
        assertTrue(out, out.contains("tip: 请先选择“分析体系”。") && out.contains("locked: [comparetype[0], comparetype[1]]"));
        assertTrue(out, out.contains("0: dimension=org 组织, comparetype=0, comparevdesc=集团,华东公司, comparev_tag=100001,100002"));
    }
}
