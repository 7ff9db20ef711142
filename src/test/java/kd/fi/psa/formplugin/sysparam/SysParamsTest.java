/*
 * Checks two forms through the Launcher on data seeded from stubs/data/ai.json: the system
 * parameter form (psa_sysparam) and the role index library (psa_roleindexlib). On the parameter
 * form, the similarity preset sets and locks the three thresholds, and the custom preset unlocks
 * them. On the role library, an index picked in one row is left out of the next row's picker.
 */
package kd.fi.psa.formplugin.sysparam;

import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.fi.psa.Launcher;

public class SysParamsTest {

    @Before
    public void setUp() throws Exception {
        Launcher.start();
        Launcher.run("seed stubs/data/ai.json");
    }

    @Test
    public void presetsSetTheThresholdsAndCustomUnlocksThem() {
        // Similarity 1 is expected to fill 0.6, 0.6 and 0.95 and lock the three threshold fields.
        // The later checks run on the state after similarity 3 and decimalpoint 0.
        String out = Launcher.run("open psa_sysparam", "set similarity 1", "show", "set similarity 3", "set decimalpoint 0", "show");
        assertTrue(out, out.contains("vectormodel: {items=[embedding-general=通用向量模型, embedding-zh=中文向量模型]}")
            && out.contains("similarity=1, indexsimvalue=0.6, dimensionsimvalue=0.6, matchsimvalue=0.95")
            && out.contains("locked: [indexsimvalue, dimensionsimvalue, matchsimvalue]"));
        assertTrue(out, out.endsWith("similarity=3, indexsimvalue=0.6, dimensionsimvalue=0.6, matchsimvalue=0.95, decimalpoint=2\n"
            + "  vectormodel: {items=[embedding-general=通用向量模型, embedding-zh=中文向量模型]}"));
        // The edited threshold 0.7 is saved and expected again after the form is reopened, with no
        // fields locked.
        out = Launcher.run("set indexsimvalue 0.7", "op save", "close", "open psa_sysparam");
        assertTrue(out, out.contains("similarity=3, indexsimvalue=0.7, dimensionsimvalue=0.6, matchsimvalue=0.95, decimalpoint=2")
            && !out.contains("locked"));
    }

    @Test
    public void roleIndexLibraryLeavesOutChosenIndexes() {
        // The second F7 opens on a new row after AI01 was picked in row 0. The check looks only at
        // the text after the last "Modal", so it tests the second list alone.
        String out = Launcher.run("open psa_roleindexlib", "entry add indexentry", "f7 agentindex 0", "pick 0", "entry add indexentry",
            "f7 agentindex 1");
        assertTrue(out, out.contains("list of psa_agentindex (Modal): 3 rows") && !out.substring(out.lastIndexOf("Modal")).contains("AI01"));
    }
}
