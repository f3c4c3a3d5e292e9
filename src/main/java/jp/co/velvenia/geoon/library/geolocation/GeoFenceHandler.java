/*
 * Handles geofence transition intents: on Oreo and later it first promotes itself to a foreground
 * service and appends a timestamped line per triggering fence to a log file, then decodes the
 * GeofencingEvent again for its own processing. Enter, exit and dwell are treated alike: each
 * triggering fence's request id is looked up in the GeoFenceData held by RemoteServices, its
 * geo_id is queued in TracePoiId, and, when PreferenceManager allows push notification, a POIData
 * broadcast is sent. Errors and other transition codes are only logged.
 */
package jp.co.velvenia.geoon.library.geolocation;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.velvenia.porrima.library.R;

public class GeoFenceHandler extends IntentService {
    protected static final String TAG = "GEOFENCE";
    public static final boolean DEBUG = true;
    /**
     * Foreground notification id for this service; it differs from the 3 used by
     * GeoLocationHandler, so each service keeps its own notification.
     */
    static final int SERVICE_ID = 4;

    public GeoFenceHandler() {
        super("GeoFenceHandler");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // startForeground is called before any other work so that, on Oreo and later, the service
        // is already in the foreground for the whole of its processing.
        if (NotificationHelper.isOreoOrLater()) {
            NotificationHelper notificationHelper = new NotificationHelper(this);
            startForeground(SERVICE_ID, notificationHelper.getNotification(getString(R.string.geo_location_handler_message)).build());
        }

        // ファイルにログを書き出すテスト
        if (NotificationHelper.isOreoOrLater()) {
            writeToLogFile(intent);
        }

        Log.d(TAG, "GeoFenceHandler.GeoFenceHandler");
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        // An error event carries no usable transition or fences, so nothing is traced or
        // broadcast.
        if (geofencingEvent.hasError()) {
            Log.e(TAG, String.format("error:%d", geofencingEvent.getErrorCode()));
        } else {
            int transitionType = geofencingEvent.getGeofenceTransition();
            switch (transitionType) {
                case Geofence.GEOFENCE_TRANSITION_ENTER:  // 1
                case Geofence.GEOFENCE_TRANSITION_EXIT:   // 2
                case Geofence.GEOFENCE_TRANSITION_DWELL:  // 4
                    Log.i(TAG, "GeoFence Location");
                    List<Geofence> fences = geofencingEvent.getTriggeringGeofences();
                    // Each fence is traced even when push notification is off; only the broadcast
                    // depends on that setting.
                    for (Geofence g : fences) {
                        addTracePoi(g);

                        if (PreferenceManager.getInstance(this).getCanPushNotification()) {
                            // FIXME: 位置情報からイベント情報（enter/exits)に応じた通知処理が必要です
                            notifyApplications(g);
                        }

                    }
                    break;
                default:
                    Log.e(TAG, String.format("error geofenceTransition=%d", transitionType));
                    break;
            }
        }
    }

