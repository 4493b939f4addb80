package gmobile.ekgis.hadawa.chiso;

import static org.junit.Assert.assertEquals;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The jobs of the BluetoothPrinter plugin, called from the app's page through the Cordova bridge. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothPrinterTest {

    private static JSONArray printers(String... addressesAndNames) throws Exception {
        JSONArray printers = new JSONArray();
        for (int i = 0; i < addressesAndNames.length; i += 2) {
            printers.put(new org.json.JSONObject().put("address", addressesAndNames[i]).put("name", addressesAndNames[i + 1]));
        }
        return printers;
    }

    @Test
    public void listAnswersEveryPairedPrinter() throws Exception {
        Page page = Page.open();
        Printer.pair(printers("00:11:22:33:44:55", "PRN-1", "66:77:88:99:AA:BB", "PRN-2"));

        String answer = page.call("list");

        assertEquals("OK ", answer.substring(0, 3));
        JSONArray listed = new JSONArray(answer.substring(3));
        assertEquals(2, listed.length());
        assertEquals("00:11:22:33:44:55", listed.getJSONObject(0).getString("address"));
        assertEquals("PRN-1", listed.getJSONObject(0).getString("name"));
        assertEquals("66:77:88:99:AA:BB", listed.getJSONObject(1).getString("address"));
        assertEquals("PRN-2", listed.getJSONObject(1).getString("name"));
    }

    @Test
    public void listWithNonePairedIsAnError() throws Exception {
        Page page = Page.open();
        Printer.pair(printers());

        assertEquals("ERROR No Bluetooth Device Found", page.call("list"));
    }
}
