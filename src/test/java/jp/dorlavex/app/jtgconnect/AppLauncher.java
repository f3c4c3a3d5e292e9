package jp.dorlavex.app.jtgconnect;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start command's host (see README and start.sh): starts the API server stand-in and
 * MainActivity as a user who has granted location, then runs the plugin actions listed in the
 * file named by -Dstart.actions (an action name, then its JSON arguments, a line each) through
 * Cordova's bridge as the page's JavaScript does, printing each callback's result and each script
 * the app sends to the page.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    private static final long ANSWER_WAIT_MS = 8000;

    @Test
    public void run() throws Exception {
        List<String> lines = Files.readAllLines(Paths.get(System.getProperty("start.actions")));
        WebPage page = new WebPage(TestApp.launch(null).get());
        System.out.println("MainActivity started, plugin " + WebPage.SERVICE + " loaded, terminal id " + TestApp.terminalId());
        int shown = printNew(page, 0);
        for (int i = 0; i + 1 < lines.size(); i += 2) {
            String action = lines.get(i);
            System.out.println("> " + action + " " + lines.get(i + 1));
            String callbackId = page.exec(action, lines.get(i + 1));
            String result = null;
            long end = System.currentTimeMillis() + ANSWER_WAIT_MS;
            while (result == null && System.currentTimeMillis() < end) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(20);
                result = page.resultOf(callbackId);
            }
            shown = printNew(page, shown);
            if (result == null) {
                System.out.println("< " + action + ": no callback");
            }
        }
    }

    /** Prints the messages the page has received since the last call: results and scripts. */
    private static int printNew(WebPage page, int shown) {
        List<String> messages = page.poll();
        for (String message : messages.subList(shown, messages.size())) {
            System.out.println("< " + (message.startsWith("J") ? "script: " + message.substring(1)
                    : (message.charAt(0) == 'S' ? "success " : "error ") + message.substring(message.indexOf(' ') + 1)));
        }
        return messages.size();
    }
}
