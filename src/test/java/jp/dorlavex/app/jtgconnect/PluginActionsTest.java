/*
 * Calls each plugin action through the WebPage bridge on a freshly launched app. Each test checks
 * the result message and then one of: the locally kept state, what the server received, or the
 * Android service involved. Results arrive as Cordova messages of the form "S01 <id> <payload>" or
 * "F… <id> <payload>". The payload helpers cut everything before the first '{' or '['. Server-side
 * effects are read back with TestApp.received, keyed by kind and terminal id.
 */
package jp.dorlavex.app.jtgconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.google.firebase.iid.FirebaseInstanceId;

import jp.co.LorviRo.cordovaplugin.WifiActivity;
import jp.co.velvenia.geoon.library.geolocation.GeoLocationHandler;
import jp.co.velvenia.geoon.library.geolocation.NotificationHistory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowWifiInfo;

/** The plugin actions, called from the page through Cordova's bridge. */
@RunWith(RobolectricTestRunner.class)
public class PluginActionsTest {
    /**
     * Kept so that tests can pause and resume the activity and read started activities from its
     * shadow.
     */
    private ActivityController<MainActivity> controller;
    private WebPage page;

    /**
     * Runs before each test, so every test starts from a process reset by launch.
     */
    @Before
    public void openApp() {
        controller = TestApp.launch(null);
        page = new WebPage(controller.get());
    }

    /**
     * For example, 'S01 PorrimaGEO3 {"a":1}' gives {"a":1}. A result with no '{' makes indexOf
     * return -1, and substring then throws.
     */
    private static JSONObject payloadObject(String result) throws Exception {
        return new JSONObject(result.substring(result.indexOf('{')));
    }

    private static JSONArray payloadArray(String result) throws Exception {
        return new JSONArray(result.substring(result.indexOf('[')));
    }

    @Test
    public void setProfileIsStoredLocallyAndOnTheServer() throws Exception {
        String set = TestApp.call(page, "setProfile",
                "[{\"nationality\":\"FR\",\"countryId\":\"250\",\"gender\":\"f\",\"birthyear\":\"1990\",\"lang\":\"en\"}]");
        // The result string doubles as the assertion message. S marks success and F marks failure.
        assertTrue(set, set.startsWith("S"));

        JSONObject profile = payloadObject(TestApp.call(page, "getProfile", "[]"));
        assertEquals("250", profile.getString("countryId"));
        assertEquals("en", profile.getString("lang"));
        // The server copy uses country_id where the page sent countryId.
        JSONObject stored = TestApp.received("profile", TestApp.terminalId()).getJSONObject(0);
        assertEquals("250", stored.getString("country_id"));
        assertEquals("1990", stored.getString("birthyear"));
    }

    @Test
    public void checkinIsSentToTheServer() throws Exception {
        String result = TestApp.call(page, "checkin",
                "[{\"ssid\":\"Shinjuku_Guest\",\"groupCode\":\"100\",\"facilityCode\":\"1\",\"lang\":\"ja\",\"apTags\":\"lobby\"}]");

        assertTrue(result, result.startsWith("S"));
        JSONObject stored = TestApp.received("checkin", TestApp.terminalId()).getJSONObject(0);
        assertEquals("Shinjuku_Guest", stored.getString("ssid"));
        assertEquals("lobby", stored.getString("ap_tags"));
        assertEquals("ja", stored.getString("lang"));
    }

    @Test
    public void checkinReportsTheLastMissingFieldAndSendsNothing() throws Exception {
        // The first call has ssid, facilityCode and apTags empty and expects an error naming
        // apTags. The second has groupCode null and facilityCode and lang empty and expects an
        // error naming facilityCode.
        String noApTags = TestApp.call(page, "checkin",
                "[{\"ssid\":\"\",\"groupCode\":\"100\",\"facilityCode\":\"\",\"lang\":\"ja\",\"apTags\":\"\"}]");
        String noFacility = TestApp.call(page, "checkin",
                "[{\"ssid\":\"s\",\"groupCode\":null,\"facilityCode\":\"\",\"lang\":\"\",\"apTags\":\"t\"}]");
        String keyMissing = TestApp.call(page, "checkin", "[{\"ssid\":\"s\"}]");

        assertEquals("apTagsを設定してください。", payloadObject(noApTags).getString("error"));
        assertEquals("facilityCodeを設定してください。", payloadObject(noFacility).getString("error"));
        // In Cordova's message encoding, 's' marks a string payload, so this failure carries the
        // plain string "Error checkin" rather than a JSON object.
        assertTrue(keyMissing, keyMissing.startsWith("F") && keyMissing.endsWith("sError checkin"));
        // None of the three rejected calls stored anything on the server for this terminal.
        assertEquals(0, TestApp.received("checkin", TestApp.terminalId()).length());
    }

