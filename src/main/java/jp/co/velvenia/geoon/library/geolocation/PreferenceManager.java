/*
 * Keeps location-tracking settings, user profile fields and server endpoint settings in one shared
 * Tray AppPreferences store, each under its own constant key. getInstance must run before any
 * accessor, because it lazily creates the static store that every getter and setter except
 * getAppId reads or writes through. Each setter writes one key, and each getter reads that key
 * back with a fixed default when nothing is stored. Categories are the one value converted: they
 * are saved as a comma-joined string and parsed back into a JSONArray of integers.
 */
package jp.co.velvenia.geoon.library.geolocation;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.location.LocationRequest;

import java.util.List;

import net.grandcentrix.tray.AppPreferences;

import org.json.JSONArray;

public class PreferenceManager {

	private static final String KEY_CATEGORIES="01c89baa-828c-47a1-a3f9-7bf69139db2a";	// POIカテゴリーID
	private static final String KEY_PREFERENCE = "ffef3c4b-c71e-4a79-9689-2c77d61385d7";
	private static final String KEY_NATIONALITY = "e8c3ef8a-aeb9-4c9e-af57-77008ebd3eb1";		// 国籍
	private static final String KEY_COUNTRY = "99673b95-c433-4325-a187-2229e71c7505";	// 国ID
	private static final String KEY_GENDER = "165214e5-7087-46ce-9419-2c4c7d790f7d";	// 性別
	private static final String KEY_AGE = "7942a0ec-b37d-44f1-9c4b-ba2942f78bb6";		// 生年
	private static final String KEY_LANG = "a802f9bb-2c61-4c14-85bc-819ce5a1285f";	// 言語
	private static final String KEY_CAN_SEND_LOCATION = "b2b024e1-dce4-4bba-a7ff-878c668431b5";	// 位置情報送信可否
	private static final String KEY_CAN_PUSH_NOTIFICATION = "1cb580b8-a007-4f7f-b539-f3ddf4582c6e";	// プッシュ通知可否
	private static final String KEY_PRIORITY = "048e7d65-c11b-470b-b45c-1d127b5f5106";
	private static final String KEY_FASTEST_INTERVAL = "624ebdcf-35f2-4364-be6b-ce2d5884eba9";
	private static final String KEY_INTERVAL = "a00a5e42-3857-4ea0-bac8-dd970c321fb2";
	private static final String KEY_SMALLEST_DISPLACEMENT = "690f28d8-de46-41e7-9741-30134d473113";
	private static final String KEY_LOCATION_TRIGGER_COUNT = "91f781fe-5245-42c4-892c-1d1968007212";
	private static final String KEY_CONFIG_URL = "f036de2f-c5bc-4562-b5b7-c5705358cf56";
	private static final String TAG = "PreferenceManager";
	private static final String KEY_PROFILE_URL = "f2c21ebb-1892-49e1-bd8f-163111de12a2";
	private static final String KEY_CHECKIN_URL = "8dcea306-9527-45d1-904e-6547bac41dd8";
	private static final String KEY_NOTIFICATION_HISTORY_URL = "b1994942-84cc-4cd5-850e-75746ed2e82b";
	private static final String KEY_CURRENT_POI_INFO = "b188c263-6d71-4416-9be8-827491d4f820";
	private static final String KEY_NOTIFICATION_URL = "dcabf901-d1c2-496c-bf14-af0f49cd04f3";
	private static final String KEY_DEVICE_TOKEN_URL = "524b3b02-3f71-4cd5-a383-8133f84d4a9d";
	private static PreferenceManager instance = new PreferenceManager();
	private static final String KEY_DOZE_SETTING_OFF = "3E8CEAA5-A0E6-4919-877F-C0569027DE4F";
	private static final String KEY_NOTIFICATION_CHANNEL_NAME = "E47FE907-3B0C-4115-9B91-81C3BE695696";

    /**
     * Codes for setDozeMode; getDozeMode returns the first one when nothing has been stored.
     */
    public static int NOT_SHOWED_DOZE_MODE_OFF_DIALOG = 0;
    public static int SHOWED_DOZE_MODE_OFF_DIALOG = 1;

	/**
	 * Stays null until the first getInstance call, so any accessor used before that call would
	 * throw a NullPointerException.
	 */
	static AppPreferences pref;
	
	/**
	 * Builds the store only on the first call, so later calls reuse it whatever Context they pass.
	 * Every call returns the same eagerly created instance.
	 */
	public static PreferenceManager getInstance(Context context) {
		if (pref == null) {
			pref = new AppPreferences(context);
		}
		return instance;
	}

