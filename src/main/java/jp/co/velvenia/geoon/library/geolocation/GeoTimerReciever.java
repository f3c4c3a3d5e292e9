/*
 * Alarm-driven fallback used before Oreo: each firing restarts GeoLocationService if it is not
 * found running, replays the manager's last position through checkGeoFenceLocation when push
 * notifications are allowed, and re-arms itself 5 minutes later, so tracking runs as a chain of
 * one-shot alarms.
 */
package jp.co.velvenia.geoon.library.geolocation;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Calendar;

/**
 * GeoTimerReciever
 * Alerms at regular intervals with AlermManager, and checks GeoLocationService.
 * If it is not running, it tries to start GeoLocationService.
 */
public class GeoTimerReciever extends BroadcastReceiver
{
	final static String TAG = "GeoTimerReciever";

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Start service if it isn't already
		if (!GeoLocationService.isActive(context))
			GeoLocationService.startServiceDirect(context);

		// POIエリア判定とフェンス再作成
		GeoLocationManager geoLocationManager = GeoLocationManager.getInstance(null);
		// getInstance(null) never creates a manager, so nothing is replayed until one exists and
		// has a position.
		if (geoLocationManager != null && geoLocationManager.lastLocation != null)
		{
			if (PreferenceManager.getInstance(context).getCanPushNotification() == true) {
				// Still subject to the manager's 5-second throttle.
				geoLocationManager.checkGeoFenceLocation(geoLocationManager.lastLocation);
				geoLocationManager.dumpGeoFenceLocations();
			}
		}

		// 5分後に再度アラームを設定
		setAlerm(context, 300 * 1000);
	}

	protected static void setAlerm(Context context, int msec)
	{
		Log.d(TAG, "setup wakeup alerm");
		Intent alermIntent = new Intent(context, GeoTimerReciever.class);
		PendingIntent pendingIntent = PendingIntent.getService(context, 0, alermIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		// AM
		Intent intentManager = new Intent(context, GeoTimerReciever.class);
		// Request code 0 and unchanged flags give an equal PendingIntent each time, so set
		// replaces any pending alarm instead of adding one.
		PendingIntent pendingMang = PendingIntent.getBroadcast(context, 0, intentManager, 0);
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		calendar.add(Calendar.MILLISECOND, msec);

		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		// RTC_WAKEUP wakes the device at the target wall-clock time, e.g. now plus 300,000 ms for
		// the 5-minute re-arm.
		alarmManager.set(AlarmManager.RTC_WAKEUP,calendar.getTimeInMillis(),pendingMang);
	}
}
