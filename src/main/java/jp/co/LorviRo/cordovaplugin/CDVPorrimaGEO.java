/*
 * Bridges a Cordova web app to a geolocation and push-notification library. initialize configures
 * the library, requests the location permissions and starts its location service. execute
 * dispatches the JavaScript actions, running most of them on the UI thread and answering through
 * their CallbackContext. Notification payloads arrive as Bundles and reach JavaScript by calling
 * named global functions through the shared static gWebView. Until JavaScript sends the "ready"
 * action, porrimaPlugReady stays false, so payloads are parked in notificationStack or tempPayload
 * and MainActivity is launched; "ready" then drains the stack, and timers poll for the touched
 * payload. onDestroy resets gWebView and the ready flag, so the next activity instance starts
 * over.
 */
package jp.co.LorviRo.cordovaplugin;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiConfiguration.AuthAlgorithm;
import android.net.wifi.WifiConfiguration.GroupCipher;
import android.net.wifi.WifiConfiguration.KeyMgmt;
import android.net.wifi.WifiConfiguration.PairwiseCipher;
import android.net.wifi.WifiConfiguration.Protocol;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.content.pm.ShortcutInfoCompat;
import android.support.v4.content.pm.ShortcutManagerCompat;
import android.support.v4.graphics.drawable.IconCompat;
import android.util.Log;

