/*
 * Periodic job that loads configuration, starts the shared location manager and, when a previous
 * position exists and push is allowed, replays it through checkGeoFenceLocation. All work happens
 * before onStartJob returns.
 */
package jp.co.velvenia.geoon.library.geolocation;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.util.Log;

/**
 * JobSchedulerService
 * 定期的に位置取得を開始し、フェンスの状態を確認する
 */
public class JobSchedulerService extends JobService
{
	final static String TAG = "JobSchedulerService";

	@Override
	public boolean onStartJob(JobParameters params) {

		// Configuration is set up before the manager is created or started.
		RemoteServices.getInstance(this).setupConfig();

		GeoLocationManager geoLocationManager = GeoLocationManager.getInstance(this);

		Log.d(TAG, "executed job scheduling");

		// connect is asynchronous, so the replay below uses the position stored before this run.
		geoLocationManager.start();

		Log.d(TAG, "GeoLocationManager.start()");

		if (geoLocationManager != null && geoLocationManager.lastLocation != null)
		{
			if (PreferenceManager.getInstance(this).getCanPushNotification() == true) {
				Log.d(TAG, "GeoLocationManager.checkGeoFenceLocation()");

				geoLocationManager.checkGeoFenceLocation(geoLocationManager.lastLocation);
				geoLocationManager.dumpGeoFenceLocations();
			}
		}

		// false tells JobScheduler no work continues after return.
		return false;
	}

	@Override
	public boolean onStopJob(JobParameters params) {
		Log.d(TAG, "Stopped job");
		return false; // Answers the question: "Should this job be retried?"
	}
}
