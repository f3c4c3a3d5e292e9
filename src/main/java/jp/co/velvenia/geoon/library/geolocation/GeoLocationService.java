/*
 * Service and static helpers that keep location tracking running. On Oreo and later, startService
 * starts the shared GeoLocationManager directly and schedules a persisted periodic
 * JobSchedulerService job; earlier versions arm the GeoTimerReciever alarm instead. onStartCommand
 * starts the manager and returns START_STICKY so the system recreates the service after killing
 * it. isActive looks the service up in ActivityManager's running-service list.
 */
package jp.co.velvenia.geoon.library.geolocation;

import android.app.ActivityManager;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * GeoLocationService
 * Starts location tracking through GeoLocationManager.
 */
public class GeoLocationService extends Service
{
	final static String TAG = "GeoLocationService";
	final static boolean USE_FOREGROUND_SERVICE = false;
	final static int SERVICE_ID = 2;
	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
    	// The service is itself a Context, so the first start creates the shared manager.
    	GeoLocationManager geoLocationManager = GeoLocationManager.getInstance(this);
    	geoLocationManager.start();
        return START_STICKY;
    }

    /**
     * 動作開始
     * @param context
     */
    public static void startService(Context context)
    {
		if ( NotificationHelper.isOreoOrLater()) {
			// Oreo以上の場合にスケジューラを設定

			// サービスのかわり位置取得を登録
			GeoLocationManager geoLocationManager = GeoLocationManager.getInstance(context);
			geoLocationManager.start();

			// スケジューラ登録
			Log.d(TAG, "setJobscheduler");
			setJobscheduler(context);

		} else {
			// AlermServiceを使う
			GeoTimerReciever.setAlerm(context, 500);
		}
    }

	/**
	 * Schedules the job only when no pending job for JobSchedulerService exists, so repeated
	 * startService calls do not stack jobs. The job, with id 1, repeats every 600,000 ms (10
	 * minutes), backs off linearly from 5 seconds, needs no network, and is persisted across
	 * reboots.
	 */
	private static void setJobscheduler(Context context) {
		// スケジューラ登録
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// ScheduleするJobの一覧を取得
			List<JobInfo> targetJobInfo = new ArrayList<JobInfo>();
			JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
			for (JobInfo jobInfo : jobScheduler.getAllPendingJobs()) {
				if (jobInfo.getService().compareTo(new ComponentName(context, JobSchedulerService.class)) == 0) {
					targetJobInfo.add(jobInfo);
				}
			}

			// 1件も登録されていない場合はScheduler登録処理を行う
			if (targetJobInfo.size() < 1) {
				// 古いスケジューラはキャンセル
				for (JobInfo oldJobInfo : targetJobInfo) {
					jobScheduler.cancel(oldJobInfo.getId());
				}

				// スケジューラ登録
				JobInfo job = (new JobInfo.Builder(1,
						new ComponentName(context, JobSchedulerService.class)))
						.setPeriodic(1000 * 60 * 10)	// 任意デバイスの指定間隔で繰り替えす設定（ミリ秒）
						.setBackoffCriteria(5 * 1000, JobInfo.BACKOFF_POLICY_LINEAR)
						.setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE)
						.setPersisted(true)
						.setRequiresCharging(false)
						.build();

				jobScheduler.schedule(job);
			}
		}
	}

	/**
     * サービスを開始する
     * @param context
     */
    static void startServiceDirect(Context context)
    {
        // Plain startService call that runs onStartCommand; used by GeoTimerReciever when isActive
        // reports the service missing.
        context.startService(new Intent(context, GeoLocationService.class));
    }
    
    public static void setCountryCode(Context context, String countryCode)
    {
    	RemoteServices.getInstance(context).setCountryId(countryCode);
    }
    
    @Override
    public IBinder onBind( Intent intent )
    {
        // Binding is not supported; the service is only started.
        return null;
    }

	/**
	 * Returns the pid of the first running service whose class and package names contain the given
	 * fragments, or -1 if none matches; getRunningServices is capped at 1024 entries and, from API
	 * 26, lists only the caller's own services.
	 */
	protected static int getPid(Context context)
	{
		// 実行中のこのサービスの PID を取得.

		int ret = -1;
		ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		for( ActivityManager.RunningServiceInfo service : activityManager.getRunningServices(1024) ){
		    if( service.service.getClassName().indexOf("GeoLocationService") >= 0 && service.service.getPackageName().indexOf("velvenia.porrima") >= 0 ) {
		        ret = service.pid;
		        break;
		    }
		}
		return ret;
	}
	
	public static boolean isActive(Context context)
	{
		int pid = getPid(context);
		return pid >= 0;
	}
}
