/*
 * Drives WifiActivity under Robolectric with the device's last GPS fix set to fixed coordinates
 * and an empty Wi-Fi scan, then checks the map markers, the facility list, the bottom sheet, the
 * details fragment and location broadcasts. The @Before method launches the app through TestApp,
 * builds the activity, and blocks until the map has a marker and facilityInfoList.json exists on
 * disk, so every test starts from a screen with its data loaded. Tests share the controller,
 * activity and map fields that setup fills. The facility and field helpers reach private state by
 * reflection so a test can edit the list the screen reads.
 */
package jp.co.LorviRo.cordovaplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.support.design.widget.BottomSheetBehavior;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import jp.co.velvenia.geoon.library.geolocation.GeoLocationHandler;
import jp.co.velvenia.geoon.library.geolocation.wifi.FacilityViewFragment;
import jp.co.velvenia.geoon.library.geolocation.wifi.WifiReciever;
import jp.co.velvenia.porrima.library.R;
import jp.dorlavex.app.jtgconnect.TestApp;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

/** The Wi-Fi screen, with the user standing at the Shinjuku tourist information centre. */
@RunWith(RobolectricTestRunner.class)
public class WifiActivityTest {
    /**
     * Kept so tests can pause, resume and recreate the activity that setup built, not a new one.
     */
    private ActivityController<WifiActivity> controller;
    private WifiActivity activity;
    /**
     * The map handed to the getMapAsync callback; tests read markers and the camera from it and
     * click markers through it.
     */
    private GoogleMap map;

    @Before
    public void openWifiScreen() {
        TestApp.launch(null);
        // Set before the activity is built, so the activity sees this fix from its first lifecycle
        // call; the camera check later expects latitude 35.690921 within 1e-6 degrees.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(35.690921);
        here.setLongitude(139.700258);
        Shadows.shadowOf(TestApp.app().getSystemService(LocationManager.class))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        // A device's last scan: no networks in range (Robolectric's default is no list at all).
        Shadows.shadowOf(TestApp.app().getSystemService(WifiManager.class)).setScanResults(new ArrayList<>());
        // setup() runs the whole create, start, resume and visible sequence, so views and
        // fragments exist when the next lines look them up.
        controller = Robolectric.buildActivity(WifiActivity.class).setup();
        activity = controller.get();
        SupportMapFragment fragment = (SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map);
        // A one-element array lets the lambda store the map, because a local captured by a lambda
        // must be effectively final.
        GoogleMap[] ready = new GoogleMap[1];
        fragment.getMapAsync(m -> ready[0] = m);
        // The callback can run after getMapAsync returns, so this waits until the map exists and
        // markers have been drawn.
        TestApp.waitFor("the map and its markers", () -> ready[0] != null && !ready[0].getMarkers().isEmpty());
        map = ready[0];
        // The list is read from this file, so its existence shows the download has been saved
        // before any test clicks.
        TestApp.waitFor("the facility list", () -> activity.getFileStreamPath("facilityInfoList.json").exists());
    }

    /**
     * Throws ClassCastException if the id is not a TextView, and NullPointerException if the id is
     * not in the layout.
     */
    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void markersAndListShowTheWifiAroundTheCameraMergedByPlace() {
        List<Marker> markers = map.getMarkers();

        // The Wi-Fi around the camera shows as a single marker whose snippet carries the geo id,
        // and the list shows the same single entry.
        assertEquals(1, markers.size());
        assertEquals("geo-100-1", markers.get(0).getSnippet());
        assertEquals(35.690921, map.getCameraPosition().target.latitude, 1e-6);
        ListView list = activity.findViewById(R.id.wifiList);
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void aMarkerOpensTheSheetAndAnSsidButtonConnectsAndChecksIn() throws Exception {
        // Clicking the marker should bring the sheet to COLLAPSED; the wait is needed because the
        // state changes after the click returns.
        map.performMarkerClick(map.getMarkers().get(0));
        BottomSheetBehavior<View> sheet = BottomSheetBehavior.from(activity.findViewById(R.id.bottom_sheet_facility_view));
        TestApp.waitFor("the sheet", () -> sheet.getState() == BottomSheetBehavior.STATE_COLLAPSED);

        assertEquals("Shinjuku Tourist Information", text(R.id.facility_title));
        assertEquals("Welcome to Shinjuku", text(R.id.welcome_text));
        // The facility's two SSIDs fill the first two buttons. The third is checked for INVISIBLE
        // exactly, so GONE would fail.
        assertEquals("Shinjuku_Free_WiFi", text(R.id.button_connet_wifi1));
        assertEquals("Shinjuku_Guest", text(R.id.button_connet_wifi2));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.button_connet_wifi3).getVisibility());