import com.google.android.gms.location.LocationRequest;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.velvenia.geoon.library.geolocation.GeoLocationService;
import jp.co.velvenia.geoon.library.geolocation.GeoRecommendManager;
import jp.co.velvenia.geoon.library.geolocation.NotificationHistory;
import jp.co.velvenia.geoon.library.geolocation.PreferenceManager;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.LOG;
import org.apache.cordova.PermissionHelper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CDVPorrimaGEO extends CordovaPlugin {
    /**
     * Shared by the static send methods, which run without a plugin instance. It is set at the end
     * of initialize and nulled in onDestroy. setTriggerOnNotificationTouchReceived and
     * setTriggerOnNotificationSaved check it for null before use.
     */
    public static CordovaWebView gWebView;
    private static String TAG = "CDVPorrimaGEO";
    /**
     * Becomes true only when JavaScript calls the "ready" action, and false again in onDestroy. It
     * decides whether payloads are delivered at once or queued and polled for.
     */
    public static Boolean porrimaPlugReady = false;
    /**
     * Request code passed to PermissionHelper; onRequestPermissionResult ignores results that
     * carry any other code.
     */
    private final static int MY_PERMISSIONS_REQUEST_LOCATION = 61011;
    /**
     * The last plugin instance that ran initialize; the "ready" drain calls showWifiView through
     * it.
     */
    public static CDVPorrimaGEO instance;
    /**
     * Payload Bundles waiting for the "ready" action. They come from initialize (a tapped launch
     * intent) and from sendNotification (a payload arriving before ready). The list is created by
     * whichever adds first and cleared after "ready" has handled every entry.
     */
    private static ArrayList<Bundle> notificationStack;
    /**
     * Starts true and flips with onPause and onResume; isBackground exposes it.
     */
    private static boolean inBackground = true;
    /**
     * SharedPreferences key that records addShortcut has already run once.
     */
    private static final String CREATEKEY_SHORTCUT = "CreatedShortcut";
    public static int RESULT_CODE = 42;
    public SharedPreferences pref;
    /**
     * Payload of the latest touched notification, written by touchSendNotification and read again
     * by each retry of setTriggerOnNotificationTouchReceived. A newer touch therefore replaces a
     * payload that is still waiting to be delivered.
     */
    private static JSONObject tempPayload = null;

    /**
     * Names of global JavaScript functions. The static senders build strings such as
     * javascript:PorrimaGEO.insertNotificationData( JSON.stringify({...}) ) and pass them to
     * sendJavascript.
     */
    public static String insertNotificationData        = "PorrimaGEO.insertNotificationData";
    public static String onNotificationTouchReceived   = "PorrimaGEO.onNotificationTouchReceived";
    public static String onNotificationSaved           = "PorrimaGEO.onNotificationSaved";


    // on create activity - once
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        Log.d(TAG, "==> CDVPorrimaGEO initialize");

        // context must be set before setBuildInfo and setSDKAPIUrl, which both read it.
        context = cordova.getActivity().getApplicationContext();
        pref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);

        // setBuildInfo runs first because it may switch porrimaApiDomain to the staging domain for
        // debug or "stg" builds, and setSDKAPIUrl then builds the config URL from that domain.
        setBuildInfo();
        setSDKAPIUrl(); //server setup

        // Extras of the intent that launched the activity; a tapped notification carries its
        // payload here.
        final Bundle extras = cordova.getActivity().getIntent().getExtras();


        // Published before the background task below, because the payloads it queues are later
        // handed to instance.showWifiView by the "ready" action.
        instance = this;


        // Runs on Cordova's thread pool, so the bundle is queued asynchronously, after initialize
        // may already have returned.
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                // Only launch intents with more than one extra are examined, and of those only
                // ones holding porrima_message_id are queued. The added tap flag marks the payload
                // as coming from a tapped notification.
                if (extras != null && extras.size() > 1) {
                    Log.d(TAG, "psy step1 initialize "+ extras.size());
                    if ( notificationStack == null ) {
                        notificationStack = new ArrayList<Bundle>();
                    }
                    if (extras.containsKey("porrima_message_id")) {
                        Log.d(TAG, "psy getThreadPool : "+ extras.toString());

                        extras.putBoolean("tap",true);
                        notificationStack.add(extras);
                    }
                }
            }
        });


        // ISO3166 国コードの設定
        GeoLocationService.setCountryCode(cordova.getContext(), "jp");

        // From API 23, location permissions are granted at runtime. The service starts now only if
        // all three are held; otherwise it starts from onRequestPermissionResult once they are
        // granted. Older versions grant them at install, so the service starts directly.
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            if(this.hasPermisssion()){
                GeoLocationService.startService(this.context);
            }else{
                PermissionHelper.requestPermissions(this, MY_PERMISSIONS_REQUEST_LOCATION, this.permissions);
            }
        } else {
            GeoLocationService.startService(this.context);
        }


        // Battery-optimization prompt, then three FCM topic subscriptions. gWebView is published
        // last, so the null-checking static senders wait until initialization has finished.
        showDozeModeDialog();
        FirebaseMessaging.getInstance().subscribeToTopic("mytopic");
        FirebaseMessaging.getInstance().subscribeToTopic("android");
        FirebaseMessaging.getInstance().subscribeToTopic("all");

        CDVPorrimaGEO.gWebView = webView;
    }

    /**
     * Opens the system screen that asks to exempt the app from battery optimization, at most once
     * per install. The preference is switched to SHOWED before the screen opens, so it is not
     * shown again even if the user declines. It is skipped below API 26 and when the app is
     * already exempt.
     */
    private void showDozeModeDialog(){
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        if (PreferenceManager.getInstance(context).getDozeMode() == PreferenceManager.NOT_SHOWED_DOZE_MODE_OFF_DIALOG) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

            if (!pm.isIgnoringBatteryOptimizations(context.getPackageName())) {
                PreferenceManager.getInstance(context).setDozeMode(PreferenceManager.SHOWED_DOZE_MODE_OFF_DIALOG);
                Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + context.getPackageName()));
                // NEW_TASK is needed because the activity is started from the application context
                // rather than from an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        }
    }

    // Shows a notice that closes the app for every denied location permission, and starts the
    // location service once all of them are granted
    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        // Each denied entry opens its own dialog, so two denied permissions give two stacked
        // dialogs, and pressing OK on any of them finishes the activity.
        if(requestCode == MY_PERMISSIONS_REQUEST_LOCATION){
            if (grantResults.length > 0) {
                for (int i = 0; i < grantResults.length; i++) {
                    if(grantResults[i] == PackageManager.PERMISSION_DENIED){
                        LOG.d(TAG, "onRequestPermissionsResult : " + permissions[i]);
                        new AlertDialog.Builder(this.cordova.getContext())
                                .setTitle("NOTICE")
                                .setMessage("Please grant authority.")
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        cordova.getActivity().finish();
                                    }
                                })
                                .show();

                    }
                }
            }
            // Rechecked as a whole rather than read from grantResults. The service starts only
            // when all three permissions are held, counting ones granted earlier.
            if (this.hasPermisssion()) {
                GeoLocationService.startService(this.context);
            }
        }

    }

    /**
     * Returns true for every action that passes the dispatch, known or not. For the runOnUiThread
     * actions it returns true before their Runnable has answered. It returns false only when an
     * exception escapes to the outer catch, which also reports the exception message as an error.
     */
    @Override
    public boolean execute(String action, final JSONArray args, final CallbackContext callbackContext)
            throws JSONException {
        Log.d(TAG, "==> CDVPorrimaGEO execute: " + action);
        try {
            // Marks JavaScript as ready, then replays every queued Bundle. Each is copied key by
            // key into JSON. An "openwifi" type opens the Wi-Fi screen with its geo_id; any other
            // type, including a missing one left as "", goes to insertNotificationData.
            if (action.equals("ready")) {
                porrimaPlugReady = true;
                if (notificationStack != null) {
                    for (Bundle b : notificationStack) {
                        Log.d(TAG, "psy step1 ready notificationStack" + b.toString());
                        JSONObject jo = new JSONObject();
                        Set<String> keys = b.keySet();
                        for (String key : keys) {
                            try {
                                jo.put(key,b.get(key));
                            } catch (JSONException e) {
                                // A key that cannot be stored stops the copy, but the keys put so
                                // far are still delivered.
                                break;
                            }
                        }

                        // Stays "" when the payload has no type, because getString throws and the
                        // catch only logs.
                        String type = "";
                        try {
                            type = jo.getString("type");
                        } catch (Exception e) {
                            Log.d(TAG,e.toString());
                        }
                        if( type.equals("openwifi") ){
                            instance.showWifiView(jo);
                        }else{
                            setPushDataSqlInsert(jo);
                        }
                    }
                    // Cleared after the loop, so a later "ready" call does not replay the same
                    // payloads.
                    notificationStack.clear();
                }
                // Answers "true" whether or not anything was queued.
                callbackContext.success("true");
            } else if(action.equals("getRemoteNotificationHistory")) {
                // The cast needs the first argument to arrive as an Integer. Any other type throws
                // ClassCastException, which the outer catch reports as an error.
                int push_id = (int) args.get(0);
                Log.d(TAG, "==> getRemoteNotificationHistory push_id: " + push_id);
                // A null result from the library is reported as failure; a non-null array is
                // logged with four-space indentation and returned.
                JSONArray result = GeoRecommendManager.getInstance().selectNotificationHistory(context, push_id);

                try {
                    if(result != null){
                        System.out.println("通知履歴の取得に成功しました");
                        System.out.println(result.toString(4));
                        callbackContext.success(result);
                    }else{
                        System.out.println("通知履歴の取得に失敗しました");
                        callbackContext.error("通知履歴の取得に失敗しました");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    callbackContext.error(e.toString());
                }
            } else if(action.equals("checkin")) {
                // Validates four required fields, then calls the library's checkin. A field
                // missing from the object makes getString throw, and the catch turns that into
                // "Error checkin".
                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Boolean isError = false;
                            JSONObject params = new JSONObject();
                            JSONObject jsonParams = args.getJSONObject(0);

                            // GROUPID & FACILITYID & LANG & ssid & apTags
                            String ssid = defaultValue(jsonParams.getString("ssid"),"");
                            String groupId = defaultValue(jsonParams.getString("groupCode"),"");
                            String facilityId = defaultValue(jsonParams.getString("facilityCode"),"");
                            String lang = defaultValue(jsonParams.getString("lang"),"");
                            String apTags = defaultValue(jsonParams.getString("apTags"),"");

                            // Every failed check writes the same "error" key. With several empty
                            // fields, the callback receives only the last message, in the order
                            // ssid, groupCode, facilityCode, apTags.
                            if(ssid.equals("")){
                                isError = true;
                                params.put("error", "ssidを設定してください。");
                            }

                            if(groupId.equals("")){
                                isError = true;
                                params.put("error", "groupCodeを設定してください。");
                            }

                            if(facilityId.equals("")){
                                isError = true;
                                params.put("error", "facilityCodeを設定してください。");
                            }

                            if(apTags.equals("")){
                                isError = true;
                                params.put("error", "apTagsを設定してください。");
                            }

                            // lang is stored only when given. The checkin call below reads the
                            // stored language, which may come from an earlier setProfile or
                            // checkin.
                            if(!lang.equals("")){
                                PreferenceManager.getInstance(context).setLang(lang);
                            }

                            Boolean res = false;
                            if(isError){
                                callbackContext.error(params);
                            }else{
                                res = GeoRecommendManager.getInstance().checkin(ssid, groupId, facilityId, PreferenceManager.getInstance(context).getLang(), apTags);
                                if (res) {
                                    // A successful checkin forces the geofences to refresh before
                                    // success is reported.
                                    GeoRecommendManager.getInstance().forceUpdateGeoFence(context);
                                    callbackContext.success();
                                } else {
                                    params.put("error", "Error checkin");
                                    callbackContext.error(params);
                                }
                            }
                        }catch(Exception e) {
                            callbackContext.error("Error checkin");
                            Log.d(TAG, "\tError checkin");
                        }
                    }
                });
            } else if(action.equals("setProfile")) {
                JSONObject params = new JSONObject();
                cordova.getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            JSONObject jsonParams = args.getJSONObject(0);
                            Log.d(TAG, jsonParams.toString());

                            // Missing keys throw and end in "Error setProfile". JSON null or empty
                            // values become "" and are stored as such, lang included, unlike in
                            // checkin.
                            String nationality = defaultValue(jsonParams.getString("nationality"),"");
                            String country_id = defaultValue(jsonParams.getString("countryId"),"");
                            String gender = defaultValue(jsonParams.getString("gender"),"");
                            String birthyear = defaultValue(jsonParams.getString("birthyear"),"");
                            String lang = defaultValue(jsonParams.getString("lang"),"");

                            // Preferences are written before the server call, so they keep the new
                            // values even when saveParamsToServer returns false.
                            PreferenceManager.getInstance(context).setNationality(nationality);
                            PreferenceManager.getInstance(context).setCountry_id(country_id);
                            PreferenceManager.getInstance(context).setGender(gender);
                            PreferenceManager.getInstance(context).setBirthyear(birthyear);
                            PreferenceManager.getInstance(context).setLang(lang);

                            JSONObject params = new JSONObject();
                            // The server payload uses the key country_id, while the incoming
                            // object and getProfile use countryId.
                            params.put("nationality", nationality);
                            params.put("country_id", country_id);
                            params.put("gender", gender);
                            params.put("birthyear", birthyear);
                            params.put("lang", lang);
                            Boolean result = GeoRecommendManager.getInstance().saveParamsToServer(params);
                            if(result){
                                callbackContext.success();
                            }else{
                                callbackContext.error("Error setProfile");
                            }
                        }catch(Exception e) {
                            callbackContext.error("Error setProfile");
                        }
                    }
                });
            } else if(action.equals("getProfile")) {
                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // defaultValue turns null or "null" preference values into "", so each
                            // string field is present in the result.
                            String nationality = defaultValue(PreferenceManager.getInstance(context).getNationality(),"");
                            String country_id = defaultValue(PreferenceManager.getInstance(context).getCountry_id(),"");
                            String gender = defaultValue(PreferenceManager.getInstance(context).getGender(),"");
                            String birthyear = defaultValue(PreferenceManager.getInstance(context).getBirthyear(),"");
                            String lang = defaultValue(PreferenceManager.getInstance(context).getLang(),"");

                            // These go into the object as read; if either Boolean is null,
                            // JSONObject.put removes that key.
                            Boolean canSendLocation = PreferenceManager.getInstance(context).getCanSendLocation();
                            Boolean canPushNotification = PreferenceManager.getInstance(context).getCanPushNotification();

                            JSONObject params = new JSONObject();
                            params.put("nationality", nationality);
                            params.put("countryId", country_id);
                            params.put("gender", gender);
                            params.put("birthyear", birthyear);
                            params.put("lang", lang);
                            params.put("sendLocation", canSendLocation);
                            params.put("pushNotification", canPushNotification);

                            callbackContext.success(params);

                            Log.d(TAG, "\tsetProfile: " + params.toString());
                        }catch(Exception e) {
                            callbackContext.error("Error setProfile");
                            Log.d(TAG, "\tError setProfile");
                        }
                    }
                });
            } else if(action.equals("canSendLocation")) {
                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // args.getBoolean accepts a boolean or the strings "true"/"false";
                            // anything else throws and is reported as an error.
                            Boolean isEnable = args.getBoolean(0);
                            PreferenceManager.getInstance(context).setCanSendLocation(isEnable);
                            callbackContext.success();
                        }catch(Exception e) {
                            callbackContext.error("Error canSendLocation");
                            Log.d(TAG, "\tError canSendLocation");
                        }
                    }
                });
            } else if(action.equals("canPushNotification")) {
                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Boolean isEnable = args.getBoolean(0);
                            PreferenceManager.getInstance(context).setCanPushNotification(isEnable);

                            // Only enabling refreshes the geofences; disabling just stores the
                            // flag.
                            if(isEnable){
                                GeoRecommendManager.getInstance().forceUpdateGeoFence(context);
                            }

                            callbackContext.success();
                        }catch(Exception e) {
                            callbackContext.error("Error canPushNotification");
                            Log.d(TAG, "\tError canPushNotification");
                        }
                    }
                });
            } else if(action.equals("setDistanceFilter")) {
                // accepted, nothing to do
            } else if(action.equals("getTerminalId")) {
                cordova.getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        try {

                            String terminal_id = GeoRecommendManager.getInstance().getTerminalId(context);

                            JSONObject params = new JSONObject();
                            params.put("terminalId", terminal_id);
                            callbackContext.success(params);
                            Log.d(TAG, "\tterminalId: " + terminal_id);
                        }catch(Exception e) {
                            callbackContext.error("Error get teminaId");
                            Log.d(TAG, "\tError get teminaId");
                        }
                    }
                });
            } else if(action.equals("notificationOn")) {
                cordova.getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            JSONObject jsonParams = args.getJSONObject(0);
                            // Both codes are required; a missing key throws and ends in the
                            // catch's error.
                            String group_id = jsonParams.getString("groupCode");
                            String facility_id = jsonParams.getString("facilityCode");

                            Boolean result = GeoRecommendManager.getInstance().notificationOn(context, group_id, facility_id);
                            if(result){
                                callbackContext.success();
                            }else{
                                callbackContext.error("Error notificationOn");
                            }
                        }catch(Exception e) {
                            callbackContext.error("Error notificationOn");
                        }
                    }
                });
            } else if(action.equals("notificationOff")) {
                cordova.getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            JSONObject jsonParams = args.getJSONObject(0);
                            String group_id = jsonParams.getString("groupCode");
                            String facility_id = jsonParams.getString("facilityCode");

                            // Failures here report the same "Error notificationOn" text as the
                            // notificationOn action.
                            Boolean result = GeoRecommendManager.getInstance().notificationOff(context, group_id, facility_id);
                            if(result){
                                callbackContext.success();
                            }else{
                                callbackContext.error("Error notificationOn");
                            }
                        }catch(Exception e) {
                            callbackContext.error("Error notificationOn");
                        }
                    }
                });
            } else if(action.equals("notificationStatus")) {
                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject jsonParams = args.getJSONObject(0);
                            String group_id = jsonParams.getString("groupCode");
                            String facility_id = jsonParams.getString("facilityCode");

                            // Renames the library's snake_case keys to camelCase. Each getString
                            // throws when its key is absent, which fails the whole call. A null
                            // result is answered with an empty object rather than an error.
                            JSONObject params = GeoRecommendManager.getInstance().notificationStatus(context, group_id, facility_id);
                            if(params != null){
                                params.put("terminalId", params.getString("terminal_id"));
                                params.remove("terminal_id");

                                params.put("groupCode", params.getString("group_code"));
                                params.remove("group_code");

                                params.put("facilityCode", params.getString("facility_code"));
                                params.remove("facility_code");

                                params.put("updateDate", params.getString("update_date"));
                                params.remove("update_date");
                            }else{
                                params = new JSONObject();
                            }
                            callbackContext.success(params);
                            Log.d(TAG, "\tnotificationStatus: " + params.toString());
                        }catch(Exception e) {
                            callbackContext.error("Error notificationStatus");
                        }
                    }
                });
            } else if(action.equals("notificationList")) {
                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONArray resultArray = new JSONArray();
                            // Each row is rebuilt with camelCase keys and only these five fields;
                            // a row missing any of them makes the whole list fail.
                            JSONArray list = GeoRecommendManager.getInstance().notificationList(context);
                            for(int idx=0; idx<list.length(); idx=idx+1) {
                                JSONObject params = new JSONObject();
                                params.put("terminalId", list.getJSONObject(idx).getString("terminal_id"));
                                params.put("groupCode", list.getJSONObject(idx).getString("group_code"));
                                params.put("facilityCode", list.getJSONObject(idx).getString("facility_code"));
                                params.put("state", list.getJSONObject(idx).getInt("state"));
                                params.put("updateDate", list.getJSONObject(idx).getString("update_date"));

                                resultArray.put(params);
                            }
                            callbackContext.success(resultArray);
                        }catch(Exception e) {
                            callbackContext.error("Error notificationList");
                        }
                    }
                });
            } else if(action.equals("getToken")) {
                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // If this returns null, JSONObject.put drops the key and JavaScript
                            // receives an empty object.
                            String token = FirebaseInstanceId.getInstance().getToken();
                            JSONObject result = new JSONObject();
                            result.put("token", token);
                            callbackContext.success(result);
                            Log.d(TAG, "\tToken: " + token);
                        } catch (Exception exception) {
                            Log.d(TAG, "\tError retrieving token");
                            callbackContext.error(exception.toString());
                        }
                    }
                });
            } else if(action.equals("getWifiInfo")) {
                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {

                            JSONObject result = new JSONObject();

                            // try to get ssid from cordova
                            Context mContext = cordova.getContext().getApplicationContext();
                            WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
                            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                            List<WifiConfiguration> wifiConfigurationList = wifiManager.getConfiguredNetworks();
                            // On API 27 and later, the SSID comes from the configured network
                            // whose networkId matches the current connection; with no match, the
                            // result has neither ssid nor bssid. Below 27, or when the configured
                            // list is null or empty, both values come straight from WifiInfo.
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1){
                                if (wifiConfigurationList != null) {
                                    JSONArray wifiInfoList = new JSONArray();
                                    for (WifiConfiguration conf : wifiConfigurationList) {
                                        // toJSON is used here only to read SSID and networkId back
                                        // out of each configuration.
                                        wifiInfoList.put(toJSON(conf));
                                    }

                                    if (wifiInfoList.length()>0){
                                        for(int i=0; i<wifiInfoList.length(); i++){
                                            JSONObject data = wifiInfoList.getJSONObject(i);
                                            if(data.getInt("networkId") == wifiInfo.getNetworkId()) {
                                                result.put("ssid", data.getString("SSID"));
                                                result.put("bssid", wifiInfo.getBSSID());
                                                break;
                                            }
                                        }
                                    } else {
                                        result.put("ssid", wifiInfo.getSSID());
                                        result.put("bssid", wifiInfo.getBSSID());
                                    }
                                } else {
                                    result.put("ssid", wifiInfo.getSSID());
                                    result.put("bssid", wifiInfo.getBSSID());
                                }
                            } else {
                                result.put("ssid", wifiInfo.getSSID());
                                result.put("bssid", wifiInfo.getBSSID());
                            }

                            callbackContext.success(result);
                        } catch (Exception exception) {
                            Log.d(TAG, "\tError getToken");
                            callbackContext.error(exception.toString());
                        }

                    }
                });
            } else if(action.equals("setBadgeNumber")) {
                cordova.getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            JSONObject jsonParams = args.getJSONObject(0);
                            // badgeCount must be an integer field of the first argument;
                            // ShortcutBadger applies it to the launcher icon badge.
                            int badgeCount = jsonParams.getInt("badgeCount");
                            ShortcutBadger.applyCount(context, badgeCount);
                            callbackContext.success();
                        } catch (Exception e) {
                            e.printStackTrace();
                            callbackContext.error(e.toString());
                          }
                    }
                 });
            } else if(action.equals("addShortcut")) {
                cordova.getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            // only once: skip if CREATEKEY_SHORTCUT is already set
                            if (getParameterBool(CREATEKEY_SHORTCUT, false)) {
                                callbackContext.success();
                                return;
                            } else {
                                // pinned shortcut on API 25+, launcher broadcast below
                                setParameterBool(CREATEKEY_SHORTCUT, true);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                                    ShortcutManagerCompat.requestPinShortcut(context, setShortcutsLevel25after(), null);
                                } else {
                                    setShortcutsLevel25before();
                                }
                            }
                            callbackContext.success();
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.d(TAG, "\tError addShortcut");
                            callbackContext.error(e.toString());
                        }
                    }
                });
            } else if (action.equals("getBuildInfo")) {

                // buildInfo is whatever setBuildInfo stored; it stays an empty object when no
                // BuildConfig class was found.
                callbackContext.success(this.buildInfo);
            } else if (action.equals("testLocalNotoficationSend")) {
                // The first argument's fields become the notification map, as POIHandler builds it.
                JSONObject jsonParams = args.getJSONObject(0);
                Map<String, String> map = new HashMap<String, String>();
                Iterator<String> keys = jsonParams.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    map.put(key, jsonParams.getString(key));
                }
                // nextInt(50) + 1 gives an id from 1 to 50: a draw of 0 becomes "1" and 49 becomes
                // "50". The same id is put in the map and passed as the first argument.
                String porrimaMessageID = Integer.toString(new Random().nextInt(50) + 1);
                map.put("porrima_message_id", porrimaMessageID);
                POIHandler.instance.sendNotification(porrimaMessageID, context, null, map);
                callbackContext.success();
            } else if (action.equals("testLocalNotificationHistoryClear")) {
                // Clears the step-on POI history that NotificationHistory keeps.
                NotificationHistory.shared(context).clearStepOnPoiHistory();
                callbackContext.success();
            } else if (action.equals("showWifiView")) {
                // Opens the Wi-Fi screen without a geo_id extra.
                showWifiView(null);
            }

            return true;
        } catch(Exception e) {
            Log.d(TAG, "ERROR: onPluginAction: " + e.getMessage());
            callbackContext.error(e.getMessage());
            return false;
        }
    }

    /**
     * Starts WifiActivity and passes the payload's geo_id as intent_key_geo_id when a payload is
     * given. A payload without geo_id makes getString throw before startActivity, so the error is
     * logged and no screen opens.
     */
    public void showWifiView(JSONObject jo) {
        try {
            Intent wifiIntent = new Intent(context, WifiActivity.class);
            wifiIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            if (jo != null) {
                wifiIntent.putExtra("intent_key_geo_id", jo.getString("geo_id"));
            }
            cordova.getActivity().startActivity( wifiIntent );
        } catch(Exception e) {
            Log.d(TAG, "showWifiView error - "+e.toString());
        }
    }

    /**
     * Flattens a WifiConfiguration into JSON, turning each BitSet of allowed algorithms into an
     * object of named booleans; null input returns null.
     */
    private static JSONObject toJSON(WifiConfiguration w) throws JSONException
    {
        if (w == null)
        {
            return null;
        }

        JSONObject o = new JSONObject();
        o.put("BSSID", w.BSSID);
        o.put("SSID", w.SSID);
        JSONObject ato = new JSONObject();
        ato.put("LEAP", w.allowedAuthAlgorithms.get(AuthAlgorithm.LEAP));
        ato.put("OPEN", w.allowedAuthAlgorithms.get(AuthAlgorithm.OPEN));
        ato.put("SHARED", w.allowedAuthAlgorithms.get(AuthAlgorithm.SHARED));
        o.put("allowedAuthAlgorithms", ato);
        JSONObject gco = new JSONObject();
        gco.put("CCMP", w.allowedGroupCiphers.get(GroupCipher.CCMP));
        gco.put("TKIP", w.allowedGroupCiphers.get(GroupCipher.TKIP));
        gco.put("WEP104", w.allowedGroupCiphers.get(GroupCipher.WEP104));
        gco.put("WEP40", w.allowedGroupCiphers.get(GroupCipher.WEP40));
        o.put("allowedGroupCiphers", gco);
        JSONObject kmo = new JSONObject();
        kmo.put("IEEE8021X", w.allowedKeyManagement.get(KeyMgmt.IEEE8021X));
        kmo.put("NONE", w.allowedKeyManagement.get(KeyMgmt.NONE));
        kmo.put("WPA_EAP", w.allowedKeyManagement.get(KeyMgmt.WPA_EAP));
        kmo.put("WPA_PSK", w.allowedKeyManagement.get(KeyMgmt.WPA_PSK));
        o.put("allowedKeyManagement", kmo);
        JSONObject pco = new JSONObject();
        pco.put("CCMP", w.allowedPairwiseCiphers.get(PairwiseCipher.CCMP));
        pco.put("NONE", w.allowedPairwiseCiphers.get(PairwiseCipher.NONE));
        pco.put("TKIP", w.allowedPairwiseCiphers.get(PairwiseCipher.TKIP));
        o.put("allowedPairwiseCiphers", pco);
        JSONObject pto = new JSONObject();
        pto.put("RSN", w.allowedProtocols.get(Protocol.RSN));
        pto.put("WPA", w.allowedProtocols.get(Protocol.WPA));
        o.put("allowedProtocols", pto);
        o.put("hiddenSSID", w.hiddenSSID);
        o.put("networkId", w.networkId);
        // JSONObject.NULL keeps the key present, since putting a plain null would remove it.
        o.put("preSharedKey", w.preSharedKey == null ? JSONObject.NULL : w.preSharedKey);
        // An unknown status maps to null, and put with null removes the key, so "status" is then
        // absent.
        o.put("status", toStringWifiConfigurationStatus(w.status));

        JSONArray wep = new JSONArray();
        // Null WEP slots become JSON null, so each key keeps its index in the array.
        for(String str: w.wepKeys){
            if(str==null){
                wep.put(JSONObject.NULL);
            }else{
                wep.put(str);
            }
        }
        o.put("wepKeys", wep);
        o.put("wepTxKeyIndex", w.wepTxKeyIndex);

        return o;
    }

    /**
     * Looks up a resource in the app's own package by type and name, such as ("drawable", "icon");
     * Resources.getIdentifier returns 0 when nothing matches.
     */
    public int getResId(String defType, String defName) {
        Activity act = this.cordova.getActivity();
        String pkgName = act.getPackageName();
        return act.getResources().getIdentifier(defName, defType, pkgName);
    }

    /**
     * Empty until setBuildInfo succeeds; getBuildInfo returns it as it is.
     */
    private JSONObject buildInfo = new JSONObject();
    /**
     * Collects version, package name, label and the debug/stg flags into buildInfo. For debug or
     * staging builds it also switches porrimaApiDomain before setSDKAPIUrl reads it.
     */
    public void setBuildInfo() {
        PackageManager pm;
        try {
            pm = context.getPackageManager();
            String pkgName = this.cordova.getActivity().getPackageName();

            CharSequence appName = "";
            try {
                PackageInfo pi = pm.getPackageInfo(pkgName, PackageManager.GET_ACTIVITIES);
                if (pi.applicationInfo != null) {
                    appName = pi.applicationInfo.loadLabel(pm);
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            Class buildClass = null;

            // Determine the debug flag through the package to get around problems with library and plugin projects
            try {
                // BuildConfig is looked up first under the application package and then under the
                // package of the activity class; the two differ when the application id differs
                // from the code package.
                buildClass = Class.forName(pkgName +".BuildConfig");
            } catch (ClassNotFoundException e) {
                // Ignore for now..
            }

            if (buildClass == null) {
                String packageName = this.cordova.getActivity().getClass().getPackage().getName();
                try {
                    buildClass = Class.forName(packageName +".BuildConfig");
                } catch (ClassNotFoundException e) {
                    // With no BuildConfig in either package, the method returns early, leaving
                    // buildInfo empty and porrimaApiDomain at its default.
                    return;
                }
            }

            JSONObject build = new JSONObject();
            try {
                // DEBUG is read by reflection as a static field; for static fields, getBoolean
                // ignores the object passed to it.
                boolean isDebug = buildClass.getField("DEBUG").getBoolean(buildClass);
                // A package name that contains "stg" anywhere, for example com.example.stg, counts
                // as staging.
                boolean isStg = pkgName.indexOf("stg") != -1;

                build.put("version", pm.getPackageInfo(context.getPackageName(),0).versionName);
                build.put("packageName", pkgName);
                build.put("appName", appName);
                build.put("debug", isDebug);
                build.put("stg", isStg);
                if ( isDebug || isStg ) {
                    this.porrimaApiDomain = "https://staging.geo-api.example/behavior/";
                }
                // api records the domain actually in use, the staging one for debug or stg builds
                // and the default otherwise.
                build.put("api", this.porrimaApiDomain);
                this.buildInfo = build;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    // Builds the pinned shortcut info for API 25+
    public ShortcutInfoCompat setShortcutsLevel25after() {
        try {
            Context context = cordova.getActivity().getApplicationContext();
            PackageManager pm = context.getPackageManager();
            // The label is read through labelRes. If the label is not a string resource, getString
            // throws, the catch prints it, and the method returns null.
            String appName = context.getString(context.getApplicationInfo().labelRes);

            String pkgName = this.cordova.getActivity().getPackageName();

            Intent intent = new Intent();
            // The shortcut targets the running Cordova activity class, opened as a new task with
            // everything above it cleared.
            intent.setClassName(pkgName, this.cordova.getActivity().getClass().getName());
            intent.setAction(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

            ApplicationInfo pi =  pm.getApplicationInfo(pkgName, PackageManager.GET_META_DATA);

            IconCompat resource = IconCompat.createWithResource(context, pi.icon);
            // The fixed id means every request refers to the same shortcut.
            return new ShortcutInfoCompat.Builder(context, "jtgconnect_shortcut")
                    .setActivity(intent.getComponent())
                    .setShortLabel(appName)
                    .setLongLabel(appName)
                    .setIcon(resource)
                    .setIntent(intent)
                    .build();
        } catch(Exception e){
            e.printStackTrace();
        }
	  	return null;
	  }

    /**
     * For launchers before API 25: broadcasts the INSTALL_SHORTCUT intent with the app label, the
     * icon of the resolved activity and a launch intent for the current activity. Whether a
     * shortcut appears is up to the launcher that receives the broadcast.
     */
    public void setShortcutsLevel25before() {
        Context context = cordova.getActivity().getApplicationContext();
        PackageManager pm = context.getPackageManager();
        Intent intent = new Intent();

        Log.d(TAG, this.cordova.getActivity().getClass().getName());
        intent.setClassName(this.cordova.getActivity().getPackageName(), this.cordova.getActivity().getClass().getName());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

          //创建实现需要的信息
          Intent addShortcutIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
          //是否允许重复创建
          addShortcutIntent.putExtra("duplicate", false);
          //快捷方式的标题
          addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, context.getString(context.getApplicationInfo().labelRes));
          //快捷方式icon
          Intent.ShortcutIconResource icon = Intent.ShortcutIconResource.fromContext(context, pm.resolveActivity(intent, 0).activityInfo.applicationInfo.icon);
          addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);

          //设置Intent
          addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
          //发送广播通知创建快捷方式
          context.sendBroadcast(addShortcutIntent);

	  }

    /**
     * apply writes to disk asynchronously, but getParameterBool sees the new value at once.
     */
    public void setParameterBool(String key, boolean set) {
        SharedPreferences.Editor e = pref.edit();
        e.putBoolean(key, set);
        e.apply();
    }

    public boolean getParameterBool(String key, boolean defaultValue) {
        return pref.getBoolean(key, defaultValue);
    }

    /**
     * True only when every entry of permissions is held; the first missing one returns false.
     */
    @Override
    public boolean hasPermisssion() {
        for(String p : permissions)
        {
            if(!PermissionHelper.hasPermission(this, p))
            {
                return false;
            }
        }
        return true;
    }
    /**
     * The three permissions requested at startup and checked by hasPermisssion.
     */
    String[] permissions = {
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS
    };

    // -------------------------
    // My Plugin Internal Methods
    // -------------------------

    private Context context;
    /**
     * Default API domain; setBuildInfo may replace it before setSDKAPIUrl reads it.
     */
    private String porrimaApiDomain = "https://geo-api.example/";

    /*
    如果变量是Null或无定义 返回默认值
    */
    public static String defaultValue(String key, String defaultValue){
        // The literal "null" counts as missing because org.json's getString returns "null" for a
        // JSON null. For example, {"gender": null} gives "null" here and then the default "". A
        // missing key makes getString throw before this is ever called.
        if(key == null || key.equals("") || key.equals("null")){
            return defaultValue;
        }
        return key;
    }


    /**
     * Stores the config URL, built as the current domain plus v1/config/android. It also sets
     * fixed location settings: high-accuracy priority, an interval of 15000, a trigger count of 5,
     * and the notification channel name.
     */
    private void setSDKAPIUrl() {
        String api_domain = porrimaApiDomain;
        Log.d(TAG, "API URL - "+api_domain);
        String CONFIG_URL = api_domain+"v1/config/android";
        Log.d(TAG, "CONFIG URL - "+CONFIG_URL);
        PreferenceManager.getInstance(context).setConfigURL(CONFIG_URL);

        PreferenceManager.getInstance(context).setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        PreferenceManager.getInstance(context).setInterval(15000L);
        PreferenceManager.getInstance(context).setLocationTriggerCount(5);
        PreferenceManager.getInstance(context).setNotificationChannelName("Location Notices");
    }



    /**
     * Returns the decoded text after "next_id=" up to the first "_". For example,
     * "p%3Fnext_id%3D42_7" decodes to "p?next_id=42_7" and yields "42". A URL without
     * "next_id=" yields "".
     */
    public static String getLocalId(String url){
        String value = "";
        try {
            // URLDecoder turns '+' into a space; a malformed '%' escape throws
            // IllegalArgumentException, which this catch does not cover.
            String decodedURL = URLDecoder.decode(url, "UTF-8");
            if (decodedURL.indexOf("next_id=") < 0) {
                return value;
            }
            // 8 is the length of "next_id=", so idx1 points just past it. The rest is split on
            // "_", so "next_id=42" gives "42" and "next_id=_5" gives "".
            int idx1 = decodedURL.indexOf("next_id=") + 8;
            int idx2 = decodedURL.length();
            String localId = decodedURL.substring(idx1, idx2);
            String[] s = localId.split("_");
            return s[0];
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * Passes the payload to insertNotificationData through gWebView, embedding the object as a
     * JSON literal in the script text, then schedules onNotificationSaved.
     */
    public static void setPushDataSqlInsert(JSONObject jo) {
        String js = "javascript:" + insertNotificationData + "( JSON.stringify(" + jo.toString() +") )";
        CDVPorrimaGEO.gWebView.sendJavascript(js);
        setTriggerOnNotificationSaved();
    }

    /**
     * Handles a tapped notification. It launches MainActivity when JavaScript is not ready, stores
     * the payload in tempPayload, and waits for ready before calling onNotificationTouchReceived.
     * Unlike sendNotification, it does not use notificationStack.
     */
    public static void touchSendNotification(Bundle b, Context context) {
        Log.d(TAG, "psy touchSendNotification : isBackground start " + isBackground());

        Log.d(TAG, "psy touchSendNotification : isPorrimaReady start " + CDVPorrimaGEO.isPorrimaReady());
          // The launch intent carries no payload; delivery relies on tempPayload and the polling
          // below.
          if (!CDVPorrimaGEO.isPorrimaReady()) {
              String packageName = context.getPackageName();
              Intent launchIntent = new Intent(Intent.ACTION_MAIN);
              launchIntent.setComponent(new ComponentName(packageName, packageName + ".MainActivity"));
              launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP	|
                                    Intent.FLAG_ACTIVITY_NEW_TASK	|
                                    Intent.FLAG_ACTIVITY_SINGLE_TOP );
              context.startActivity(launchIntent);
          }

          JSONObject jo = new JSONObject();
          Set<String> keys = b.keySet();
          for (String key : keys) {
              try {
                  jo.put(key,b.get(key));
              } catch (JSONException e) {
                 Log.d(TAG, "psy step3 error1: " + e.toString());
                 // A key that cannot be stored drops the whole touch and leaves tempPayload
                 // unchanged.
                 return;
              }
          }
          tempPayload = jo;
          CDVPorrimaGEO.waitTouchPorrimaReady();
    }

    /**
     * Polls every 500 ms with a fresh Timer, with no limit, until JavaScript has sent "ready".
     * Each Timer is cancelled when it fires, so its thread ends.
     */
    public static void waitTouchPorrimaReady() {
        Log.d(TAG, "psy waitTouchPorrimaReady");
        if(CDVPorrimaGEO.porrimaPlugReady) {
            // Once ready, the hand-off still goes through setTriggerOnNotificationTouchReceived,
            // which keeps retrying until gWebView is set.
            setTriggerOnNotificationTouchReceived();
        } else {
            final Timer timer = new Timer();
            TimerTask tt = new TimerTask(){
                @Override
                public void run(){
                    // Cancelling inside run ends this Timer's thread after the task finishes; the
                    // recursive call creates a new Timer for the next try.
                    timer.cancel();
                    waitTouchPorrimaReady();//再帰的に呼ぶ
                }
            };
            timer.schedule(tt, 500);
        }
    }

    /**
     * Delivers a received payload. Before ready, it is queued in notificationStack, MainActivity
     * is started, and the "ready" action later replays it. Once ready, non-openwifi payloads go
     * straight to insertNotificationData, and openwifi ones are only logged here.
     */
    public static void sendNotification(Bundle b, Context context) {
        Log.d(TAG, "psy step3 : isBackground start " + isBackground());

        Log.d(TAG, "psy step3 : isPorrimaReady start " + CDVPorrimaGEO.isPorrimaReady());
        if (!CDVPorrimaGEO.isPorrimaReady()) {
            String packageName = context.getPackageName();
            if ( notificationStack == null ) {
                notificationStack = new ArrayList<>();
            }
            notificationStack.add(b);

            Intent launchIntent = new Intent(Intent.ACTION_MAIN);
            launchIntent.setComponent(new ComponentName(packageName, packageName + ".MainActivity"));
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP	|
                                  Intent.FLAG_ACTIVITY_NEW_TASK	|
                                  Intent.FLAG_ACTIVITY_SINGLE_TOP );
            // Cordova's activity reads this extra and moves its task to the back, so the app is
            // started without coming to the front.
            launchIntent.putExtra("cdvStartInBackground",true);
            Log.d(TAG, "psy step3 : not porrimaPlugReady "+ launchIntent.toString() );

            context.startActivity(launchIntent);
        } else {
            Log.d(TAG, "psy step3 : porrimaPlugReady ");

            JSONObject jo = new JSONObject();
            Set<String> keys = b.keySet();
            for (String key : keys) {
                try {
                    jo.put(key,b.get(key));
                } catch (JSONException e) {
                   Log.d(TAG, "psy step3 error1: " + e.toString());
                   // A key that cannot be stored drops the whole payload, unlike the "ready"
                   // drain, which keeps the keys copied so far.
                   return;
                }
            }

            String type = "";
            try {
                type = jo.getString("type");
            } catch (Exception e) {
                Log.d(TAG, e.toString() );
            }
            if ( type.equals("openwifi") ) {
                Log.d(TAG, "sendNotification - " + jo.toString());
            } else {
                String js = "javascript:" + insertNotificationData + "( JSON.stringify(" + jo.toString() +") )";
                CDVPorrimaGEO.gWebView.sendJavascript(js);
                setTriggerOnNotificationSaved();
            }
        }
    }

    public static boolean isPorrimaReady() {
        return CDVPorrimaGEO.porrimaPlugReady;
    }

    public static boolean isBackground() {
        return CDVPorrimaGEO.inBackground;
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Log.d(TAG, "psy step4 : onNewIntent "+ intent.toString() );
        Bundle extras = intent.getExtras();
        if (extras != null) {
            if (extras.containsKey("porrima_message_id")) {
            }
        }
    }

    /**
     * true on pause and false on resume, so the flag follows the activity lifecycle.
     */
    @Override
    public void onPause(boolean multitasking) {
        CDVPorrimaGEO.inBackground = true;
    }

    @Override
    public void onResume(boolean multitasking) {
        CDVPorrimaGEO.inBackground = false;

        // Each resume forces a geofence refresh.
        GeoRecommendManager.getInstance().forceUpdateGeoFence(context);
    }

    @Override
    public void onDestroy(){
        // Clearing the statics keeps the null-checking senders from using a web view that is gone;
        // the next initialize and "ready" set them again.
        super.onDestroy();
        Log.d(TAG,"psy onDestroy");

        CDVPorrimaGEO.gWebView = null;
        CDVPorrimaGEO.porrimaPlugReady = false;
    }


    /**
     * Retries every 500 ms on a new Timer, with no limit, until JavaScript is ready and gWebView
     * is set. tempPayload is read afresh on each try, so the latest touch is the one sent.
     */
    public static void setTriggerOnNotificationTouchReceived() {
        Log.d(TAG, " setTriggerOnNotificationTouchReceived - " + tempPayload.toString());
        String js = "javascript:" + onNotificationTouchReceived + "( JSON.stringify(" + tempPayload.toString() +") )";
        if(CDVPorrimaGEO.porrimaPlugReady && CDVPorrimaGEO.gWebView != null){
            CDVPorrimaGEO.gWebView.sendJavascript(js);
        } else {
            TimerTask tt = new TimerTask(){
                @Override
                public void run(){
                    setTriggerOnNotificationTouchReceived();//再帰的に呼ぶ
                }
            };
            Timer timer = new Timer();
            timer.schedule(tt, 500);
        }
    }

    /**
     * Fires onNotificationSaved once, 200 ms later on a Timer thread. This happens only if
     * JavaScript is ready and gWebView is set when the method is called; otherwise nothing is sent
     * and there is no retry.
     */
    public static void setTriggerOnNotificationSaved() {
        if(CDVPorrimaGEO.porrimaPlugReady && CDVPorrimaGEO.gWebView != null){
            TimerTask tt = new TimerTask(){
                @Override
                public void run(){
                    String js = "javascript:" + onNotificationSaved + "()";
                    CDVPorrimaGEO.gWebView.sendJavascript(js);
                }
            };
            Timer timer = new Timer();
            timer.schedule(tt, 200);
        }

    }

    /**
     * Maps the three known WifiConfiguration.Status codes to their names; any other value gives
     * null.
     */
    private static String toStringWifiConfigurationStatus(int status) {
        switch(status) {
            case WifiConfiguration.Status.CURRENT:
                return "CURRENT";
            case WifiConfiguration.Status.DISABLED:
                return "DISABLED";
            case WifiConfiguration.Status.ENABLED:
                return "ENABLED";
            default:
                return null;
        }
    }

}
