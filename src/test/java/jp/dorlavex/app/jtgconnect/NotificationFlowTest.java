/*
 * Drives POI broadcasts and Firebase push intents through the launched app and checks three
 * things: which notifications are posted, what each tap intent carries, and what JavaScript the
 * WebPage receives. POI events are plain string maps, packed into a POIData intent and broadcast,
 * after which the main looper is run. Some tests call the page's ready action before the event and
 * others after it, which separates delivery to a ready page from queued delivery.
 */
package jp.dorlavex.app.jtgconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.LorviRo.cordovaplugin.POIHandler;
import jp.co.LorviRo.cordovaplugin.PorrimaAppFcmListenerService;
import jp.co.LorviRo.cordovaplugin.WifiActivity;
import jp.co.velvenia.geoon.library.geolocation.POIData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;

/** POI broadcasts and pushes become notifications; a tap on one opens what it points at. */
@RunWith(RobolectricTestRunner.class)
public class NotificationFlowTest {
    /**
     * The title and message are derived from the type, so type "openurl" gives the title "openurl
     * title" that notificationTitled looks up later. Every event shares one geo_id.
     */
    private static Map<String, String> event(String type, String url) {
        Map<String, String> event = new HashMap<>();
        event.put("type", type);
        event.put("url", url);
        event.put("title", type + " title");
        event.put("message", type + " message");
        event.put("geo_id", "geo-200-7");
        return event;
    }

    /**
     * All given events go into one POI broadcast. idle() drains the main looper, so the registered
     * receiver has handled the broadcast before this returns.
     */
    private static void broadcastPoi(Map<String, String>... events) {
        POIData poi = new POIData();
        poi.identifier = "poi-shibuya";
        poi.name = "Shibuya";
        // The varargs are copied into an ArrayList, so the POI gets a resizable event list.
        poi.events = new ArrayList<>(Arrays.asList(events));
        Intent intent = new Intent(POIData.ACTION_NAME);
        poi.setForIntent(intent);
        TestApp.app().sendBroadcast(intent);
        TestApp.idle();
    }

    private static List<Notification> notifications() {
        return Shadows.shadowOf(TestApp.app().getSystemService(NotificationManager.class)).getAllNotifications();
    }

    /**
     * Four events arrive across two broadcasts of the same POI, but two notifications are
     * expected. The "other" type and the second openurl add none.
     */
    @Test
    public void poiEventsAreNotifiedOnceAndHandedToThePage() {
        WebPage page = new WebPage(TestApp.launch(null).get());
        TestApp.call(page, "ready", "[]");

        broadcastPoi(event("openurl", "https://geo-api.example/poi/info?next_id=201_1"),
                event("openwifi", "https://geo-api.example/poi/wifi?next_id=202_1"), event("other", "x"));
        broadcastPoi(event("openurl", "https://geo-api.example/poi/info?next_id=201_2"));

        assertEquals(2, notifications().size());
        Intent tap = Shadows.shadowOf(TestApp.notificationTitled("openurl title").contentIntent).getSavedIntent();
        // The tap URL is the event URL with "&tid=<terminal id>&type=poi" appended. The local_id
        // is the part of next_id before the underscore: "201_1" gives "201".
        assertEquals("https://geo-api.example/poi/info?next_id=201_1&tid=" + TestApp.terminalId() + "&type=poi",
                tap.getStringExtra("url"));
        assertEquals("201", tap.getStringExtra("local_id"));
        // Only one insertNotificationData script reaches the ready page, even though two
        // notifications were posted.
        assertEquals(1, page.scripts("insertNotificationData").size());
    }

    @Test
    public void aPoiBeforeReadyIsQueuedAndBringsTheAppUp() {
        ShadowApplication app = Shadows.shadowOf(TestApp.app());
        WebPage page = new WebPage(TestApp.launch(null).get());
        // This clears the activities started during launch, so the next started activity is the
        // one the broadcast caused.
        app.clearNextStartedActivities();

        broadcastPoi(event("openwifi", "https://geo-api.example/poi/wifi?next_id=202_1"));
        Intent launch = app.getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        // Before ready, the event brings MainActivity up with cdvStartInBackground set. Only once
        // ready is called does the queued openwifi event start WifiActivity.
        assertTrue(launch.getBooleanExtra("cdvStartInBackground", false));

        TestApp.call(page, "ready", "[]");
        Intent wifi = app.getNextStartedActivity();
        assertEquals(WifiActivity.class.getName(), wifi.getComponent().getClassName());
        assertEquals("geo-200-7", wifi.getStringExtra(POIHandler.INTENT_KEY_GEO_ID));
    }

    @Test
    public void tappingAnOpenwifiNotificationOpensTheWifiScreenAtItsPlace() throws Exception {
        ShadowApplication app = Shadows.shadowOf(TestApp.app());
        TestApp.launch(null);
        broadcastPoi(event("openwifi", "https://geo-api.example/poi/wifi?next_id=202_1"));
        // Cleared after the broadcast, so that only what the tap starts is seen.
        app.clearNextStartedActivities();

        // send() fires the notification's PendingIntent, and idle() runs the work it queues.
        TestApp.notificationTitled("openwifi title").contentIntent.send();
        TestApp.idle();

        Intent wifi = app.getNextStartedActivity();
        assertEquals(WifiActivity.class.getName(), wifi.getComponent().getClassName());
        assertEquals("geo-200-7", wifi.getStringExtra(POIHandler.INTENT_KEY_GEO_ID));
    }

    @Test
    public void tappingAnOpenurlNotificationOpensTheAppAndTellsThePageWhenReady() throws Exception {
        ShadowApplication app = Shadows.shadowOf(TestApp.app());
        WebPage page = new WebPage(TestApp.launch(null).get());
        broadcastPoi(event("openurl", "https://geo-api.example/poi/info?next_id=201_1"));
        app.clearNextStartedActivities();

        TestApp.notificationTitled("openurl title").contentIntent.send();
        TestApp.idle();
        assertEquals(MainActivity.class.getName(), app.getNextStartedActivity().getComponent().getClassName());
        // Nothing reaches the page before ready. After ready, waitFor keeps polling because the
        // touch script may arrive later.
        assertTrue(page.scripts("onNotificationTouchReceived").isEmpty());

        TestApp.call(page, "ready", "[]");
        TestApp.waitFor("the touch event", () -> page.scripts("onNotificationTouchReceived").size() == 1);
        assertTrue(page.scripts("onNotificationTouchReceived").get(0).contains("next_id=201_1"));
    }

    @Test
    public void aPushBecomesANotificationAndReachesThePage() {
        WebPage page = new WebPage(TestApp.launch(null).get());
        TestApp.call(page, "ready", "[]");
        Intent push = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT)
                .putExtra("from", "/topics/all")
                .putExtra("title", "Winter lights")
                .putExtra("message", "Illuminations start this week.")
                .putExtra("url", "https://geo-api.example/news?next_id=2_0");

        // create() and then startCommand(flags 0, startId 1) hand the push intent to the service.
        // The tap intent then carries type=push and push_kind "remote".
        Robolectric.buildService(PorrimaAppFcmListenerService.class, push).create().startCommand(0, 1);

        Intent tap = Shadows.shadowOf(TestApp.notificationTitled("Winter lights").contentIntent).getSavedIntent();
        assertEquals("https://geo-api.example/news?next_id=2_0&tid=" + TestApp.terminalId() + "&type=push",
                tap.getStringExtra("url"));
        assertEquals("remote", tap.getStringExtra("push_kind"));
        TestApp.waitFor("the page", () -> page.scripts("\"push_kind\":\"remote\"").size() == 1);
    }
}
