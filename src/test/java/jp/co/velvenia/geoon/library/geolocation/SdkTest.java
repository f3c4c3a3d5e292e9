/*
 * Exercises the library's SDK classes through subclasses as a caller would write them.
 * CallerPoiHandler routes Wi-Fi events to an action of its own, and CallerFcmService supplies the
 * notification icon. Tests pass POI broadcasts or messaging intents to these classes directly,
 * then inspect the posted notifications and their pending intents through Robolectric shadows.
 * installBrowser registers an activity that can view https links, which decides whether link
 * notifications are posted. configured waits for the config before each test.
 */
package jp.co.velvenia.geoon.library.geolocation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.google.firebase.messaging.FirebaseMessagingService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.velvenia.geoon.library.geolocation.notification.SDKFcmListenerService;
import jp.co.velvenia.porrima.library.R;
import jp.dorlavex.app.jtgconnect.TestApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowPackageManager;

/** The library's classes for SDK callers, through a caller's subclasses. */
@RunWith(RobolectricTestRunner.class)
public class SdkTest {
    /** A caller's POI receiver: its Wi-Fi screen is an activity of its own. */
    public static class CallerPoiHandler extends SDKPOIHandler {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Hands the whole intent to onReceiveSDK, the library's own POI handling.
            onReceiveSDK(context, intent);
        }

        @Override
        protected Intent getWifiIntent(Context ctx, String geo_id) {
            // Notifications for Wi-Fi events open this caller action, carrying the event's geo id.
            return new Intent("caller.OPEN_WIFI").putExtra(INTENT_KEY_GEO_ID, geo_id);
        }
    }

    /** A caller's push service. */
    public static class CallerFcmService extends SDKFcmListenerService {
        @Override
        protected int getSmallIcon() {
            return R.mipmap.ic_launcher;
        }
    }

    private Context app;

    @Before
    public void configured() {
        TestApp.freshProcess();
        app = TestApp.app();
        PreferenceManager.getInstance(app).setConfigURL("https://geo-api.example/v1/config/android");
        TestApp.waitFor("the config", RemoteServices.getInstance(app)::isInitialized);
    }

    private void installBrowser() {
        // Registers a browser activity for VIEW with the DEFAULT category and the https scheme;
        // implicit VIEW intents resolve only to activities whose filter includes CATEGORY_DEFAULT.
        ComponentName chrome = new ComponentName("com.android.chrome", "com.android.chrome.Main");
        ShadowPackageManager pm = Shadows.shadowOf(app.getPackageManager());
        pm.addActivityIfNotPresent(chrome);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        pm.addIntentFilterForActivity(chrome, filter);
    }

    /**
     * The title equals the type, so notificationTitled can find each notification by event type.
     * geo_id defaults to geo-100-1.
     */
    private static Map<String, String> event(String type, String url) {
        Map<String, String> event = new HashMap<>();
        event.put("type", type);
        event.put("url", url);
        event.put("title", type);
        event.put("message", "");
        event.put("geo_id", "geo-100-1");
        return event;
    }

    private List<Notification> notifications() {
        return Shadows.shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    @Test
    public void poiEventsNotifyOnceWithTheBrowserOrTheCallersWifiScreen() {
        installBrowser();
        POIData poi = new POIData();
        poi.name = "Shinjuku";
        // A second openwifi event with its own title and geo id, so its notification can be told
        // apart from the first.
        Map<String, String> otherWifi = event("openwifi", "https://geo-api.example/poi/wifi?next_id=103_1");
        otherWifi.put("title", "other wifi");
        otherWifi.put("geo_id", "geo-200-7");
        poi.events = new ArrayList<>(Arrays.asList(event("openurl", "https://geo-api.example/poi/info?next_id=102_1"),
                event("openwifi", "https://geo-api.example/poi/wifi?next_id=101_1"), otherWifi));
        Intent intent = new Intent(POIData.ACTION_NAME);
        poi.setForIntent(intent);

        // The same intent is delivered twice, yet only three notifications exist, one per event,
        // so repeats post nothing new.
        new CallerPoiHandler().onReceive(app, intent);
        new CallerPoiHandler().onReceive(app, intent);

        assertEquals(3, notifications().size());
        Intent browser = Shadows.shadowOf(TestApp.notificationTitled("openurl").contentIntent).getSavedIntent();
        assertEquals("com.android.chrome", browser.getComponent().getPackageName());
        // The browser intent opens the event URL with the terminal id and type=poi appended.
        assertEquals("https://geo-api.example/poi/info?next_id=102_1&tid=" + TestApp.terminalId() + "&type=poi",
                browser.getDataString());
        // The notification text is built from poi.name.
        assertEquals("Shinjuku周辺のおすすめ情報があります。", TestApp.notificationTitled("openurl").extras.getString(Notification.EXTRA_TEXT));
        Intent wifi = Shadows.shadowOf(TestApp.notificationTitled("openwifi").contentIntent).getSavedIntent();
        // Each Wi-Fi notification carries its own event's geo id, geo-100-1 and geo-200-7.
        assertEquals("geo-100-1", wifi.getStringExtra(SDKPOIHandler.INTENT_KEY_GEO_ID));
        Intent otherIntent = Shadows.shadowOf(TestApp.notificationTitled("other wifi").contentIntent).getSavedIntent();
        assertEquals("geo-200-7", otherIntent.getStringExtra(SDKPOIHandler.INTENT_KEY_GEO_ID));
    }

    @Test
    public void aPushIsNotifiedOnlyWhenABrowserCanOpenIt() {
        Intent push = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT)
                .putExtra("title", "Sale").putExtra("message", "Today only")
                .putExtra("url", "https://geo-api.example/news?next_id=3_0");
        // Without a browser the push posts nothing. Each startCommand call uses a new start id.
        Robolectric.buildService(CallerFcmService.class, push).create().startCommand(0, 1);
        assertTrue(notifications().isEmpty());

        installBrowser();
        Robolectric.buildService(CallerFcmService.class, push).create().startCommand(0, 2);
        Notification posted = TestApp.notificationTitled("Sale");
        // Once a browser exists, the push is posted, and its link ends with type=push.
        assertTrue(Shadows.shadowOf(posted.contentIntent).getSavedIntent().getDataString().endsWith("&type=push"));

        Intent untitled = new Intent(push);
        untitled.removeExtra("title");
        Robolectric.buildService(CallerFcmService.class, untitled).create().startCommand(0, 3);
        // A push without a title and a push with no extras together take the count from one to
        // two.
        Robolectric.buildService(CallerFcmService.class, new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT))
                .create().startCommand(0, 4);
        assertEquals(2, notifications().size());
    }

    @Test
    public void recommendManagerServesCategoriesAndSendsTheDeviceToken() throws Exception {
        // The first category served is sightseeing, and the token is posted to the devicetoken
        // record for this terminal.
        assertEquals("sightseeing", GeoRecommendManager.getInstance().getCategoryMaster().getJSONObject(0).getString("name"));

        GeoRecommendManager.getInstance().sendDeviceToken("fcm-token-1");

        assertEquals("fcm-token-1",
                TestApp.received("devicetoken", TestApp.terminalId()).getJSONObject(0).getString("device_token"));
    }
}
