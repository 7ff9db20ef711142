/*
 * Exports an analysis system from its list and uploads the file again through the list toolbar.
 * Importing under an existing number is refused, and the same file with its number changed is
 * accepted. The test checks the tips, the refresh count and the total dimension rows after import.
 */
package kd.fi.psa.formplugin.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

import host.Store;
import kd.fi.psa.Launcher;

public class AnalysisSystemExImportTest {

    @Test
    public void exportedSystemImportsUnderANewNumberOnly() throws Exception {
        Launcher.start();
        Launcher.system("SYS01");
        Launcher.system("SYS02");
        // The first picks add one imported dimension to the first system. Exporting two selected
        // systems is refused, and exporting the single selected row produces a download.
        String out = Launcher.run("focus p4", "item _toolbar_ importdatafromasstact", "pick 0", "focus p1", "select 0,1", "op sysexport",
            "select 0", "op sysexport");
        assertTrue(out, out.contains("tip: 不支持批量导出，请重新选择数据。"));
        // The download path is the rest of the line after the 10-character "download: " marker.
        File exported = new File(out.substring(out.indexOf("download: ") + 10).split("\n")[0]);
        out = Launcher.run("upload toolbarap " + exported.getPath());
        assertTrue(out, out.contains("分析体系“SYS01”已存在。"));
        File renamed = File.createTempFile("sys03", ".json");
        // Only the system number in the JSON is rewritten from SYS01 to SYS03, so everything else
        // in the exported file is imported unchanged.
        Files.write(renamed.toPath(), new String(Files.readAllBytes(exported.toPath()), StandardCharsets.UTF_8)
            .replace("\"number\":\"SYS01\"", "\"number\":\"SYS03\"").getBytes(StandardCharsets.UTF_8));
        out = Launcher.run("upload toolbarap " + renamed.getPath());
        assertTrue(out, out.contains("success: 导入成功。") && out.contains("refreshed: 3 rows"));
        // The count is three dimension rows for SYS01 after the pick, two for SYS02 and three for
        // the imported SYS03.
        assertEquals(3 + 2 + 3, Store.rows("psa_dimension").size());
    }
}