	/**
	 * Stored as text, so for example [3, 12] becomes "3,12".
	 */
	public void setCategories(List<Integer> categories) { pref.put(KEY_CATEGORIES, android.text.TextUtils.join(",", categories)); }
	public JSONArray getCategories() {
		JSONArray jArray = new JSONArray();
		// An unset key gives "", which splits into no entries, so the result is an empty
		// JSONArray.
		String[] strArray = TextUtils.split(pref.getString(KEY_CATEGORIES,""),",");
		for (int i = 0; i < strArray.length; i++) {
			// Each entry must parse as an integer; a non-numeric piece makes Integer.valueOf throw
			// NumberFormatException.
			jArray.put(Integer.valueOf(strArray[i]));
		}
		return jArray;

	}

	public void setNationality(String nationality) { pref.put(KEY_NATIONALITY, nationality); }
	public String getNationality() { return pref.getString(KEY_NATIONALITY,""); }

	public void setCountry_id(String id) { pref.put(KEY_COUNTRY, id); }
	public String getCountry_id() { return pref.getString(KEY_COUNTRY,""); }

	public void setGender(String gender) { pref.put(KEY_GENDER, gender); }
	public String getGender() { return pref.getString(KEY_GENDER,""); }

	public void setBirthyear(String age) { pref.put(KEY_AGE, age); }
	public String getBirthyear() { return pref.getString(KEY_AGE,""); }

	public void setLang(String lang) { pref.put(KEY_LANG, lang); }
	public String getLang() { return pref.getString(KEY_LANG,""); }

	public void setCanSendLocation(boolean b) { pref.put(KEY_CAN_SEND_LOCATION, b); }
	/**
	 * Both flags read false until their setters store true.
	 */
	public boolean getCanSendLocation() { return pref.getBoolean(KEY_CAN_SEND_LOCATION, false); }

	public void setCanPushNotification(boolean b) { pref.put(KEY_CAN_PUSH_NOTIFICATION, b); }
	public boolean getCanPushNotification() { return pref.getBoolean(KEY_CAN_PUSH_NOTIFICATION, false); }

	public void setPriority(int priority) { pref.put(KEY_PRIORITY, priority); }
	/**
	 * An unset priority falls back to the Play services balanced power accuracy constant.
	 */
	public int getPriority() { return pref.getInt(KEY_PRIORITY, LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY); }

	public void setFastestInterval(long fastestInterval) { pref.put(KEY_FASTEST_INTERVAL, fastestInterval); }
	/**
	 * The default is 5000 (5 * 1000), half the default returned by getInterval.
	 */
	public long getFastestInterval() { return pref.getLong(KEY_FASTEST_INTERVAL, 5 * 1000); }

	public void setInterval(long interval) { pref.put(KEY_INTERVAL, interval); }
	public long getInterval() { return pref.getLong(KEY_INTERVAL, 10 * 1000); }

	public void setSmallestDisplacement(float s) { pref.put(KEY_SMALLEST_DISPLACEMENT, s); }
	public float getSmallestDisplacement() { return pref.getFloat(KEY_SMALLEST_DISPLACEMENT, 75.0f); }

	public void setLocationTriggerCount(int c) { pref.put(KEY_LOCATION_TRIGGER_COUNT, c); }
	public int getLocationTriggerCount() { return pref.getInt(KEY_LOCATION_TRIGGER_COUNT, 10); }

	public void setConfigURL(String url) { pref.put(KEY_CONFIG_URL, url); }
	/**
	 * An unset key yields a built-in endpoint, so setConfigURL is only needed to override it.
	 */
	public String getConfigURL() { return pref.getString(KEY_CONFIG_URL, "http://203.0.113.10/behavior/v1/config"); }
	/**
	 * Fixed value, never read from or written to the store.
	 */
	public String getAppId() {return "00001";}

	// CurrentPoiInfo
	public void setCurrentPoiInfo(String poiInfo) { pref.put(KEY_CURRENT_POI_INFO, poiInfo); }
	public String getCurrentPoiInfo() { return pref.getString(KEY_CURRENT_POI_INFO,""); }

	public void setDozeMode(int mode) {
        pref.put(KEY_DOZE_SETTING_OFF, mode);
    }
	/**
	 * Until setDozeMode runs, this reports the dialog as not shown.
	 */
	public int getDozeMode() {
        return pref.getInt(KEY_DOZE_SETTING_OFF, NOT_SHOWED_DOZE_MODE_OFF_DIALOG);
    }

    public void setNotificationChannelName(String name) { pref.put(KEY_NOTIFICATION_CHANNEL_NAME, name); }

    /**
     * Falls back to a fixed Japanese channel name when none was stored.
     */
    public String getNotificationChannelName() {
        return pref.getString(KEY_NOTIFICATION_CHANNEL_NAME, "位置情報通知アプリ");
    }
}
