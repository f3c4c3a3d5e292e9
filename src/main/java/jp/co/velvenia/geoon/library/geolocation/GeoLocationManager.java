/*
 * Keeps one shared location tracker that connects a Play services client, requests location
 * updates delivered to GeoLocationHandler through a PendingIntent, and keeps the registered
 * geofences in step with fence data from RemoteServices. checkGeoFenceLocation records each
 * position it is given and throttles to one run per 5 seconds. It refetches fence data when none
 * is cached, the last fetch is over an hour old, or the cached area no longer covers the position,
 * then hands the data to updateGeoFenceLocations. That method broadcasts POIData for fences the
 * device is already inside and registers the rest as enter geofences, replacing earlier
 * registrations. start must be called before onConnected can run, and lastLocation is read and
 * replayed by the timer and job entry points.
 */
package jp.co.velvenia.geoon.library.geolocation;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.ArrayList;
import java.util.List;

/**
 * GeoLocationManager
 * ロケーション取得とGeoFenceのトリガー処理を行う
 */

class GeoLocationManager
		implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
{
	final static String TAG = "GeoLocationManager";
	
	private GoogleApiClient mGoogleClient;
	/**
	 * Cached by getGeofencePendingIntent so that removeGeofences and addGeofences always target
	 * the same PendingIntent.
	 */
	PendingIntent mGeofencePendingIntent;
	private Context ctx;
	/**
	 * Wall-clock milliseconds of the last checkGeoFenceLocation call that got past the throttle; 0
	 * means none yet, which disables the 5-second skip.
	 */
	private long lastUpdatedTime = 0L;
	// When the fence data was last fetched; it is refetched 60 minutes later.
	long lastFetchedTime = 0L;
	
	/**
	 * Most recent position given to checkGeoFenceLocation, null until the first one arrives;
	 * replayed by onConnected, forceGeofenceLocation and the timer and job classes.
	 */
	GeoHistory.Location lastLocation = null;

	/**
	 * コンストラクタ
	 * @param context
	 */
	public GeoLocationManager(Context context)
	{
		this.ctx = context;
		// Registers this object for both callbacks, so onConnected runs once connect succeeds and
		// onConnectionFailed runs if it fails.
		mGoogleClient = new GoogleApiClient.Builder(ctx)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.addApi(LocationServices.API)
				.build();
		RemoteServices remoteServicesInstance = RemoteServices.getInstance(this.ctx);
		remoteServicesInstance.deviceId();

    }
	
	/**
	 * 接続開始
	 */
	public void start()
	{

		// connect is asynchronous; location updates are requested later, in onConnected.
		mGoogleClient.connect();
	}
	
	/**
	 * 接続終了
	 */
	public void stop()
	{

		mGoogleClient.disconnect();
	}
	
	/**
	 * 接続完了時の処理
	 * @param connectionHint
	 */
	@Override
	public void onConnected(Bundle connectionHint)
	{

		// 位置情報アップデートを要求
		LocationRequest mLocationRequest = LocationRequest.create()
				.setPriority(PreferenceManager.getInstance(ctx).getPriority())
				.setFastestInterval(PreferenceManager.getInstance(ctx).getFastestInterval())
				.setInterval(PreferenceManager.getInstance(ctx).getInterval())
				.setSmallestDisplacement(PreferenceManager.getInstance(ctx).getSmallestDisplacement())
				;

		// The fixed request code and FLAG_UPDATE_CURRENT yield an equal PendingIntent on every
		// connection, so a repeated requestLocationUpdates replaces the earlier request instead of
		// adding a second one.
		PendingIntent pendingIntent = PendingIntent.getService(this.ctx, 4321,
				new Intent(this.ctx, GeoLocationHandler.class), PendingIntent.FLAG_UPDATE_CURRENT);

		//Android 6以上の位置情報取得権限をチェックする
		boolean hasPermission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
				ctx.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED : true;
		// Below API 23 the permission is granted at install time, so it is treated as held;
		// without it the client stays connected but requests nothing.
		if (hasPermission)
		{
			LocationServices.FusedLocationApi.requestLocationUpdates(
							mGoogleClient, mLocationRequest, pendingIntent
					);

			// 前回のロケーションがあれば、それを使ってフェンスを更新する
			if (this.lastLocation != null)
			{
				// Replays the cached position so fences are refreshed right after reconnecting; it
				// is still subject to the 5-second throttle.
				checkGeoFenceLocation(this.lastLocation);
			}
		}
	}