    @Test
    public void aCheckinTheServerRefusesIsReportedAsFailure() throws Exception {
        String result = TestApp.call(page, "checkin",
                "[{\"ssid\":\"x\",\"groupCode\":\"999\",\"facilityCode\":\"9\",\"lang\":\"ja\",\"apTags\":\"t\"}]");

        // A checkin the server refuses comes back as F with an error object.
        assertTrue(result, result.startsWith("F"));
        assertEquals("Error checkin", payloadObject(result).getString("error"));
    }

    @Test
    public void permissionsAreKeptAndEnablingPushRefreshesGeofences() throws Exception {
        ShadowApplication app = Shadows.shadowOf(TestApp.app());
        // Cleared first, so the next started service is the one caused by enabling push.
        app.clearStartedServices();
        TestApp.call(page, "canSendLocation", "[true]");
        TestApp.call(page, "canPushNotification", "[true]");

        JSONObject profile = payloadObject(TestApp.call(page, "getProfile", "[]"));
        assertTrue(profile.getBoolean("sendLocation"));
        assertTrue(profile.getBoolean("pushNotification"));
        Intent service = app.getNextStartedService();
        assertEquals(GeoLocationHandler.class.getName(), service.getComponent().getClassName());
        // Enabling push starts GeoLocationHandler with the forceUpdatePOI action.
        assertEquals("forceUpdatePOI", service.getAction());
    }

    @Test
    public void terminalIdIsTheOneTheServerSees() throws Exception {
        // A profile with every field but lang empty still reaches the server, and is counted once
        // under the id that getTerminalId returns.
        TestApp.call(page, "setProfile", "[{\"nationality\":\"\",\"countryId\":\"\",\"gender\":\"\",\"birthyear\":\"\",\"lang\":\"ja\"}]");

        String terminalId = payloadObject(TestApp.call(page, "getTerminalId", "[]")).getString("terminalId");
        assertEquals(1, TestApp.received("profile", terminalId).length());
    }

    @Test
    public void notificationSettingsGoThroughTheServer() throws Exception {
        String facility = "[{\"groupCode\":\"100\",\"facilityCode\":\"2\"}]";
        // The state is 0 before notificationOn, 1 after it, and 0 after notificationOff. The list
        // still holds the facility afterwards, so turning notifications off changes the entry
        // rather than removing it.
        assertEquals(0, payloadObject(TestApp.call(page, "notificationStatus", facility)).getInt("state"));

        assertTrue(TestApp.call(page, "notificationOn", facility).startsWith("S"));
        JSONObject on = payloadObject(TestApp.call(page, "notificationStatus", facility));
        assertEquals(1, on.getInt("state"));
        assertEquals("2", on.getString("facilityCode"));
        assertEquals(TestApp.terminalId(), on.getString("terminalId"));

        assertTrue(TestApp.call(page, "notificationOff", facility).startsWith("S"));
        JSONArray list = payloadArray(TestApp.call(page, "notificationList", "[]"));
        assertEquals(1, list.length());
        assertEquals(0, list.getJSONObject(0).getInt("state"));
    }

    @Test
    public void remoteHistoryIsWhatCameAfterTheGivenPush() throws Exception {
        // Asking with 1 yields two entries, the first with push_id 2. Passing the string "1"
        // instead of a number fails.
        JSONArray history = payloadArray(TestApp.call(page, "getRemoteNotificationHistory", "[1]"));
        String notAnInteger = TestApp.call(page, "getRemoteNotificationHistory", "[\"1\"]");

        assertEquals(2, history.length());
        assertEquals(2, history.getJSONObject(0).getInt("push_id"));
        assertTrue(notAnInteger, notAnInteger.startsWith("F"));
    }

    @Test
    public void tokenIsTheMessagingToken() throws Exception {
        JSONObject result = payloadObject(TestApp.call(page, "getToken", "[]"));

        assertEquals(FirebaseInstanceId.getInstance().getToken(), result.getString("token"));
    }

