/*
 * Exercises the psa_dimmemberperm edit form and the psa_dimmemberpermrpt report on data seeded
 * from perm_demo.json before each test. The edit test checks that a system must be chosen first,
 * that only some dimensions are offered, how a data scope is stored, and that changing the system
 * asks before it clears the scopes. The report tests build permission P01 through permP01, then
 * query it by object, dimension and member.
 */
package kd.fi.psa.formplugin.bservice.perm;

import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.fi.psa.Launcher;

public class DimensionMemberPermTest {

    @Before
    public void setUp() throws Exception {
        Launcher.start();
        Launcher.run("seed stubs/data/perm_demo.json", "list psa_dimmemberperm");
    }

    /** P01: users 张三, 李四 and role 审核员; org limited to 华东公司, channel to both members. */
    private void permP01() {
        Launcher.run("op new", "set number P01", "set name 华东权限", "set system SYS11", "op selectuser", "pick 1,2",
            "op selectpermrole", "pick 1", "op selectdimension", "pick 0,3", "set datapermtype 1 0", "click datascope", "pick 1",
            "set datapermtype 2 1", "click datascope", "set combofield on,off", "click btnok", "op save", "close");
    }

    @Test
    public void editsPermissionObjectsAndScopesOfTheSystem() {
        // Selecting dimensions before a system is chosen only gives a tip. The second selectuser
        // opens the user list again as page p4, with two rows.
        String out = Launcher.run("op new", "op selectdimension", "set system SYS11", "op selectuser", "pick 1", "op selectuser");
        assertTrue(out, out.contains("tip: 请先选择“分析体系”。") && out.contains("[p4] list of bos_user (Modal): 2 rows"));
        // Four dimensions are offered, and bizdate and memo are not among them.
        out = Launcher.run("close", "op selectdimension");
        assertTrue(out, out.contains("4 rows") && !out.contains("bizdate") && !out.contains("memo"));
        // Row 0 (org) with datapermtype 1 takes the members picked as rows 1 and 2. Their names go
        // to datascope and their ids to datascopev_tag.
        out = Launcher.run("pick 0", "set datapermtype 1 0", "click datascope", "pick 1,2");
        assertTrue(out, out.contains("dimension=org 组织, datapermtype=1, permissiontype=1, datascope=华东公司,华南公司, datascopev_tag=100002,100003"));
        // Answering no to the confirm keeps SYS11 and the single scope row. Answering yes in the
        // next run switches to SYS12 and empties memberscopeentity.
        out = Launcher.run("set system SYS12", "answer no", "show");
        assertTrue(out, out.contains("confirm: 切换分析体系会清空已选维度成员范围") && out.contains("system=SYS11") && out.contains("memberscopeentity (1 rows)"));
        out = Launcher.run("set system SYS12", "answer yes", "show");
        assertTrue(out, out.contains("system=SYS12") && out.contains("memberscopeentity (0 rows)"));
    }

    @Test
    public void reportListsEachObjectsMembersAndOpensTheSchema() {
        permP01();
        // The first query runs without a system and only gives a tip. With SYS11, P01's three
        // objects (two users and one role) times its two dimensions give six rows.
        String out = Launcher.run("open psa_dimmemberpermrpt", "query", "set system SYS11", "query");
        assertTrue(out, out.contains("tip: 请按要求填写“分析体系”。") && out.contains("report psa_dimmemberpermrpt: 6 rows"));
        assertTrue(out, out.contains("P01 | 华东权限 | perm_role | R02 | 审核员 | channel | 渠道 | 成员及汇总 | 包含 | 线上,线下"));
        // Narrowing to user lisi, dimension org and one member leaves one row. With shownumber the
        // member appears as C01 plus its name, and link schema 0 opens the permission schema in
        // view mode.
        out = Launcher.run("set shownumber true", "set permobjecttype bos_user", "set bos_user lisi", "set dimensionlist org",
            "click datascope", "pick 1", "query", "link schema 0");
        assertTrue(out, out.contains(": 1 rows") && out.contains("P01 | 华东权限 | bos_user | lisi | 李四 | org | 组织 | 仅成员 | 包含 | C01 华东公司"));
        assertTrue(out, out.contains("psa_dimmemberperm (MainNewTabPage, VIEW)"));
    }

    /** One dimension with no members picked lists every member scope of that dimension. */
    @Test
    public void reportWithOneDimensionAndNoMembersShowsAllItsMembers() {
        // With org alone and no member picked, each of P01's three objects gives one org row, so
        // the report has three rows.
        permP01();
        String out = Launcher.run("open psa_dimmemberpermrpt", "set system SYS11", "set dimensionlist org", "query");
        assertTrue(out, out.contains("report psa_dimmemberpermrpt: 3 rows")
            && out.contains("P01 | 华东权限 | bos_user | lisi | 李四 | org | 组织 | 仅成员 | 包含 | 华东公司"));
    }
}
