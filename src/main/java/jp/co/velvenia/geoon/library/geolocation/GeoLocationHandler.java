/*
 * Processes location update intents as a service: it takes the newest location from the intent,
 * saves it to GeoHistory when location sending is allowed, broadcasts ACTION_NAME, uploads the
 * whole history through RemoteServices once enough rows have built up, and then has
 * GeoLocationManager check geofences when push notification is allowed. An intent whose action is
 * forceUpdatePOI skips all of that and asks GeoLocationManager to refresh geofences instead.
 */
package jp.co.velvenia.geoon.library.geolocation;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.util.Log;

import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationResult;

import java.util.List;

import jp.co.velvenia.porrima.library.R;

public class GeoLocationHandler extends IntentService {
    static final String ACTION_FORCE_UPDATE_POI = "forceUpdatePOI";
    static final String TAG = "GeoLocationHandler";
    public static final String ACTION_NAME = "jp.co.velvenia.geoon.library.geolocation.GeoLocationHandler";
    static final int SERVICE_ID = 3;

    public GeoLocationHandler() {
        super("GeoLocationHandler");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Comes first because sendBroadcastForceUpdatePOI starts this service with
        // startForegroundService on Oreo and later, which requires startForeground to be called
        // promptly.
        if (NotificationHelper.isOreoOrLater()) {
            NotificationHelper notificationHelper = new NotificationHelper(this);
            startForeground(SERVICE_ID, notificationHelper.getNotification(getString(R.string.geo_location_handler_message)).build());
        }

        String action = intent.getAction();
        if (action != null && action.equals(ACTION_FORCE_UPDATE_POI)) {
            forceCheckGeoFenceLocation(this);
            return;
        }

        Location loc = null;
        // A batched result yields only its last location; intents without a LocationResult fall
        // back to a single Location extra, which may also be absent and leave loc null.
        if (LocationResult.hasResult(intent)) {
            LocationResult locationResult = LocationResult.extractResult(intent);
            loc = locationResult.getLastLocation();
        } else {
            loc = intent.getParcelableExtra("com.google.android.location.LOCATION");
        }
        // Unavailability is only logged; processing goes on with whatever location was found.
        if (LocationAvailability.hasLocationAvailability(intent)) {
            LocationAvailability availability = LocationAvailability.extractLocationAvailability(intent);
            if (!availability.isLocationAvailable()) {
                Log.i(TAG, "location not available");
            }
        }
        if (loc != null) {
            GeoHistory hist = GeoHistory.getInstance(this);
            GeoHistory.Location gloc = new GeoHistory.Location();
            gloc.longitude = loc.getLongitude();
            gloc.latitude = loc.getLatitude();
            gloc.type = 0;
            // getTime is in milliseconds, so 1500 ms is stored as 1.5 seconds.
            gloc.time = loc.getTime() / 1000.0;

            // 位置情報送信が許可されている場合に限り、履歴を保存する
            if (PreferenceManager.getInstance(this).getCanSendLocation()) {
                Log.d(TAG, "hist.add()");
                hist.add(gloc);
            }

            Log.d(TAG, "lat,lng:" + gloc.latitude + "," + gloc.longitude);
            sendBroadcast(new Intent(ACTION_NAME));
            // 位置情報送信設定が許可されていた場合に限り、履歴が貯まっている場合にバックエンドに送信実行
            if (PreferenceManager.getInstance(this).getCanSendLocation() &&
                    hist.count() >= PreferenceManager.getInstance(this).getLocationTriggerCount()) {
                List<GeoHistory.Location> dat = hist.getAll();
                if (RemoteServices.getInstance(this).sendLocations(dat)) {
                    // After a successful upload, rows older than the last returned row are
                    // deleted; that row itself is kept because removeAll uses a strict less-than.
                    // On failure every row stays for the next attempt.
                    GeoHistory.Location l = dat.get(dat.size() - 1);
                    hist.removeAll(l.time);
                }
            }
            GeoLocationManager geomgr = GeoLocationManager.getInstance(this);
            if (geomgr != null && PreferenceManager.getInstance(this).getCanPushNotification()) {
                geomgr.checkGeoFenceLocation(gloc);
                geomgr.dumpGeoFenceLocations();
            }
        }
    }

    private void forceCheckGeoFenceLocation(Context context) {
        GeoLocationManager geomgr = GeoLocationManager.getInstance(context);
        if (geomgr != null && PreferenceManager.getInstance(context).getCanPushNotification()) {
            geomgr.forceGeofenceLocation();
            geomgr.dumpGeoFenceLocations();
        }
    }

    /**
     * Despite its name this starts the service directly rather than broadcasting, using
     * startForegroundService on Oreo and later.
     */
    public static void sendBroadcastForceUpdatePOI(Context context) {
        Intent intent = new Intent(context, GeoLocationHandler.class);
        intent.setAction(ACTION_FORCE_UPDATE_POI);
        if (NotificationHelper.isOreoOrLater()) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }
}
