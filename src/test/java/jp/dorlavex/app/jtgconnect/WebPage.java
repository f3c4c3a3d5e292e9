package jp.dorlavex.app.jtgconnect;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaBridge;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.robolectric.Shadows;

/**
 * The launch page's side of Cordova's bridge, as cordova.js plays it in polling mode: the page
 * finishes loading, asks for the bridge secret (gap_init), calls exec for plugin actions and
 * retrieves the messages the app queues for it (plugin results and JavaScript to run).
 */
public final class WebPage {
    public static final String SERVICE = "PorrimaGEO";

    private final CordovaBridge bridge;
    private final int secret;
    private final List<String> messages = new ArrayList<>();
    private int nextCallbackId;

    public WebPage(CordovaActivity activity) {
        try {
            Field appView = CordovaActivity.class.getDeclaredField("appView");
            appView.setAccessible(true);
            CordovaWebView webView = (CordovaWebView) appView.get(activity);
            SystemWebViewEngine engine = (SystemWebViewEngine) webView.getEngine();
            WebView view = (WebView) engine.getView();
            String url = webView.getUrl();
            WebViewClient client = Shadows.shadowOf(view).getWebViewClient();
            client.onPageStarted(view, url, null);
            client.onPageFinished(view, url);
            Field bridgeField = SystemWebViewEngine.class.getDeclaredField("bridge");
            bridgeField.setAccessible(true);
            bridge = (CordovaBridge) bridgeField.get(engine);
            // Bridge mode 0 is cordova.js's polling mode.
            secret = Integer.parseInt(bridge.promptOnJsPrompt(url, "", "gap_init:0"));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** cordova.exec(..., "PorrimaGEO", action, args): returns the call's callback id. */
    public String exec(String action, String argsJson) {
        String callbackId = SERVICE + (++nextCallbackId);
        try {
            collect(bridge.jsExec(secret, SERVICE, action, callbackId, argsJson));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return callbackId;
    }

    /** Retrieves what the app has queued since the last call, as cordova.js polls for it. */
    public synchronized List<String> poll() {
        try {
            collect(bridge.jsRetrieveJsMessages(secret, false));
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return new ArrayList<>(messages);
    }

    /** The result for a callback id ("S01 id payload" or "F02 id payload"), or null while there is none. */
    public String resultOf(String callbackId) {
        for (String message : poll()) {
            if (message.matches("[SF]\\d+ " + callbackId + " .*")) {
                return message;
            }
        }
        return null;
    }

    /** The JavaScript the app has sent to the page so far that contains the given text. */
    public List<String> scripts(String containing) {
        List<String> found = new ArrayList<>();
        for (String message : poll()) {
            if (message.startsWith("J") && message.contains(containing)) {
                found.add(message.substring(1));
            }
        }
        return found;
    }

    /** Splits cordova's packed form: "<length> <message>" repeated, maybe ending in "*". */
    private synchronized void collect(String packed) {
        int i = 0;
        while (packed != null && i < packed.length() && packed.charAt(i) != '*') {
            int space = packed.indexOf(' ', i);
            int length = Integer.parseInt(packed.substring(i, space));
            messages.add(packed.substring(space + 1, space + 1 + length));
            i = space + 1 + length;
        }
    }
}