    @Test
    public void wifiInfoIsTheCurrentConnection() throws Exception {
        // Builds a WifiInfo through its shadow and installs it as the WifiManager's current
        // connection.
        WifiInfo info = ShadowWifiInfo.newInstance();
        Shadows.shadowOf(info).setSSID("Shinjuku_Guest");
        Shadows.shadowOf(info).setBSSID("02:00:00:00:00:01");
        WifiManager wifi = (WifiManager) TestApp.app().getSystemService(Context.WIFI_SERVICE);
        Shadows.shadowOf(wifi).setConnectionInfo(info);

        JSONObject result = payloadObject(TestApp.call(page, "getWifiInfo", "[]"));

        // The SSID is checked with contains, so it may come back wrapped in extra characters such
        // as quotes.
        assertTrue(result.getString("ssid"), result.getString("ssid").contains("Shinjuku_Guest"));
        assertEquals("02:00:00:00:00:01", result.getString("bssid"));
    }

    @Test
    public void badgeNumberIsAccepted() {
        assertTrue(TestApp.call(page, "setBadgeNumber", "[{\"badgeCount\":3}]").startsWith("S"));
        // An object without badgeCount fails.
        assertTrue(TestApp.call(page, "setBadgeNumber", "[{}]").startsWith("F"));
    }

    @Test
    public void shortcutIsRequestedOnlyOnce() {
        ShortcutManager shortcuts = TestApp.app().getSystemService(ShortcutManager.class);
        assertTrue(TestApp.call(page, "addShortcut", "[]").startsWith("S"));
        // The second call goes through exec directly, and idle() runs its work. The pinned
        // shortcuts are counted before its result is awaited.
        String second = page.exec("addShortcut", "[]");
        TestApp.idle();

        // Both calls succeed, but only one shortcut ends up pinned.
        assertEquals(1, shortcuts.getPinnedShortcuts().size());
        assertEquals("JTG Connect", shortcuts.getPinnedShortcuts().get(0).getShortLabel().toString());
        assertTrue(TestApp.result(page, second).startsWith("S"));
    }

    @Test
    public void buildInfoNamesTheReleaseApi() throws Exception {
        JSONObject info = payloadObject(TestApp.call(page, "getBuildInfo", "[]"));

        assertEquals("1.3.0", info.getString("version"));
        assertEquals("https://geo-api.example/", info.getString("api"));
        // exec returns "PorrimaGEO<n>" unless the bridge throws, so this only checks that the
        // action goes through without an exception.
        assertTrue(page.exec("setDistanceFilter", "[50]").startsWith(WebPage.SERVICE));
    }

    @Test
    public void showWifiViewOpensTheWifiScreen() {
        page.exec("showWifiView", "[]");

        // Read from the activity's shadow, since the screen is started from the activity.
        Intent started = Shadows.shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(WifiActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void testNotificationIsPostedAndHistoryCleared() throws Exception {
        TestApp.call(page, "ready", "[]");
        String sent = TestApp.call(page, "testLocalNotoficationSend",
                "[{\"title\":\"Hello\",\"message\":\"Test body\",\"url\":\"https://geo-api.example/a?next_id=7_1\",\"type\":\"openurl\"}]");
        NotificationHistory history = NotificationHistory.shared(TestApp.app());
        // Added after the test send, so the clear action has to remove it.
        history.add(new JSONObject().put("url", "https://geo-api.example/a?next_id=8_1"));
        String cleared = TestApp.call(page, "testLocalNotificationHistoryClear", "[]");

        assertTrue(sent.startsWith("S") && cleared.startsWith("S"));
        NotificationManager manager = TestApp.app().getSystemService(NotificationManager.class);
        Notification posted = Shadows.shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Hello", posted.extras.getString(Notification.EXTRA_TITLE));
        // The page was made ready first, so exactly one script carrying the title reaches it.
        assertEquals(1, page.scripts("\"title\":\"Hello\"").size());
        assertTrue(!history.containPoiHistory("https://geo-api.example/a?next_id=8_1"));
    }

    @Test
    public void resumeRefreshesGeofences() {
        ShadowApplication app = Shadows.shadowOf(TestApp.app());
        // Pausing and then clearing the started services leaves only the service started by
        // resume.
        controller.pause();
        app.clearStartedServices();
        controller.resume();

        assertEquals("forceUpdatePOI", app.getNextStartedService().getAction());
    }
}