        // Clicking the second SSID must post one check-in for this terminal carrying that SSID,
        // and must add a configured network.
        activity.findViewById(R.id.button_connet_wifi2).performClick();
        TestApp.waitFor("the check-in", () -> TestApp.received("checkin", TestApp.terminalId()).length() == 1);
        assertEquals("Shinjuku_Guest",
                TestApp.received("checkin", TestApp.terminalId()).getJSONObject(0).getString("ssid"));
        // Android's WifiConfiguration stores the SSID and key wrapped in double quotes, hence the
        // escaped quotes; index 0 assumes the shadow WifiManager held no networks before.
        List<WifiConfiguration> networks = activity.getSystemService(WifiManager.class).getConfiguredNetworks();
        assertEquals("\"Shinjuku_Guest\"", networks.get(0).SSID);
        assertEquals("\"guest2024\"", networks.get(0).preSharedKey);
    }

    @Test
    public void theDetailsButtonOpensTheFacilityViewAndBackReturns() {
        // Delivers the geo id through onNewIntent instead of a marker click; the wait requires
        // both the detail button and a non-empty title.
        activity.onNewIntent(new Intent().putExtra(POIHandler.INTENT_KEY_GEO_ID, "geo-100-1"));
        TestApp.waitFor("the sheet", () -> activity.findViewById(R.id.button_show_detail).getVisibility() == View.VISIBLE
                && text(R.id.facility_title).length() > 0);

        // idle() runs the pending fragment transaction, so the details fragment is in the
        // wifi_layout_main container before it is looked up.
        activity.findViewById(R.id.button_show_detail).performClick();
        TestApp.idle();
        FacilityViewFragment details = (FacilityViewFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.wifi_layout_main);
        assertEquals("Shinjuku Tourist Information",
                ((TextView) details.getView().findViewById(R.id.facility_title)).getText().toString());

        // Back must remove the fragment from the container, not just hide it.
        details.getView().findViewById(R.id.button_back).performClick();
        TestApp.idle();
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.wifi_layout_main));

        // Reopens the details and recreates the activity. The recreated activity must come back
        // without the fragment in the container.
        activity.findViewById(R.id.button_show_detail).performClick();
        TestApp.idle();
        WifiActivity recreated = controller.recreate().get();
        TestApp.idle();
        assertNull(recreated.getSupportFragmentManager().findFragmentById(R.id.wifi_layout_main));
    }

    /** The facility list that the screen's manager holds now (a download may replace it). */
    private JSONObject facility(String key) {
        try {
            // Walks activity.wifiActivityUtil.manager and calls its private getFacilityList. Any
            // reflection failure, such as a renamed field or method, is rethrown as
            // IllegalStateException so the test fails with the cause.
            Object manager = field(field(activity, "wifiActivityUtil"), "manager");
            Method list = manager.getClass().getDeclaredMethod("getFacilityList");
            list.setAccessible(true);
            return ((JSONObject) list.invoke(manager)).getJSONObject(key);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void aFacilityWithoutTextsInItsLanguagesShowsNone() {
        // Pass one removes only the en and ja texts inside lang. Pass two removes the whole lang
        // object. Both must leave the title empty.
        for (boolean withoutLangObject : new boolean[] {false, true}) {
            ((TextView) activity.findViewById(R.id.facility_title)).setText("before");
            // Setting "before" first means an empty title proves the marker click cleared it. Each
            // retry re-reads facility 100-1 and repeats the edit before clicking.
            TestApp.waitFor("the facility without texts", () -> {
                JSONObject facility = facility("100-1");
                if (withoutLangObject) {
                    facility.remove("lang");
                } else {
                    facility.optJSONObject("lang").remove("en");
                    facility.optJSONObject("lang").remove("ja");
                }
                map.performMarkerClick(map.getMarkers().get(0));
                TestApp.idle();
                return text(R.id.facility_title).isEmpty();
            });
        }
    }

    /**
     * getDeclaredField looks only at the object's runtime class, so a field declared in a
     * superclass throws NoSuchFieldException here.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void theScreenKeepsListeningForLocationAcrossPauses() {
        // Two pause and resume cycles; afterwards exactly one location receiver must be
        // registered, so registrations are neither lost nor doubled.
        controller.pause().resume().pause().resume();

        ShadowApplication app = Shadows.shadowOf(TestApp.app());
        int listening = 0;
        for (ShadowApplication.Wrapper wrapper : app.getRegisteredReceivers()) {
            // Counts only WifiReciever instances whose filter includes
            // GeoLocationHandler.ACTION_NAME; other receivers are ignored.
            listening += wrapper.getBroadcastReceiver() instanceof WifiReciever
                    && wrapper.getIntentFilter().hasAction(GeoLocationHandler.ACTION_NAME) ? 1 : 0;
        }
        assertEquals(1, listening);
        // Clearing the markers first means markers that reappear can only come from the refresh
        // this broadcast starts.
        map.clear();
        activity.sendBroadcast(new Intent(GeoLocationHandler.ACTION_NAME));
        TestApp.waitFor("the refresh", () -> !map.getMarkers().isEmpty());
        assertTrue(map.getMarkers().get(0).getSnippet().startsWith("geo-100-1"));
    }
}
