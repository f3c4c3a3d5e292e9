/*
 * Keeps a keyed facility list in memory, mirrored to a private JSON file and refreshed from a
 * remote version endpoint and list endpoint, and also fetches Wi-Fi records for a geo ID or a
 * location and joins the device to a network. Construction loads the cached file first and then
 * starts a refresh. The refresh asks for the version, downloads the list only when that version
 * differs from the one in memory, swaps the list in under the instance lock, stamps the time in
 * shared preferences and rewrites the file. updateFacilityList runs the same refresh at most once
 * an hour, and both Wi-Fi queries pass an OnWifiSolrListener a filtered list of WifiSolrDTO, or an
 * empty list when the response is null.
 */
package jp.co.velvenia.geoon.library.geolocation.wifi;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.co.velvenia.geoon.library.geolocation.PreferenceManager;
import jp.co.velvenia.geoon.library.geolocation.RemoteServices;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class WifiSDKManager {
	/* file field */
	private SharedPreferences pref = null;
	private Context ctx;
	private WifiManager wifiManager = null;
	/**
	 * Version of the list in memory, set only after a successful download and never read from the
	 * file, so it is null after construction and the first version check always downloads the
	 * list.
	 */
	private String currentFacilityListVersion;

	/* data field */
	private JSONObject facilityList = new JSONObject();

	/* url for get info */
	private final static String FACILITY_LIST_URL = "https://facility-api.example/api/facility/list.php?secret_key=YOUR_SECRET_KEY"; // 広域施設情報
	private final static String FACILITY_VERSION_URL = "https://facility-api.example/api/facility/version.php?secret_key=YOUR_SECRET_KEY";
	/**
	 * Preference key for the epoch milliseconds of the last stamped refresh, read by
	 * isUpdateTiming and written by setPreMillis.
	 */
	private final static String PRE_UPDATE_LIST_TIME_KEY = "pre_update_list_time";

	/* interfaces */
	public interface OnWifiSolrListener {
		/**
		 * Receives the parsed records with facility code "999" removed, or an empty list when the
		 * server response is null.
		 */
		void completionHandler(List<WifiSolrDTO> wifiInfos);
	}

	/* constructor */
	public WifiSDKManager(Context ctx) {
		this.ctx = ctx;
		// The preferences file is named after the class's simple name, "WifiSDKManager".
		this.pref = ctx.getSharedPreferences(this.getClass().getSimpleName(), Context.MODE_PRIVATE);
		this.wifiManager = (WifiManager)ctx.getSystemService(Context.WIFI_SERVICE);
		this.init();
	}

	/* private methods */
	/**
	 * 初期化処理
	 */
	private void init()
	{
		// Loading comes first so a cached list is available while the asynchronous refresh, which
		// is started here without the hourly check, is still running.
		this.loadFacilityListLocal();
		this.forceUpdateFacilityList();
	}

	/**
	 * ローカルに広域施設情報を保存するファイルのパスを返す
	 * @return
	 */
	private File facilityListFilePath() {
		return ctx.getFileStreamPath("facilityInfoList.json");
	}

	/**
	 * 広域施設情報をファイルからメモリにロード。ファイルが存在しない場合は何もしない
	 */
	private void loadFacilityListLocal() {
		// With no file, the list stays the empty object from the field initialiser.
		if(!facilityListFilePath().exists()) {
			return;
		}
		try(
			BufferedReader reader = new BufferedReader(
				new InputStreamReader(
					new FileInputStream(facilityListFilePath()), "UTF-8"));) {
			StringBuilder content = new StringBuilder();
			// Reading one line ahead puts a newline between lines but not after the last, so the
			// file "a\nb\n" becomes "a\nb".
			String line = reader.readLine();
			String nextLine = reader.readLine();
			while (line != null) {
				content.append(line);
				if (nextLine != null) content.append("\n");
				line = nextLine;
				nextLine = reader.readLine();
			}
			facilityList = new JSONObject(content.toString());
		} catch (Exception ex) {
			// On a read or parse failure the error is logged and the list already in memory stays
			// as it was.
			Log.e(WifiSDKManager.class.getSimpleName(), ex.getMessage(), ex);
		}
	}

	/**
	 * ファイルに広域施設情報を保存
	 */
	private void saveFacilityListLocal() throws IOException {
		try (
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(facilityListFilePath()),"UTF-8"));) {
			writer.write(facilityList.toString());
		} catch (Exception ex) {
			// Write errors are logged here and not passed on to the caller.
			Log.e(WifiSDKManager.class.getSimpleName(), ex.getMessage(), ex);
		}
	}
	
	/**
	 * 広域施設情報のjsonObjectを構築しながら、nullの値を取り除く<br>
	 * 備考：<br>
	 *  1. jsonObjectはnullをサポートしていない<br>
	 *  2. jsonObject.putによるnullのjsonObjectへの設定は可能だが、json.toString()の結果がnullではなく"null"となる
	 */
	private JSONObject clean(JSONObject json) {
		// Builds a new object and recurses into nested objects, so {"a":null,"b":{"c":null,"d":1}}
		// becomes {"b":{"d":1}}; arrays are copied as they are, with any nulls inside them kept.
		final JSONObject result = new JSONObject();
		for (Iterator<String> iterator = json.keys(); iterator.hasNext(); ) {
			String key = iterator.next();
			Object value = json.opt(key);
			if (value == null)
				continue;
			try {
				// The empty branch leaves the key out of the result.
				if (value.equals(JSONObject.NULL)) {//null
				} else if (value instanceof JSONObject) {
					result.put(key, this.clean((JSONObject) value));// deep clone
				} else {
					result.put(key, value);
				}
			} catch (JSONException ex) {
				Log.e(WifiSDKManager.class.getSimpleName(), ex.getMessage(), ex);
			}
		}
		return result;
	}

	/**
	 * @return 広域施設情報
	 */
	public JSONObject getFacilityList() {
		// Uses the same lock as the refresh, but returns the shared object itself, so callers see
		// a list that a later refresh replaces rather than edits.
		synchronized(this) {
			return this.facilityList;
		}
	}

	/**
	 * 広域施設情報を更新するための処理
	 */
	public void updateFacilityList() {
		if (!this.isUpdateTiming()) {
			return;
		}

		this.forceUpdateFacilityList();
	}

	/**
	 * 広域施設情報を更新する（強制）
	 */
	private void forceUpdateFacilityList() {
		new RemoteAsync(new RemoteAsync.OnRemoteAsyncListener() {
			@Override
			public void completionHandler(String response) {
				// A null version response ends the refresh without changing anything.
				if(response == null){
					return;
				}

				try {
					JSONObject versionJson = new JSONObject(response);
					// A missing "facilityListVersion" key throws JSONException, which is logged
					// below.
					String latestVersion = versionJson.getString("facilityListVersion");
					if (WifiSDKManager.this.facilityList == null
						|| WifiSDKManager.this.currentFacilityListVersion == null
						|| !WifiSDKManager.this.currentFacilityListVersion.equals(latestVersion)) {
						new RemoteAsync(new RemoteAsync.OnRemoteAsyncListener() {
							@Override
							public void completionHandler(String response) {

								try {
									// Any failure while parsing, including a null response, is
									// caught below and logged, and the old list and timestamp are
									// kept.
									JSONObject listJson = new JSONObject(response);
									JSONArray facilities = listJson.getJSONArray("facilityList");
									JSONObject latestFacilityList = new JSONObject();
									for (int idx = 0; idx < facilities.length(); idx++) {
										JSONObject facility = facilities.getJSONObject(idx);
										// Each facility is stored under "section_id-id", so
										// section "3" and id "12" give "3-12"; a later entry with
										// the same key replaces the earlier one.
										latestFacilityList.put(String.format("%s-%s", facility.getString("section_id"), facility.getString("id")), facility);
									}
									// The list, its version and the timestamp are stored under the
									// same lock that getFacilityList uses. The file write happens after
									// the lock is released.
									synchronized (WifiSDKManager.this) {
										WifiSDKManager.this.facilityList = WifiSDKManager.this.clean(latestFacilityList);
										WifiSDKManager.this.currentFacilityListVersion = latestVersion;
										// The timestamp is stamped only when a new list is stored,
										// not when the version is unchanged.
										WifiSDKManager.this.setPreMillis();
									}
									// The file is written outside the lock, so readers are not
									// held up by file input and output.
									WifiSDKManager.this.saveFacilityListLocal();
								} catch (Exception ex){
									Log.e(WifiSDKManager.class.getSimpleName(), ex.getMessage(), ex);
								}
							}
						}).execute(FACILITY_LIST_URL, "GET", "{}");
					}
				} catch (JSONException e) {
					Log.e(WifiSDKManager.class.getSimpleName(), e.getMessage(), e);
				}
			}}).execute(FACILITY_VERSION_URL, "GET", "{}");
	}

	/**
	 * 広域施設情報が更新タイミングか否かを判断する（1時間毎に更新）
	 */
	private boolean isUpdateTiming() {
		// A value of 0 means that no refresh time has been stored yet.
		final long pre = pref.getLong(PRE_UPDATE_LIST_TIME_KEY, 0);
		if (pre == 0) {
			// The first call stamps the current time and allows a refresh.
			this.setPreMillis();
			return true;
		}
		final long current = new Date().getTime();
		// The refresh is due only when more than one hour has passed: a stamp at 10:00 gives false
		// at 10:59 (3,540,000 ms) and at exactly 11:00, and true at 11:00:01.
		return (current - pre) <= 1 * 3600 * 1000 ? false : true;
	}

	/**
	 * 広域施設情報リスト更新時間を保存の保存処理
	 */
	private void setPreMillis() {
		SharedPreferences.Editor editor = pref.edit();
		long millis = System.currentTimeMillis();
		editor.putLong(PRE_UPDATE_LIST_TIME_KEY, millis);
		// commit writes to disk before returning.
		editor.commit();
	}

	/**
	 * Parses a JSON array of Wi-Fi records and drops those with facility code "999"; if parsing
	 * fails partway, the records parsed before the failure are still returned.
	 */
	private List<WifiSolrDTO> postProcessGetWifiList(String resp) {
		this.getFlyingWifiInfos();
		List<WifiSolrDTO> resultInfos = new ArrayList<WifiSolrDTO>();
		if (resp == null)
			return resultInfos;

		try {
			JSONArray wifiListJSON = new JSONArray(resp);
			for(int i=0; i<wifiListJSON.length(); i++){
				JSONObject obj = wifiListJSON.getJSONObject(i);
				WifiSolrDTO dto = new WifiSolrDTO(obj);
				if ("999".equals(dto.getFacility_code())) continue;
				resultInfos.add(dto);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return resultInfos;
	}

	/**
	 * geoidからwifiリスト取得
	 **/
	public void getWifiInfoWithGeoID(final String geoID, final OnWifiSolrListener listener)
	{
		RemoteServices serve = RemoteServices.getInstance(ctx);
		final String WIFI_LIST_URL = serve.getWifiInfoWithGeoIDURL(geoID);
		new RemoteAsync(new RemoteAsync.OnRemoteAsyncListener() {
			@Override
			public void completionHandler(String response) {
				if(response == null){
					listener.completionHandler(new ArrayList<WifiSolrDTO>());
					return;
				}
				listener.completionHandler(postProcessGetWifiList(response));
			}
		}).execute(WIFI_LIST_URL, "GET", "{}");
	}

	/**
	 * 緯度経度から周りのWifiリスト取得
	 **/
	public void getWifiListFromSolrImpl(final LatLng latLng, final int length, final OnWifiSolrListener listener)
	{
		RemoteServices serve = RemoteServices.getInstance(ctx);
		final String WIFI_LIST_URL = serve.getWifiListFromSolrURL(latLng, length);
		// If building the parameters fails, the request is sent with the body "{}".
		String postParam = "{}";
		try {
			JSONObject param = new JSONObject();
			param.put("terminal_id", serve.getTerminalID());
			param.put("app_id", PreferenceManager.getInstance(ctx).getAppId());
			postParam = param.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		new RemoteAsync(new RemoteAsync.OnRemoteAsyncListener() {
			@Override
			public void completionHandler(String response) {
				if(response == null){
					listener.completionHandler(new ArrayList<WifiSolrDTO>());
					return;
				}
				listener.completionHandler(postProcessGetWifiList(response));
			}
		}).execute(WIFI_LIST_URL, "POST", postParam);
	}

	/**
	 * ssidとpasswordを利用し、アンドロイド端末のWifiに接続する
	 * @return 接続成功の場合
	 */
	public boolean connectWifiWithSSID(String ssid, String password) {
		WifiConfiguration wifiConfig = new WifiConfiguration();
		// WifiConfiguration expects plain-text SSIDs and keys wrapped in double quotes, so "cafe"
		// becomes "\"cafe\"".
		wifiConfig.SSID = String.format("\"%s\"", ssid);
		// A null or empty password configures an open network, and any other value configures
		// WPA-PSK.
		if (password == null || password.equals("")) {
			// オープン
			wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		} else {
			wifiConfig.preSharedKey = String.format("\"%s\"", password);
			wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
		}
		// addNetwork returns -1 when the network is rejected; true only means that enabling was
		// requested, because the result of enableNetwork is not checked.
		int netId = this.wifiManager.addNetwork(wifiConfig);
		if (netId != -1) {
			this.wifiManager.enableNetwork(netId, true);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 周辺のWifi情報
	 */
	public Map<String, ScanResult> getFlyingWifiInfos() {
		Map<String, ScanResult> flyingWifis = new HashMap<String, ScanResult>();
		// When Wi-Fi is not enabled, the method returns an empty map without scanning.
		if (this.wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
			// startScan only requests a scan, so getScanResults returns the most recent results
			// already available.
			this.wifiManager.startScan();
			for (ScanResult ap : this.wifiManager.getScanResults()) {
				Log.d("wifiscan", String.format("SSID: %s, frequency: %d, level: %d", ap.SSID, ap.frequency, ap.level));
				// Only the first result for each SSID is kept, and later access points that share
				// the name are ignored.
				if (!flyingWifis.containsKey(ap.SSID)) {
					flyingWifis.put(ap.SSID, ap);
				}
			}
		}
		return flyingWifis;
	}

}
