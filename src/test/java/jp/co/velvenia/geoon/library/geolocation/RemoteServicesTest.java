/*
 * Checks RemoteServices' config refresh rule and how its calls report failure. Each test starts
 * from a fresh process with a config fetched from the configured URL. configFetchedHoursAgo
 * backdates the stored fetch time in the client's preferences, so setupConfig can be tested on
 * each side of the 24-hour limit.
 */
package jp.co.velvenia.geoon.library.geolocation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;

import java.net.URL;
import java.util.Locale;

import jp.dorlavex.app.jtgconnect.TestApp;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The API client: its config and the calls that fail. */
@RunWith(RobolectricTestRunner.class)
public class RemoteServicesTest {
    /**
     * 3,600,000 ms; multiplied by whole hours to backdate the fetch time.
     */
    private static final long HOUR = 60 * 60 * 1000L;
    private RemoteServices remote;

    @Before
    public void configured() {
        TestApp.freshProcess();
        Context app = TestApp.app();
        PreferenceManager.getInstance(app).setConfigURL("https://geo-api.example/v1/config/android");
        remote = RemoteServices.getInstance(app);
        TestApp.waitFor("the config", remote::isInitialized);
    }

    private void configFetchedHoursAgo(long hours) {
        // commit() writes synchronously, so the following setupConfig call reads the new time.
        remote.pref.edit().putLong("pre_get_config_time_key", System.currentTimeMillis() - hours * HOUR).commit();
    }

    @Test
    public void configIsFetchedAgainOnlyAfter24Hours() throws Exception {
        JSONObject old = new JSONObject().put("api", new JSONObject());
        // JSONObject does not override equals, so the assertion passes only if setupConfig at 23
        // hours kept this same object.
        remote.configObj = old;
        configFetchedHoursAgo(23);
        remote.setupConfig();
        assertEquals(old, remote.configObj);

        // At 25 hours the config is fetched again, and its category master has 3 entries.
        configFetchedHoursAgo(25);
        remote.setupConfig();
        assertEquals(3, remote.getCategoryMaster().length());
        Locale locale = Locale.getDefault();
        // The German locale writes decimals with a comma, so this checks that the URL still uses
        // dots and six decimals.
        Locale.setDefault(Locale.GERMANY);
        try {
            assertEquals("https://geo-api.example/v1/wifi/all/all/35.500000/139.250000/500/searchwifi",
                    remote.getWifiListFromSolrURL(new LatLng(35.5, 139.25), 500));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void failedCallsAreReportedAsFailures() throws Exception {
        // An unknown path, an empty token and a missing config must each come back as null or
        // false, not as an exception.
        assertNull(RemoteServices.postJson(new URL("https://geo-api.example/v1/nothing"), new JSONObject()));
        assertNull(RemoteServices.postArray(remote.getProfileUrl(), new JSONObject()));
        assertFalse(remote.sendToken(""));
        assertTrue(remote.sendToken("token-1"));

        // A null config, a fetch time only an hour old and a URL without a config mean nothing can
        // be loaded for the calls below.
        remote.configObj = null;
        configFetchedHoursAgo(1);
        PreferenceManager.getInstance(TestApp.app()).setConfigURL("https://geo-api.example/v1/config/none");
        assertFalse(remote.sendLocations(new java.util.ArrayList<>()));
        assertNull(remote.getWifiInfoWithGeoIDURL("geo-100-1"));
        assertNull(GeoRecommendManager.getInstance().notificationList(TestApp.app()));
    }
}