	/**
	 * GoogleAPI接続エラー時の処理
	 * @param result
	 */
	@Override
	public void onConnectionFailed(ConnectionResult result)
	{
		if (result.hasResolution())
		{
		}
		else
		{
		}
	}

	/**
	 * GoogleAPI中断時の処理
	 * @param cause
	 */
	// interface GoogleApiClient.ConnectionCallbacks
	@Override
	public void onConnectionSuspended(int cause)
	{

	}

	private GeofencingRequest getGeofencingRequest(List<Geofence> geofenceList) {
		GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
		// INITIAL_TRIGGER_ENTER makes a fence fire at once if the device is already inside when it
		// is added; fences found to be inside by the distance check below are never added, so this
		// covers positions that changed since the fetch.
		builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
		builder.addGeofences(geofenceList);
		return builder.build();
	}

	private PendingIntent getGeofencePendingIntent() {
		// Reuse the PendingIntent if we already have it.
		if (mGeofencePendingIntent != null) {
			return mGeofencePendingIntent;
		}
		Intent intent = new Intent(ctx, GeoFenceHandler.class);
		// We use FLAG_UPDATE_CURRENT so that we get the same pending intent back when
		// calling addgeofences() and removegeofences().
		return mGeofencePendingIntent = PendingIntent.getService(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * 位置情報(GEO_FENCE)の更新
	 * @param fenceData
	 */
	synchronized void updateGeoFenceLocations(GeoFenceData fenceData) {
		Log.d(TAG, "updateGeoFenceLocations");
		// With null data nothing is removed, so the previously registered geofences stay active.
		if (fenceData == null) {
			return;
		}

		List<Geofence> geofenceList = new ArrayList<>();
		Geofence geofence;

		//フェンスの登録
		for (GeoFenceData.GeoFenceLocation loc: fenceData.events) {
			// 現在地からフェンス範囲内であれば、この通知を出す
			double distance = GeoFenceData.distance(fenceData.latitude, fenceData.longitude, loc.latitude, loc.longitude);
			// A fence counts as entered when the distance from the data's reference point to its
			// center is strictly below its radius: with radius 100, distance 99.9 broadcasts and
			// skips the fence, while distance 100 registers it.
			if (distance < loc.radius) {
				// ＜フェンス内にいる＞
				if (loc.events_enter != null && PreferenceManager.getInstance(ctx).getCanPushNotification()) {
					Intent onTriggerIntent = new Intent(POIData.ACTION_NAME);
					POIData poiData = new POIData();
					poiData.name = loc.name;
					poiData.latitude = loc.latitude;
					poiData.longitude = loc.longitude;
					poiData.radius = loc.radius;
					poiData.identifier = loc.identifier;
					poiData.events = loc.events_enter;

					poiData.setForIntent(onTriggerIntent);
					// Limits delivery to receivers in this app's own package; the broadcast is
					// sent only when enter events exist and push notifications are allowed, but
					// the fence is skipped either way.
					onTriggerIntent.setPackage(ctx.getPackageName());
					ctx.sendBroadcast(onTriggerIntent);
				}
				
				
				//フェンス範囲内にいるのでフェンス作成を行わない
				continue;
			}
			Log.d(TAG, String.format("identifier: %s", loc.identifier));
			geofence = new Geofence.Builder()
					.setRequestId(loc.identifier)
					.setCircularRegion(
							loc.latitude,
							loc.longitude,
							(float)loc.radius)
					.setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER)
					.setLoiteringDelay(1)
					.setExpirationDuration(Geofence.NEVER_EXPIRE)
					.build();
			geofenceList.add(geofence);
		}

		// Android 6以上の位置情報取得権限をチェックする
		boolean hasPermission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
				ctx.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED : true;
		// Without the permission the old fences are neither removed nor replaced.
		if (hasPermission)
		{

			// Try to addGeofences.
			final PendingIntent intent = getGeofencePendingIntent();
			GeofencingClient client = LocationServices.getGeofencingClient(ctx);
			// Removing by PendingIntent clears every fence registered with it, so the list built
			// above fully replaces the old set; an empty list leaves no fences, and if removal
			// fails the old set stays and the failure is only logged.
			client.removeGeofences(intent).addOnSuccessListener(new OnSuccessListener<Void>() {
				@Override
				public void onSuccess(Void aVoid) {
				// サーバから渡されたgeofenceList
				if (geofenceList.size() > 0) {
					try
					{
						Log.d(TAG, "successRemoveGeofences");

						GeofencingClient gclient = LocationServices.getGeofencingClient(ctx);
						// Runs only after removal succeeds; the SecurityException is caught in
						// case the permission was revoked between the check and this call.
						gclient.addGeofences(getGeofencingRequest(geofenceList), intent);
					} catch (SecurityException e1) {
						e1.printStackTrace();
					}
				}
				}
			}).addOnFailureListener(new OnFailureListener() {
				@Override
				public void onFailure(Exception e) {
					Log.d(TAG, "OnFailureListener()");
					e.printStackTrace();
				}
			});
		}
	}
	
	public void checkGeoFenceLocation(GeoHistory.Location location)
	{
		// Stored before the throttle check so even a skipped call updates the position that later
		// replays use.
		lastLocation = location; //再フェッチ用

		RemoteServices remoteServices = RemoteServices.getInstance(this.ctx);

		// Example: last run at t=10000 ms; a call at t=14999 is skipped, and one at t=15000
		// proceeds and becomes the new lastUpdatedTime.
		if (lastUpdatedTime != 0 && System.currentTimeMillis() < lastUpdatedTime + 5000) {
			Log.i(TAG, "skip update geofence location.");
			return;
		} else {
			lastUpdatedTime = System.currentTimeMillis();
		}

		// 3,600,000 ms.
		long invalidateInterval = 60*60*1000; //60分
		if (remoteServices.lastGeofenceLocation == null || System.currentTimeMillis() > lastFetchedTime + invalidateInterval) {
			// 0 初回データの作成
			Log.d(TAG, String.format("initialize geofence location"));
			// The fetch time is recorded before the fetch, so a failed fetch still waits an hour
			// unless the area check below forces another one.
			lastFetchedTime = System.currentTimeMillis();
			updateGeoFenceLocations(RemoteServices.getInstance(this.ctx).getGeoFenceLocations(location));
		}
		else if (!remoteServices.lastGeofenceLocation.isValid(location.latitude, location.longitude))
		{
			// 有効範囲外であるので、データ更新
			Log.d(TAG, String.format("update geofence location %f", remoteServices.lastGeofenceLocation.distance(location.latitude, location.longitude)));
			lastFetchedTime = System.currentTimeMillis();
			updateGeoFenceLocations(RemoteServices.getInstance(this.ctx).getGeoFenceLocations(location));

		} else {
			Log.d(TAG, String.format("pending update geofence location %f", remoteServices.lastGeofenceLocation.distance(location.latitude, location.longitude)));
		}
	}
	/**
	 * Skips both the 5-second throttle and the hour check and leaves their timestamps unchanged;
	 * does nothing before the first position is known.
	 */
	public void forceGeofenceLocation()
	{
		if (this.lastLocation != null) {
			// 前回時間位置から、更新を即座に行う
			updateGeoFenceLocations(RemoteServices.getInstance(this.ctx).getGeoFenceLocations(this.lastLocation));
		}
	}

	/**
	 * volatile so the double-checked locking in getInstance publishes a fully constructed object.
	 */
	static volatile GeoLocationManager theInstance;
	
	public static GeoLocationManager getInstance(Context context)
	{
		if (theInstance == null) {
			synchronized (GeoLocationManager.class) {
				// A null context never creates the instance, so callers passing null only get an
				// existing manager, or null if none exists yet.
				if (theInstance == null && context != null) {
					theInstance = new GeoLocationManager(context);
				}
			}
		}
		return theInstance;
	}

	/**
	 * Logs only when both a position and cached fence data exist.
	 */
	void dumpGeoFenceLocations()
	{
		if (this.lastLocation != null) {
			RemoteServices remoteServices = RemoteServices.getInstance(this.ctx);
			if (remoteServices != null && remoteServices.lastGeofenceLocation != null) {
				Log.d(TAG, "== GEOLOCATION ==");
				remoteServices.lastGeofenceLocation.dumpLocations(this.lastLocation.latitude, this.lastLocation.longitude);
			}
		}
	}

	/**
	 * Returns an empty string when no position or no cached fence data exists.
	 */
	public String debugGeoFenceLocations() {
		StringBuffer buffer = new StringBuffer();
		if (this.lastLocation != null) {
			RemoteServices remoteServices = RemoteServices.getInstance(this.ctx);
			if (remoteServices != null && remoteServices.lastGeofenceLocation != null) {
				Log.d(TAG, "== GEOLOCATION ==");
				String s = remoteServices.lastGeofenceLocation.debugDump(this.lastLocation.latitude, this.lastLocation.longitude);
				buffer.append(s);
			}
		}
		return buffer.toString();
	}
}
