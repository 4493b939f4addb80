// The start command: runs the app under Robolectric (the Android host here) with the page and printer
// stand-ins. Usage: StartApp CALLS.json OUTPUT; prints a line per call, the printer's bytes go to OUTPUT.
package gmobile.ekgis.hadawa.chiso;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    public static void main(String[] args) {
        System.setProperty("app.calls", args[0]);
        System.setProperty("app.output", args[1]);
        Result result = JUnitCore.runClasses(StartApp.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        JSONObject spec = new JSONObject(new String(
                Files.readAllBytes(Paths.get(System.getProperty("app.calls"))), StandardCharsets.UTF_8));
        Page page = Page.open();
        Printer printer = Printer.pair(spec.optJSONArray("printers"));
        JSONArray calls = spec.getJSONArray("calls");
        for (int i = 0; i < calls.length(); i++) {
            String action = calls.getJSONArray(i).getString(0);
            JSONArray args = calls.getJSONArray(i).getJSONArray(1);
            Object[] values = new Object[args.length()];
            for (int j = 0; j < values.length; j++) {
                values[j] = args.get(j);
            }
            System.out.println(action + " " + page.call(action, values));
        }
        Files.write(Paths.get(System.getProperty("app.output")), printer.received());
    }
}
