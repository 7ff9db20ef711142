/*
 * Tests the value dialogs that open for each dimension type, and the combo dialog on its own, with
 * fixture SYS01 created before every test. The first test chains four dialogs (text, combo, date
 * range and a currency list) and checks the value and text each returns under
 * actionid_set_value_by_dialog. The second test checks that the combo dialog fails when it gets no
 * items and that it cuts its joined text at 80 characters.
 */
package kd.fi.psa.formplugin.bservice.conf;

import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ValueMapItem;
import kd.fi.psa.Launcher;
import kd.fi.psa.formplugin.system.SyncFixture;

public class TagTextDialogTest {

    @Before
    public void setUp() throws Exception {
        Launcher.start();
        SyncFixture.create("SYS01");
    }

    @Test
    public void dialogsByDimensionTypeReturnValueAndText() {
        // The bizdate dialog starts from the range passed in as JSON, and only its end date is
        // changed, so the returned range keeps the start 2026-01-01.
        String out = Launcher.run("dimf7 memo", "set textarea 年末调整", "click btnok",
            "dimf7 channel", "set combofield ON,OFF,APP,MALL,AGENT,DIRECT", "click btnok",
            "dimf7 bizdate {\"value\": \"2026-01-01,2026-03-31\"}", "set enddate 2026-02-28", "click btnok",
            "dimf7 currency", "pick 0,1");
        assertTrue(out, out.contains("returned under actionid_set_value_by_dialog: value=年末调整, text=年末调整")
            && out.contains("value=ON,OFF,APP,MALL,AGENT,DIRECT, text=线上,线下,移动应用,商城,代理...")
            && out.contains("value=2026-01-01,2026-02-28, text=2026-01-01 ~ 2026-02-28")
            && out.contains("returned under actionid_set_value_by_dialog: [1, 7]"));
    }

    @Test
    public void comboDialogNeedsItemsAndCutsItsTextAt80() {
        // Opening the dialog without a serialized items parameter ends in an EOFException, which
        // is reported in the output.
        String out = Launcher.run("openby psa_combodialog {\"value\": \"Y\"}", "close");
        assertTrue(out, out.contains("error: java.io.EOFException"));
        // Three labels of 30 characters joined by commas make 30+1+30+1+30 = 92 characters, so a
        // text of exactly 80 shows it was cut. It must still begin with the whole first label and
        // its comma.
        char[] name = new char[30];
        Arrays.fill(name, '长');
        // The items reach the dialog as a Base64 string of serialized ValueMapItem objects with
        // values a, b and c.
        String items = SerializationUtils.serializeToBase64(Arrays.asList(new ValueMapItem(null, "a", new LocaleString(new String(name))),
            new ValueMapItem(null, "b", new LocaleString(new String(name))), new ValueMapItem(null, "c", new LocaleString(new String(name)))));
        out = Launcher.run("openby psa_combodialog {\"params\": {\"items\": \"" + items + "\"}}", "set combofield a,b,c", "click btnok");
        // Takes the text that follows the first "text=" in the output, up to the end of that line.
        String text = out.substring(out.indexOf("text=") + 5, out.indexOf('\n', out.indexOf("text=")));
        assertTrue(out, text.length() == 80 && text.startsWith(new String(name) + ","));
    }
}
