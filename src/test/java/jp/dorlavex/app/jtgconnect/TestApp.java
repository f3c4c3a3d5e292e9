/*
 * Helpers the tests use to start the app from a reset state, run the Robolectric main looper, and
 * read results. launch calls freshProcess, grants location, and builds MainActivity through
 * setup(). It then waits until RemoteServices reports that it is initialized. call sends one
 * action through a WebPage and polls until its result message arrives. freshProcess writes null or
 * default values into private static fields of plugin and library classes by reflection. A renamed
 * field therefore fails every launch with an IllegalStateException.
 */
package jp.dorlavex.app.jtgconnect;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.function.BooleanSupplier;

import jp.co.LorviRo.cordovaplugin.CDVPorrimaGEO;
import jp.co.velvenia.geoon.library.geolocation.GeoRecommendManager;
import jp.co.velvenia.geoon.library.geolocation.RemoteServices;

import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import stub.api.ApiServer;

/** Starts the app as a user does, against the API server stand-in, and waits on what it does. */
public final class TestApp {
    /**
     * The three permissions that launch grants before building the activity.
     */
    public static final String[] LOCATION_PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS};

    private TestApp() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The process-wide state of the app's classes as a new process has it, and the server up. */
    public static void freshProcess() {
        // The server comes up before any state is reset, since launch waits for the config it
        // serves.
        ApiServer.ensureStarted();
        setStatic(CDVPorrimaGEO.class, "notificationStack", null);
        setStatic(CDVPorrimaGEO.class, "tempPayload", null);
        // This restores the plugin's static flags, so the plugin starts out not ready until the
        // page calls ready.
        setStatic(CDVPorrimaGEO.class, "inBackground", true);
        CDVPorrimaGEO.porrimaPlugReady = false;
        CDVPorrimaGEO.instance = null;
        CDVPorrimaGEO.gWebView = null;
        String lib = "jp.co.velvenia.geoon.library.geolocation.";
        // Each named static field is cleared, so no instance survives from the previous test.
        setStatic(lib + "RemoteServices", "theInstance", null);
        setStatic(lib + "GeoLocationManager", "theInstance", null);
        setStatic(lib + "PreferenceManager", "pref", null);
        setStatic(lib + "NotificationHistory", "pref", null);
        setStatic(lib + "GeoHistory", "history", null);
        setStatic(lib + "notification.NotificationChannelHelper", "instance", null);
        // TracePoiId's queue is emptied through its own getInstance and deleteQueue, made
        // accessible by reflection. Any reflective failure is rethrown as IllegalStateException.
        try {
            Class<?> trace = Class.forName(lib + "TracePoiId");
            Method getInstance = trace.getDeclaredMethod("getInstance");
            getInstance.setAccessible(true);
            Method deleteQueue = trace.getDeclaredMethod("deleteQueue");
            deleteQueue.setAccessible(true);
            deleteQueue.invoke(getInstance.invoke(null));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A user with location granted opens the app (MainActivity, from the launcher or an intent). */
    public static ActivityController<MainActivity> launch(Intent intent) {
        freshProcess();
        Shadows.shadowOf(app()).grantPermissions(LOCATION_PERMISSIONS);
        // setup() takes the activity through create, start, post-create and resume, and makes it
        // visible.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        waitFor("the server's config", () -> RemoteServices.getInstance(null).isInitialized());
        return controller;
    }

    /** Runs the main looper until the condition holds, for up to 20 s. */
    public static void waitFor(String what, BooleanSupplier condition) {
        // The deadline is 20000 ms from now. The condition is tested before each pass, so an
        // already true condition returns at once. Each pass idles the looper and sleeps 20 ms,
        // giving work on other threads time to post back.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs what is queued on the main looper (broadcasts, posted work). */
    public static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /** The notification the app has posted with this title. */
    public static Notification notificationTitled(String title) {
        for (Notification n : Shadows.shadowOf(app().getSystemService(NotificationManager.class)).getAllNotifications()) {
            if (title.equals(n.extras.getString(Notification.EXTRA_TITLE))) {
                return n;
            }
        }
        throw new AssertionError("no notification titled " + title);
    }

    /** The callback's result message, once the app has sent it. */
    public static String result(WebPage page, String callbackId) {
        // A one-element array lets the lambda keep the message it found, because captured locals
        // must be effectively final.
        String[] found = new String[1];
        waitFor("the result of " + callbackId, () -> (found[0] = page.resultOf(callbackId)) != null);
        return found[0];
    }

    /**
     * Sends the action, then blocks for up to 20 s until its S or F message arrives.
     */
    public static String call(WebPage page, String action, String argsJson) {
        return result(page, page.exec(action, argsJson));
    }

    public static String terminalId() {
        return GeoRecommendManager.getInstance().getTerminalId(app());
    }

    /** What the API server stand-in has stored of one kind (checkin, profile, ...) for a terminal. */
    public static JSONArray received(String kind, String terminalId) {
        // Reads the whole response from the received endpoint, keyed by kind and terminal, and
        // parses it as a JSON array. Any failure becomes an IllegalStateException.
        try (InputStream in = new URL("https://geo-api.example/_stub/received/" + kind + "/" + terminalId).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return new JSONArray(out.toString("UTF-8"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void setStatic(String className, String field, Object value) {
        try {
            setStatic(Class.forName(className), field, value);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Sets a static field by reflection, passing null as the target. A null value for a primitive
     * field throws IllegalArgumentException, which is not wrapped here.
     */
    private static void setStatic(Class<?> type, String field, Object value) {
        try {
            Field f = type.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
