// Stand-in for the app's web page: it starts MainActivity under Robolectric and plays the part of
// cordova.js on the Cordova bridge (the gap_init prompt, then exec calls to the BluetoothPrinter service).
package gmobile.ekgis.hadawa.chiso;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import org.apache.cordova.ExposedJsApi;
import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

public class Page {
    public static final String SERVICE = "BluetoothPrinter";

    private final ExposedJsApi bridge;
    private final int secret;
    private int callbackId;

    private Page(WebView webView) {
        ShadowWebView shadow = shadowOf(webView);
        // the page loads, then cordova.js asks for the bridge secret (0: the polling bridge mode)
        shadow.performSuccessfulPageLoadClientCallbacks();
        JsPromptResult prompt = new JsPromptResult(result -> { });
        shadow.getWebChromeClient().onJsPrompt(webView, webView.getUrl(), "", "gap_init:0", prompt);
        secret = Integer.parseInt(prompt.getStringResult());
        bridge = (ExposedJsApi) shadow.getJavascriptInterface("_cordovaNative");
    }

    /** Starts the app, the user having accepted the permissions that its manifest asks for. */
    public static Page open() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String[] permissions = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        shadowOf(app).grantPermissions(permissions);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        return new Page((WebView) content.getChildAt(0));
    }

    /** Calls the plugin as cordova.exec does; answers "OK message", "ERROR message", or null with no answer. */
    public String call(String action, Object... args) throws Exception {
        String id = SERVICE + (++callbackId);
        String encoded = bridge.exec(secret, SERVICE, action, id, new JSONArray(args).toString());
        // messages come as "LENGTH MESSAGE", a message as "S|F, keepCallback, status, id, payload"
        while (encoded != null && !encoded.isEmpty()) {
            int space = encoded.indexOf(' ');
            int end = space + 1 + Integer.parseInt(encoded.substring(0, space));
            String[] message = encoded.substring(space + 1, end).split(" ", 3);
            encoded = encoded.substring(end);
            // Unlike cordova.js, which handles every message in a reply and later polls for ones
            // queued after exec returns, only the message for this call's id is read here and the
            // others are dropped; only a string payload loses its type mark.
            if (message[1].equals(id)) {
                String payload = message[2].startsWith("s") ? message[2].substring(1) : message[2];
                return (message[0].startsWith("S") ? "OK " : "ERROR ") + payload;
            }
        }
        return null;
    }
}
