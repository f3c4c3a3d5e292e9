/*
 * Unit checks of small rules: notification history matching, local id parsing, GeoHistory removal,
 * the trace queue's bound and draining, and category storage. Each test starts from
 * TestApp.freshProcess.
 */
package jp.co.velvenia.geoon.library.geolocation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import jp.co.LorviRo.cordovaplugin.CDVPorrimaGEO;
import jp.dorlavex.app.jtgconnect.TestApp;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The small rules the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Before
    public void freshProcess() {
        TestApp.freshProcess();
    }

    @Test
    public void notificationHistoryMatchesOnNextIdAndKeepsTheLastThree() throws Exception {
        NotificationHistory history = NotificationHistory.shared(TestApp.app());
        // Adds four URL-encoded entries with next_id 1 to 4, each followed by an underscore
        // suffix.
        for (int id = 1; id <= 4; id++) {
            history.add(new JSONObject().put("url", "https%3A%2F%2Fgeo-api.example%2Fp%3Fnext_id%3D" + id + "_a"));
        }

        // Id 1 was dropped because only the last three entries are kept. Id 4 matches despite
        // another path and suffix, so only the next_id before the underscore is compared. Id 44
        // matches nothing.
        assertFalse(history.containPoiHistory("https://geo-api.example/p?next_id=1_a"));
        assertTrue(history.containPoiHistory("https://geo-api.example/q?next_id=4_other"));
        assertTrue(history.containPoiHistory("https://geo-api.example/p?next_id=2_a"));
        assertFalse(history.containPoiHistory("https://geo-api.example/p?next_id=44_a"));
    }

    @Test
    public void localIdIsTheDecodedNextIdBeforeTheUnderscore() {
        // The encoded query is decoded first, then the digits between next_id= and the underscore
        // are returned. A 13-digit id comes back whole, as a string.
        assertEquals("42", CDVPorrimaGEO.getLocalId("p%3Fnext_id%3D42_7"));
        assertEquals("1234567890123", CDVPorrimaGEO.getLocalId("https://x/p?a=1&next_id=1234567890123_9"));
    }

    @Test
    public void historyRemovalKeepsTheSampleAtTheGivenTime() {
        GeoHistory history = GeoHistory.getInstance(TestApp.app());
        // Samples at times 10, 20 and 30. removeAll(20) drops only the one at 10, so two remain
        // and the first is at 20.
        for (double time : new double[] {10, 20, 30}) {
            GeoHistory.Location location = new GeoHistory.Location();
            location.time = time;
            history.add(location);
        }

        history.removeAll(20);

        List<GeoHistory.Location> left = history.getAll();
        assertEquals(2, left.size());
        assertEquals(20.0, left.get(0).time, 0);
    }

    @Test
    public void traceQueueKeepsTheFiveNewestAndDrains() {
        TracePoiId trace = TracePoiId.getInstance();
        // Seven ids go in and the five newest remain, oldest first; reading the queue a second
        // time gives an empty array, so toJSONArray drains it.
        for (int i = 1; i <= 7; i++) {
            trace.addQueue("geo-" + i);
        }

        assertEquals("[\"geo-3\",\"geo-4\",\"geo-5\",\"geo-6\",\"geo-7\"]", trace.toJSONArray().toString());
        assertEquals(0, trace.toJSONArray().length());
    }

    @Test
    public void categoriesAreKeptAsAList() throws Exception {
        PreferenceManager prefs = PreferenceManager.getInstance(TestApp.app());
        // Categories start empty, and a list of ints is stored as a JSON array.
        assertEquals(0, prefs.getCategories().length());

        prefs.setCategories(Arrays.asList(3, 12));

        assertEquals("[3,12]", prefs.getCategories().toString());
    }
}
