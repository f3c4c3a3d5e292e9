/*
 * Feeds location updates and geofence transitions straight into the GeoLocationHandler and
 * GeoFenceHandler intent services, then checks what they store in GeoHistory, broadcast, and post
 * to the server records that TestApp keeps. Each test starts from TestApp.freshProcess, grants
 * location permissions, sets the config URL and waits until RemoteServices reports it is
 * initialized, so the handlers run with a loaded config. The consent flags in PreferenceManager
 * decide the outcome: with neither set nothing is stored or fenced, and tests turn on
 * setCanSendLocation or setCanPushNotification as each case needs.
 */
package jp.co.velvenia.geoon.library.geolocation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Parcel;

import com.google.android.gms.location.Geofence;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import jp.dorlavex.app.jtgconnect.TestApp;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** Location tracking, location updates and geofence transitions, against the API server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LocationTrackingTest {
    private Context app;
    private PreferenceManager prefs;

    @Before
    public void freshProcess() {
        TestApp.freshProcess();
        app = TestApp.app();
        Shadows.shadowOf(TestApp.app()).grantPermissions(TestApp.LOCATION_PERMISSIONS);
        // The URL is set before the wait below, because RemoteServices loads its config from it.
        PreferenceManager.getInstance(app).setConfigURL("https://geo-api.example/v1/config/android");
        prefs = PreferenceManager.getInstance(app);
        TestApp.waitFor("the config", () -> RemoteServices.getInstance(app).isInitialized());
    }

    /**
     * Builds the intent a fused-location update arrives with: the Location is placed under the
     * extra key the location API delivers it in. Time is in milliseconds.
     */
    private static Intent locationUpdate(double lat, double lng, long time) {
        Location location = new Location("fused");
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(time);
        return new Intent(TestApp.app(), GeoLocationHandler.class).putExtra("com.google.android.location.LOCATION", location);
    }

    /**
     * Creates the service and runs its intent handling on the test thread, so every effect is
     * visible when this returns.
     */
    private static void handle(Intent update) {
        Robolectric.buildIntentService(GeoLocationHandler.class, update).create().handleIntent();
    }

    /**
     * Collects only POIData broadcasts, and fails if any of them carries file descriptors.
     */
    private static List<POIData> poiBroadcasts() {
        List<POIData> pois = new ArrayList<>();
        for (Intent intent : Shadows.shadowOf(TestApp.app()).getBroadcastIntents()) {
            if (POIData.ACTION_NAME.equals(intent.getAction())) {
                assertFalse(intent.hasFileDescriptors());
                pois.add(POIData.getFromIntent(intent));
            }
        }
        return pois;
    }

    @Test
    public void startServiceSchedulesOnePeriodicJob() {
        // Calling startService twice must still leave one pending job, job id 1, and it must be
        // periodic.
        GeoLocationService.startService(app);
        GeoLocationService.startService(app);

        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        assertEquals(1, scheduler.getAllPendingJobs().size());
        assertTrue(scheduler.getPendingJob(1).isPeriodic());
        // Once the service has started, getInstance returns an instance even when given a null
        // context.
        assertNotNull(GeoLocationManager.getInstance(null));
        // Under the JobService contract, false from onStartJob means no work is left running for
        // this job.
        assertTrue(!Robolectric.buildService(JobSchedulerService.class).create().get().onStartJob(null));
    }

    @Test
    public void updatesAreStoredBroadcastAndSentAtTheTriggerCount() throws Exception {
        // With a trigger count of 3, the first two updates are stored (2 in history) and nothing
        // is sent.
        prefs.setCanSendLocation(true);
        prefs.setLocationTriggerCount(3);
        handle(locationUpdate(35.6600, 139.7000, 1000000L));
        handle(locationUpdate(35.6610, 139.7000, 2000000L));
        String terminalId = TestApp.terminalId();
        assertEquals(0, TestApp.received("location", terminalId).length());
        assertEquals(2, GeoHistory.getInstance(app).count());

        // The third update sends all three samples. Its 3000000 ms time arrives as 3000.0, in
        // seconds. One sample stays in history.
        handle(locationUpdate(35.6620, 139.7000, 3000000L));

        JSONArray sent = TestApp.received("location", terminalId);
        assertEquals(3, sent.length());
        assertEquals(35.662, sent.getJSONObject(2).getDouble("lat"), 1e-9);
        assertEquals(3000.0, sent.getJSONObject(2).getDouble("time"), 1e-9);
        assertEquals(1, GeoHistory.getInstance(app).count());
        // Every update is broadcast under GeoLocationHandler.ACTION_NAME, giving 3 broadcasts for
        // 3 updates.
        long updates = Shadows.shadowOf(TestApp.app()).getBroadcastIntents().stream()
                .filter(i -> GeoLocationHandler.ACTION_NAME.equals(i.getAction())).count();
        assertEquals(3, updates);
    }

    @Test
    public void nothingIsStoredOrFencedWithoutTheUsersConsent() {
        // freshProcess leaves both consent flags unset, so this update must leave no history, no
        // POI broadcast and no geofence location.
        handle(locationUpdate(35.690921, 139.700258, 1000000L));

        assertEquals(0, GeoHistory.getInstance(app).count());
        assertTrue(poiBroadcasts().isEmpty());
        assertEquals(null, RemoteServices.getInstance(app).lastGeofenceLocation);
    }

    @Test
    public void poisAroundTheUserAreBroadcastAndTheForceUpdateRefetches() throws Exception {
        // With push consent, the fix yields one POI broadcast whose first event is openwifi, and a
        // geofence location holding 3 events.
        prefs.setCanPushNotification(true);
        handle(locationUpdate(35.690921, 139.700258, 1000000L));

        List<POIData> pois = poiBroadcasts();
        assertEquals(1, pois.size());
        assertEquals("poi-shinjuku-info", pois.get(0).identifier);
        assertEquals("openwifi", pois.get(0).events.get(0).get("type"));
        assertEquals(3, RemoteServices.getInstance(app).lastGeofenceLocation.events.size());

        // The forced update must post the queued geo id as a trace and broadcast the POIs again,
        // making two POI broadcasts in total.
        TracePoiId.getInstance().addQueue("geo-200-7");
        handle(new Intent(app, GeoLocationHandler.class).setAction(GeoLocationHandler.ACTION_FORCE_UPDATE_POI));
        assertEquals("geo-200-7", TestApp.received("trace", TestApp.terminalId()).getJSONObject(0).getString("geo_id"));
        assertEquals(2, poiBroadcasts().size());
    }

    @Test
    public void fencesAnHourOldAreFetchedAgainAtTheSamePlace() throws Exception {
        prefs.setCanPushNotification(true);
        handle(locationUpdate(35.690921, 139.700258, 1000000L));
        GeoLocationManager manager = GeoLocationManager.getInstance(app);
        // Zeroes the private lastUpdatedTime and moves lastFetchedTime back 61 minutes, one past
        // the hour. A second update at the same place then passes both checks, and the single
        // trace post shows the fences were fetched again.
        Field throttle = GeoLocationManager.class.getDeclaredField("lastUpdatedTime");
        throttle.setAccessible(true);
        throttle.set(manager, 0L);
        manager.lastFetchedTime -= 61 * 60 * 1000L;
        TracePoiId.getInstance().addQueue("geo-200-7");

        handle(locationUpdate(35.690921, 139.700258, 2000000L));

        assertEquals(1, TestApp.received("trace", TestApp.terminalId()).length());
    }

    @Test
    public void aGeofenceTransitionQueuesTheTraceBroadcastsItsEventsAndIsLogged() throws Exception {
        prefs.setCanPushNotification(true);
        handle(locationUpdate(35.690921, 139.700258, 1000000L));
        // An ENTER geofence for poi-gyoen is marshalled to bytes, the form the geofence list extra
        // carries, so GeoFenceHandler can rebuild it.
        Geofence entered = new Geofence.Builder().setRequestId("poi-gyoen")
                .setCircularRegion(35.685175, 139.710052, 300).setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER).build();
        Parcel parcel = Parcel.obtain();
        ((android.os.Parcelable) entered).writeToParcel(parcel, 0);
        ArrayList<byte[]> fences = new ArrayList<>();
        fences.add(parcel.marshall());
        Intent transition = new Intent(app, GeoFenceHandler.class)
                .putExtra("com.google.android.location.intent.extra.transition", Geofence.GEOFENCE_TRANSITION_ENTER)
                .putExtra("com.google.android.location.intent.extra.geofence_list", fences);

        Robolectric.buildIntentService(GeoFenceHandler.class, transition).create().handleIntent();

        // The transition queues geo-100-2 for tracing, and the last POI broadcast is poi-gyoen
        // with an openurl event.
        assertEquals("[\"geo-100-2\"]", TracePoiId.getInstance().toJSONArray().toString());
        List<POIData> pois = poiBroadcasts();
        assertEquals("poi-gyoen", pois.get(pois.size() - 1).identifier);
        assertEquals("openurl", pois.get(pois.size() - 1).events.get(0).get("type"));
        // The transition is also appended to geofence.log in the files directory, read here as
        // UTF-8.
        String log = new String(Files.readAllBytes(new File(app.getFilesDir(), "geofence.log").toPath()), "UTF-8");
        assertTrue(log, log.contains("poi-gyoenのgeofenceに入りました"));
    }
}
