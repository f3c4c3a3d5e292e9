/*
 * Client for a JSON-over-HTTP backend. A lazily created singleton loads a config object from the
 * configured config URL, and the per-endpoint URLs in that config's "api" section drive most later
 * calls. The token, profile, check-in, location and geofence senders build a JSON body that
 * carries the persisted terminal id and app id, POST it through postJson, and report null or false
 * on failure instead of throwing. The config is fetched once in the background at construction. It
 * is fetched again on the calling thread when it is missing or when the stored fetch time is more
 * than 24 hours old. Geofence requests also carry a hash issued by the server and the drained POI
 * trace queue, and they cache the last geofence answer.
 */
package jp.co.velvenia.geoon.library.geolocation;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.StrictMode;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteServices {
    static final String TAG = "RemoteServices";

    /**
     * Context kept for the whole life of the singleton and used for every preferences lookup and
     * PreferenceManager call.
     */
    Context ctx;
    /**
     * Preferences file that holds only the time of the last config fetch.
     */
    SharedPreferences pref;

    /**
     * Written by the background setup task and read from caller threads, hence volatile. It stays
     * null until the first successful fetch, and isInitialized only tests it against null.
     */
    volatile JSONObject configObj;

    private static final String PRE_GET_CONFIG_TIME_KEY = "pre_get_config_time_key";

    /**
     * Hash taken from the "valid" block of the last geofence response and sent back with the next
     * geofence request. It is kept only in memory.
     */
    private String geofenceHash = "";

    /**
     * Last geofence answer. getGeoFenceLocations returns it when the server reports no change,
     * after overwriting its coordinates with the newest location.
     */
    public GeoFenceData lastGeofenceLocation = null;

    RemoteServices(Context ctx) {
        this.ctx = ctx;
        if (pref == null) {
            pref = ctx.getSharedPreferences("RemoteServices", Context.MODE_PRIVATE);
        }
        // Runs the first config fetch off the calling thread because setupConfig does network I/O.
        // Until it finishes, configObj stays null and every getXxxUrl method returns null.
        class BackgroundSetup extends AsyncTask<Void, Void, Void> {
            @Override
            protected Void doInBackground(Void... params) {
                setupConfig();
                return null;
            }
        }
        new BackgroundSetup().execute();
    }

    /**
     * Looks up key in the config's "api" object. Returns null when the config is not loaded yet,
     * the key is absent, or the value is not a valid URL. A null URL passed on to postJson makes
     * postRequest fail inside its catch, so the request just yields null.
     */
    URL getApiURL(String key) {
        try {
            if (configObj != null) {
                JSONObject apis = configObj.getJSONObject("api");
                return new URL(apis.getString(key));
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    URL getGeoLocationUrl() {
        return getApiURL("geolocation");
    }

    URL getGeoFenceUrl() {
        return getApiURL("geofence");
    }

    URL getProfileUrl() {
        return getApiURL("profile");
    }

    URL getDevicetokenUrl() {
        return getApiURL("devicetoken");
    }

    URL getCheckinUrl() {
        return getApiURL("checkin");
    }
    
    URL getNotificationStateUrl() {
        return getApiURL("notification_state");
    }
    
    URL getNotificationHistoryUrl() {
        return getApiURL("notification_history");
    }

    URL getWifiUrl() {
        return getApiURL("wifi");
    }

    /**
     * Polls configObj every 500 ms on the calling thread, blocking it, for at most 60 rounds; an
     * interrupt ends the wait early. Returns the config's "category_master" array, or null when
     * the config is still missing or has no such key.
     */
    public JSONArray getCategoryMaster() {
        // まだ JSON をとれてない場合は最大30秒待つ
        if (!isInitialized()) {
            int i = 0;
            while (i < 60) {
                try {
                    if (configObj != null) {
                        break;
                    }
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    break;
                }
                i++;
            }
        }
        if (isInitialized()) {
            try {
                return configObj.getJSONArray("category_master");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Fetches only when no config is held or the stored fetch time is over a day old. The time is
     * stored before the request, so a failed request still restarts the 24-hour window. With a
     * config already held, no retry happens until that window lapses; with no config, every call
     * tries again. A null response leaves the old config in place.
     */
    protected void setupConfig() {
        try {
            if (configObj == null || isGetConfigTiming()) {
                // コンフィグ取得日を更新する。
                setPreMillis(new Date().getTime());
                JSONObject requestObj = createJsonObject();
                // The request body is the base object from createJsonObject (terminalid,
                // environment) plus app_id.
                requestObj.put("app_id", PreferenceManager.getInstance(ctx).getAppId());
                JSONObject retObj = postJson(new URL(
                                PreferenceManager.getInstance(ctx).getConfigURL()
                        ), requestObj);
                if (retObj != null) {
                    this.configObj = retObj;
                }
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * コンフィグ取得すべきかのフラグ。初回か、最後にコンフィグ情報を取得してから 1日以上経過した場合に取得する。
     */
    private boolean isGetConfigTiming() {
        // A missing key reads as 0. The limit is 24*60*60*1000 = 86,400,000 ms and the comparison
        // is strict: a fetch exactly 86,400,000 ms ago is still fresh, and one ms later it is due.
        long preMillis = pref.getLong(PRE_GET_CONFIG_TIME_KEY, 0);

        // キーがないまたは値が0の場合のみ、初回とみなす。
        if (preMillis == 0) {
            // The first run records the current time here too, and setupConfig then overwrites it
            // with its own timestamp.
            setPreMillis(new Date().getTime());
            return true;
        }
        long nowMillis = new Date().getTime();
        // 24時間以上経過しているか
        if (24 * 60 * 60 * 1000 < nowMillis - preMillis) {
            return true;
        }

        return false;
    }

    /**
     * commit writes synchronously, so the new fetch time is stored before setupConfig starts its
     * network request.
     */
    private void setPreMillis(long millis) {
        SharedPreferences.Editor ed = pref.edit();
        ed.putLong(PRE_GET_CONFIG_TIME_KEY, millis);
        ed.commit();
    }

    /**
     * Base request body shared by the config, location and geofence calls. terminalid is the
     * persisted device id, and environment is "Android " followed by the OS release string.
     * Returns null only if a put fails.
     */
    protected JSONObject createJsonObject() {
        JSONObject obj = null;
        try {
            obj = new JSONObject();
            obj.put("terminalid", deviceId());
            obj.put("environment", "Android "+Build.VERSION.RELEASE);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return obj;
    }

    /**
     * Reads a preferences file separate from the config-time file and falls back to "jp" until
     * setCountryId has stored a value.
     */
    protected String countryId() {
        SharedPreferences pref = ctx.getSharedPreferences("s8DxjqTU93", Context.MODE_PRIVATE);
        return pref.getString("country", "jp");
    }

    public void setCountryId(String countryId) {
        SharedPreferences pref = ctx.getSharedPreferences("s8DxjqTU93", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = pref.edit();
        ed.putString("country", countryId);
        ed.commit();
    }

    /**
     * Generates a random UUID on first use, stores it, and returns that same value afterwards. The
     * terminal id therefore stays stable until the app's data is cleared, and every request body
     * and getTerminalID rely on it.
     */
    protected String deviceId() {
        SharedPreferences pref = ctx.getSharedPreferences("s8DxjqTU93", Context.MODE_PRIVATE);
        String deviceId = pref.getString("deviceId", null);
        if (deviceId != null) {
            return deviceId;
        }
        deviceId = UUID.randomUUID().toString();
        SharedPreferences.Editor ed = pref.edit();
        ed.putString("deviceId", deviceId);
        ed.commit();
        return deviceId;
    }

    public String getTerminalID() {
        return deviceId();
    }

    /**
     * Returns null when the request failed, the body is empty, or the body does not parse as a
     * JSON array; a JSON object body also yields null.
     */
    public static JSONArray postArray(URL url, JSONObject obj) {
        JSONArray ret = null;
        try {
            String str = post(url, obj);
            if (str != null && str.length() > 0) {
                ret = new JSONArray(str);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Same contract as postArray, but for an object body. Callers treat any non-null result as
     * success, so an empty 200 response counts as failure.
     */
    public static JSONObject postJson(URL url, JSONObject obj) {
        JSONObject ret = null;
        try {
            String str = post(url, obj);
            if (str != null && str.length() > 0) {
                ret = new JSONObject(str);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Turns a raw response stream into a value; getRequest catches anything this throws and
     * returns null.
     */
    public interface ResponseBodyConverter<T> {
        T convert(final InputStream inputStream) throws Exception;
    }

    /**
     * Reads the body as UTF-8 lines joined with no separator, so line breaks in the response are
     * dropped. An empty body gives "" rather than null.
     */
    public static String getRequest(final URL url, final JSONObject obj) {

        return getRequest(url, obj, new ResponseBodyConverter<String>() {
            @Override
            public String convert(InputStream inputStream) throws Exception {
                try (BufferedReader br = new BufferedReader(new InputStreamReader(
                        inputStream, "UTF-8"))) {

                    StringBuilder sb = new StringBuilder();
                    String line;

                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                    }

                    if (sb.length() > 0) {
                        Log.d(TAG, url.toString() + " : " + sb.toString());
                        return sb.toString();
                    } else {
                        return sb.toString();
                    }
                }
            }
        });
    }

    /**
     * Accepts the URL as a string; a malformed one is logged and yields null.
     */
    public static <U> U getRequest(String url, JSONObject obj, ResponseBodyConverter<U> converter) {

        try {
            return getRequest(new URL(url), obj, converter);
        } catch (MalformedURLException e) {
            Log.e(RemoteServices.class.getSimpleName(), e.getMessage(), e);
            return null;
        }

    }


    /**
     * Sends a GET with the same headers as postRequest and passes the body stream to converter.
     * The connection is disconnected in finally right after convert returns, so the converter must
     * read all it needs before returning. Any failure is logged and gives null, including an HTTP
     * error status, for which getInputStream throws.
     */
    public static <U> U getRequest(final URL url, final JSONObject obj, ResponseBodyConverter<U> converter) {

        U ret = null;

        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) url.openConnection();
            // Redirects are not followed, so a 3xx answer is handled as the response itself.
            conn.setInstanceFollowRedirects(false);
            conn.setRequestProperty("Accept-Language", "jp");
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            conn.setRequestProperty("X-GeoonToken", "YOUR_GEOON_TOKEN");
            conn.setRequestMethod("GET");

            InputStream inputStream = conn.getInputStream();
            ret = converter.convert(inputStream);
        } catch (ProtocolException e) {
            Log.e(RemoteServices.class.getSimpleName(), e.getMessage(), e);
        } catch (IOException e) {
            Log.e(RemoteServices.class.getSimpleName(), e.getMessage(), e);
        } catch (Exception e) {
            Log.e(RemoteServices.class.getSimpleName(), e.getMessage(), e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        return ret;
    }

    /**
     * POSTs obj.toString() as the body and returns the response text with line breaks removed.
     * Gives "" for an empty body and null on any exception; an HTTP error status makes
     * getInputStream throw, so that case also yields null.
     */
    public static String postRequest(URL url, JSONObject obj) {

        String ret = null;

        try {
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setInstanceFollowRedirects(false);
            conn.setRequestProperty("Accept-Language", "jp");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            conn.setRequestProperty("X-GeoonToken", "YOUR_GEOON_TOKEN");
            OutputStream os = conn.getOutputStream();
            PrintStream out = new PrintStream(os);
            out.print(obj.toString());
            // Closing the output stream completes the request body before the response is read.
            out.close();
            BufferedReader br = new BufferedReader(new InputStreamReader(
                    conn.getInputStream(), "UTF-8"));
            String line;
            StringBuilder sb = new StringBuilder();
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            if (sb.length() > 0) {
                Log.d(TAG, url.toString() + " : " + sb.toString());
                ret = sb.toString();
            } else {
                ret = sb.toString();
            }
            conn.disconnect();

        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }


    /**
     * Single path that both postArray and postJson go through to reach postRequest.
     */
    private static String post(URL url, JSONObject obj) {

        return postRequest(url, obj);
    }

    public boolean isInitialized() {
        return (this.configObj != null);
    }

    /**
     * Volatile so the double-checked locking in getInstance sees a fully built instance.
     */
    static volatile RemoteServices theInstance;

    /**
     * Creates the instance on the first call that has a non-null context. That first context is
     * kept for good and later ones are ignored; a call with null before any instance exists
     * returns null.
     */
    public static RemoteServices getInstance(Context context) {
        if (theInstance == null) {
            synchronized (RemoteServices.class) {
                if (theInstance == null && context != null) {
                    theInstance = new RemoteServices(context);
                }
            }
        }
        return theInstance;
    }

    public boolean sendToken(String token) {
        // permitAll lifts StrictMode checks for the calling thread so the blocking network call is
        // allowed even on the main thread. The policy stays in effect on that thread after return,
        // and the other senders below do the same.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                .permitAll().build();
        StrictMode.setThreadPolicy(policy);

        try {
            JSONObject obj = new JSONObject();
            obj.put("terminal_id", deviceId());
            obj.put("version", Build.VERSION.RELEASE);
            obj.put("device_token", token);
            obj.put("app_id", PreferenceManager.getInstance(ctx).getAppId());
            // Succeeds when the server returns any non-empty JSON object; its content is not
            // inspected.
            JSONObject ret = postJson(getDevicetokenUrl(), obj);
            if (ret != null) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean sendParams(JSONObject obj) {
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                .permitAll().build();
        StrictMode.setThreadPolicy(policy);

        try {
            // terminal_id and app_id are written into the caller's own object, so the object
            // passed in is changed.
            obj.put("terminal_id", deviceId());
            obj.put("app_id", PreferenceManager.getInstance(ctx).getAppId());
            JSONObject ret = postJson(getProfileUrl(), obj);
            if (ret != null) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean checkin(JSONObject obj) {
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                .permitAll().build();
        StrictMode.setThreadPolicy(policy);

        try {
            // Same pattern as sendParams, sent to the check-in URL; the caller's object gains
            // terminal_id and app_id.
            obj.put("terminal_id", deviceId());
            obj.put("app_id", PreferenceManager.getInstance(ctx).getAppId());
            JSONObject ret = postJson(getCheckinUrl(), obj);
            if (ret != null) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean sendLocations(List<GeoHistory.Location> locations) {
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                .permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // Runs setupConfig on this thread first, so this call may wait on a config fetch. Without
        // a config it returns false and sends nothing.
        setupConfig();
        if (isInitialized()) {
            try {
                PreferenceManager pm = PreferenceManager.getInstance(ctx);

                JSONObject obj = createJsonObject();
                obj.put("nationality", pm.getNationality());
                obj.put("country_id", pm.getCountry_id());
                obj.put("gender", pm.getGender());
                obj.put("birthyear", pm.getBirthyear());
                obj.put("lang", pm.getLang());
                JSONArray jlocations = new JSONArray();
                // One JSON object per location, in list order; an empty list sends an empty
                // "location" array.
                for (GeoHistory.Location l : locations) {
                    jlocations.put(l.toJsonObject());
                }
                obj.put("location", jlocations);
                obj.put("app_id", PreferenceManager.getInstance(ctx).getAppId());

                JSONObject ret = RemoteServices.postJson(getGeoLocationUrl(), obj);
                if (ret != null) {
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public JSONObject notificationWrapper(Context ctx, String url) {
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                .permitAll().build();
        StrictMode.setThreadPolicy(policy);

        try {
            JSONObject obj = new JSONObject();

            // Posts an empty JSON object to the given URL and returns the parsed response, or null
            // on failure.
            JSONObject ret = RemoteServices.postJson(new URL(url), obj);
            if (ret != null) {
                return ret;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public JSONArray notificationWrapperArray(Context ctx, String url) {
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                .permitAll().build();
        StrictMode.setThreadPolicy(policy);

        try {
            JSONObject obj = new JSONObject();

            // Array form of notificationWrapper: same empty body, with the response parsed as a
            // JSON array.
            JSONArray ret = RemoteServices.postArray(new URL(url), obj);
            if (ret != null) {
                return ret;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns null when no config is available or on any exception. Otherwise returns fresh
     * geofence data or the cached answer.
     */
    public GeoFenceData getGeoFenceLocations(GeoHistory.Location location) {
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                .permitAll().build();
        StrictMode.setThreadPolicy(policy);
        setupConfig();
        if (isInitialized()) {
            // Moves the cached answer to the current fix, so an unchanged answer still reports
            // where the device is now.
            if (lastGeofenceLocation != null) {
                lastGeofenceLocation.latitude = location.latitude;
                lastGeofenceLocation.longitude = location.longitude;
            }
            try {
                JSONObject obj = createJsonObject();
                // toJSONArray drains the trace queue, so each queued POI id goes out in only one
                // geofence request, even if that request fails.
                obj.put("trace", TracePoiId.getInstance().toJSONArray());
                JSONObject loc = new JSONObject();
                loc.put("lat", location.latitude);
                loc.put("lng", location.longitude);

                obj.put("location", loc);
                obj.put("lang", PreferenceManager.getInstance(ctx).getLang());
                obj.put("app_id", PreferenceManager.getInstance(ctx).getAppId());
                obj.put("hash", geofenceHash);
                JSONObject ret = RemoteServices.postJson(getGeoFenceUrl(), obj);
                // The "valid" block returns the next hash and an "eq" flag.
                if (ret != null && !ret.isNull("valid")) {
                    JSONObject valid = ret.getJSONObject("valid");
                    if (!valid.isNull("hash")) {
                        geofenceHash = valid.getString("hash");
                    }

                    // Only an "eq" that is present and not "1" replaces the cache. For example,
                    // "0" builds new GeoFenceData, while "1" or a missing "eq" falls through to
                    // the previous answer.
                    if ((!valid.isNull("eq")) && (!valid.getString("eq").equals("1"))) {
                        // 最後に送ったPOI情報の更新
                        PreferenceManager.getInstance(ctx).setCurrentPoiInfo(createLastPoiJson(location, ret));

                        lastGeofenceLocation = GeoFenceData.createFrom(ret);
                        return lastGeofenceLocation;
                    }
                }
                // Reached when the response is null, lacks "valid", or reports no change. The
                // result is null if no answer has been cached yet.
                return lastGeofenceLocation;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    /**
     * 送信した位置とレスポンスから表示用の情報を用意する
     */
    private String createLastPoiJson(GeoHistory.Location location, JSONObject retObj) {

        // Builds four parts: the local time as yyyy-MM-dd HH:mm:ss, a label line, "lat:<lat>
        // lng:<lng>", and then the whole response pretty-printed with 4-space indentation. Returns
        // null if the response cannot be printed.
        String outString = null;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            StringBuffer sb = new StringBuffer();

            String date = sdf.format(new Date());
            double lat = location.latitude;
            double lng = location.longitude;

            sb.append(date + "\n");
            sb.append("現在位置:\n");
            sb.append("lat:" + lat + " lng:" + lng + "\n");
            sb.append(retObj.toString(4));


            outString = sb.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return outString;
    }

    /**
     * The base URL must end in "/". Example: lat 35.5, lng 139.25, radius 500 give
     * "<base>all/all/35.500000/139.250000/500/searchwifi", with a dot as decimal separator in
     * every locale. Returns null when no Wi-Fi URL is configured.
     */
    public String getWifiListFromSolrURL(LatLng latLng, int radius) {

        try {
            // %f prints six decimals. When no Wi-Fi URL is configured, the null getWifiUrl result
            // throws here and the catch returns null.
            return String.format(Locale.US, "%sall/all/%f/%f/%d/searchwifi", getWifiUrl().toString(), latLng.latitude, latLng.longitude, radius);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public String getWifiInfoWithGeoIDURL(String geo_id) {

        try {
            // The geo_id is inserted directly after the base, so the base needs a trailing "/".
            // For example, geo_id "123" gives "<base>123/searchwifi/geo_id". Returns null when no
            // Wi-Fi URL is configured.
            return String.format("%s%s/searchwifi/geo_id", getWifiUrl().toString(), geo_id);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
