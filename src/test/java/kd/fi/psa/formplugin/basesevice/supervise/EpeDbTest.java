/*
 * Drives the psa_epe_db list through Launcher command scripts after ai.json is seeded. It checks
 * the list's default filter on the newest year and scale A, its year options, its industry tree
 * and its hidden controls. It then checks the rows shown after a tree node and an older year are
 * picked.
 */
package kd.fi.psa.formplugin.basesevice.supervise;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.fi.psa.Launcher;

public class EpeDbTest {

    @Test
    public void listsTheFirstIndustryOfTheNewestYearAndScaleA() throws Exception {
        Launcher.start();
        // The list is opened from the psa_sysparam form, so that it shows in place.
        String out = Launcher.run("seed stubs/data/ai.json", "open psa_sysparam", "list psa_epe_db here");
        assertTrue(out, out.contains("filter column releaseyear: [2025=2025, 2024=2024, 2023=2023]")
            && out.contains("filter: {releaseyear=[2025], enterprisescale=[A]}") && out.contains("tree * 8601 IND01 制造业")
            && out.contains("hidden: [iscontainnow, iscontainlower, btnnew, btnedit, btndel]") && out.contains(": 1 rows"));
        // Selecting tree node 8602 and narrowing the year to 2023 is expected to list row 8704
        // first.
        out = Launcher.run("tree treeview 8602", "filter releaseyear 2023");
        assertTrue(out, out.contains("0: 8704 | E8704 | 总资产周转率"));
    }
}
