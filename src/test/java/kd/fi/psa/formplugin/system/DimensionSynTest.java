/*
 * Syncs dimension vector configurations (psa_dim_vector_config) and reads their sync logs through
 * the Launcher. setUp saves configuration V01 on organisations, after bd_currency is refused as a
 * source, and saves V02 on customer types. The test then syncs single rows and opens the log list
 * and its detail.
 */
package kd.fi.psa.formplugin.system;

import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.fi.psa.Launcher;

public class DimensionSynTest {

    /** Vector configurations of the orgs (base data) and the customer types (assistant data). */
    @Before
    public void setUp() throws Exception {
        Launcher.start();
        // bd_currency is set before the first save so that the unsupported-source tip is
        // triggered. The source is then switched to bos_org and saved again.
        Launcher.run("seed stubs/data/ai.json", "list psa_dim_vector_config", "op new", "set number V01", "set dimensionsource bd_currency");
        String out = Launcher.run("op save", "set dimensionsource bos_org", "op save", "close", "op new", "set number V02",
            "set fieldtype Assistant", "set assistantsource CT", "op save", "close", "op refresh");
        assertTrue(out, out.contains("tip: 不支持同步该基础资料。") && out.contains("refreshed: 2 rows"));
    }

    @Test
    public void syncsOneConfigurationAndShowsItsLog() {
        String out = Launcher.run("select 0,1", "op synvector", "select 1", "op synvector", "select 1", "op synvector");
        // Syncing two rows at once is refused. Two syncs of row 1 each add 2 texts, so the marker
        // appears twice.
        assertTrue(out, out.contains("tip: 只能选择单行操作。") && out.indexOf("2 texts added") < out.lastIndexOf("2 texts added"));
        out = Launcher.run("select 1", "op querysynlog", "select 0", "op syndetail");
        // A log detail row is expected both with a name and success status and without a name and
        // status 0.
        assertTrue(out, out.contains("list of psa_dim_vector_synlog (MainNewTabPage): 2 rows")
            && out.contains("0: synnumber=CT01, synname=大客户, synstatus=1") && out.contains("2: synnumber=CT03, synname=, synstatus=0"));
    }
}