    /**
     * 動作確認用に、ジオフェンス通知時に、その時刻をログファイルに追記します。
     *
     * @param intent Androidから受け取ったインテント
     */
    private void writeToLogFile(Intent intent) {
        // Lines are collected first so writeLog opens the file once per intent.
        List<String> logList = new ArrayList<>();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        // An error event writes a single line and stops here.
        if (geofencingEvent.hasError()) {
            // エラー時
            Log.e(TAG, sdf.format(new Date()) + " geofenceにエラーあり");
            logList.add(sdf.format(new Date()) + " geofenceにエラーあり");
            writeLog(logList);
            return;
        }

        int transition = geofencingEvent.getGeofenceTransition();
        if (transition == Geofence.GEOFENCE_TRANSITION_ENTER) {
            List<Geofence> triggeringGeofences = geofencingEvent.getTriggeringGeofences();
            // geofenceに入ったとき
            for (Geofence geofence : triggeringGeofences) {
                Log.d(TAG, sdf.format(new Date()) + " " + geofence.getRequestId() + "のgeofenceに入りました");
                logList.add(sdf.format(new Date()) + " " + geofence.getRequestId() + "のgeofenceに入りました");
            }
        } else if (transition == Geofence.GEOFENCE_TRANSITION_DWELL) {
            List<Geofence> triggeringGeofences = geofencingEvent.getTriggeringGeofences();
            // geofenceに滞在している間
            for (Geofence geofence : triggeringGeofences) {
                Log.d(TAG, sdf.format(new Date()) + " " + geofence.getRequestId() + "のgeofenceに滞在しています");
                logList.add(sdf.format(new Date()) + " " + geofence.getRequestId() + "のgeofenceに滞在しています");
            }
        } else if (transition == Geofence.GEOFENCE_TRANSITION_EXIT) {
            List<Geofence> triggeringGeofences = geofencingEvent.getTriggeringGeofences();
            // geofenceから出たとき
            for (Geofence geofence : triggeringGeofences) {
                Log.d(TAG, sdf.format(new Date()) + " " + geofence.getRequestId() + "のgeofenceから出ました");
                logList.add(sdf.format(new Date()) + " " + geofence.getRequestId() + "のgeofenceから出ました");
            }
        }

        // For any transition other than the three handled, logList is empty and String.join yields
        // "", so a lone newline is appended.
        writeLog(logList);
    }

    /**
     * 動作確認用に、writeToLogFile()の補助としてログをファイルに残します。
     *
     * @param logList アプリ内部で蓄積された時刻のリスト
     */
    private void writeLog(List<String> logList) {
        // The file sits in the app's internal files directory, and the stream is opened in append
        // mode, so each call adds to the end rather than replacing the file.
        File logFile = new File(getFilesDir(), "geofence.log");
        try (
                FileOutputStream fos = new FileOutputStream(logFile, true);
                OutputStreamWriter osw = new OutputStreamWriter(fos, "UTF-8");
                BufferedWriter writer = new BufferedWriter(osw)
        ) {
            writer.write(String.join("\n", logList) + "\n");
            writer.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Does nothing when no geofence data has been loaded yet or the request id matches no parsed
     * location; otherwise the location's geo_id, not its identifier, is queued.
     */
    private void addTracePoi(Geofence g) {
        // 受信したジオフェンスIDがわかれば、POIではなくgeo_idを保持する
        GeoFenceData geofences = RemoteServices.getInstance(this).lastGeofenceLocation;
        if (geofences != null) {
            Log.d(TAG, String.format("g.getRequestId(): %s", g.getRequestId()));
            GeoFenceData.GeoFenceLocation loc = geofences.find(g.getRequestId());
            if (loc != null) {
                TracePoiId tracePoi = TracePoiId.getInstance();
                tracePoi.addQueue(loc.geo_id);
            }
        }

    }

    /**
     * Only locations with a non-null events_enter list produce a broadcast, and that list is used
     * for exit and dwell transitions as well; the fields are copied into a POIData before
     * setForIntent packs them into the intent.
     */
    private void notifyApplications(Geofence g) {
        Log.i(TAG, String.format("reach geofence location %s", g.getRequestId()));
        GeoFenceData geofences = RemoteServices.getInstance(this).lastGeofenceLocation;
        if (geofences != null) {
            GeoFenceData.GeoFenceLocation loc = geofences.find(g.getRequestId());
            if (loc != null && loc.events_enter != null) {
                Intent intent = new Intent(POIData.ACTION_NAME);
                POIData poi = new POIData();
                poi.name = loc.name;
                poi.latitude = loc.latitude;
                poi.longitude = loc.longitude;
                poi.radius = loc.radius;
                poi.identifier = loc.identifier;
                poi.events = loc.events_enter;
                poi.setForIntent(intent);
                this.sendBroadcast(intent);
            }
        }
    }
}
