/*
 * Eagerly created singleton that the app calls for server operations; each method forwards to
 * RemoteServices. Methods without a Context use RemoteServices.getInstance(null) and answer null
 * or false when that returns null, while the notification methods take a Context and build request
 * URLs from a base URL, the terminal id and path segments. sendDeviceToken retries failed sends on
 * the main thread.
 */
package jp.co.velvenia.geoon.library.geolocation;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeoRecommendManager
{
    /**
     * Definition singleton address.
     *
     */
    private static GeoRecommendManager instance =  new GeoRecommendManager();

    /**
     * Gets instance.
     *
     */
    public static GeoRecommendManager getInstance()
    {
        // Built during class initialization, so every caller gets the same object.
        return instance;
    }

    /**
     * カテゴリマスターをリクエストする
     * @return マスター
     */
    public JSONArray getCategoryMaster()
    {
        // No context is passed, so a null result from RemoteServices makes this return null.
        RemoteServices remote = RemoteServices.getInstance(null);
        if (remote != null)
        {
            return remote.getCategoryMaster();
        }
        return null;
    }

    /**
     * パラメータをサーバへ保存する
     * @param params パラメータ
     * @return true sucess
     */
    public boolean saveParamsToServer(JSONObject params)
    {
        RemoteServices remote = RemoteServices.getInstance(null);
        if (remote != null)
        {
            return remote.sendParams(params);
        }
        return false;
    }

    /**
     * チェックイン処理のリクエストを送信する
     * @param ssid
     * @param groupCode
     * @param facilityCode
     * @param langCode
     * @param apTags
     * @return true sucess
     */
    public boolean checkin(String ssid, String groupCode, String facilityCode, String langCode, String apTags){
        // JSONObject.put with a null value removes the key, so null arguments are left out of the
        // request; a JSONException or a null RemoteServices yields false.
        try {
            JSONObject params = new JSONObject();
            params.put("lang", langCode);
            params.put("ssid", ssid);
            params.put("group_code", groupCode);
            params.put("facility_code", facilityCode);
            params.put("ap_tags", apTags);
            RemoteServices remote = RemoteServices.getInstance(null);
            if (remote != null)
            {
                return remote.checkin(params);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * デバイストークンを送信する
     * @param token
     */
    public void sendDeviceToken(String token)
    {
        // Starts the retry chain at attempt count 0.
        recursiveSendToken(token, 0);
    }

    // 送信に失敗した場合は3秒後に再試行する
    private void recursiveSendToken(final String refreshedToken, final int count)
    {
        RemoteServices remote = RemoteServices.getInstance(null);
        if (remote != null && remote.sendToken(refreshedToken))
        {
            System.out.println("tokenの送信に成功しました");
            return;
        }
        if (count >= 3)
        {
            System.out.println("tokenの送信に失敗しました");
            return;
        }
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                recursiveSendToken(refreshedToken, count + 1);
            }
        }, 3000L);
    }

    public boolean notificationOn(Context context, String groupCode, String facilityCode)
    {
        RemoteServices remote = RemoteServices.getInstance(context);
        // The URL is base + terminal id + "/" + groupCode + "/" + facilityCode + "/on", with no
        // escaping of the arguments. A null response counts as failure.
        return remote.notificationWrapper(context,
                remote.getNotificationStateUrl() + getTerminalId(context) + "/" + groupCode + "/" + facilityCode + "/on") != null;
    }

    public boolean notificationOff(Context context, String groupCode, String facilityCode)
    {
        RemoteServices remote = RemoteServices.getInstance(context);
        // Same URL form as notificationOn, ending in "/off"; a null response counts as failure.
        return remote.notificationWrapper(context,
                remote.getNotificationStateUrl() + getTerminalId(context) + "/" + groupCode + "/" + facilityCode + "/off") != null;
    }

    public JSONObject notificationStatus(Context context, String groupCode, String facilityCode)
    {
        RemoteServices remote = RemoteServices.getInstance(context);
        // Returns the server's JSON object for the "/status" URL, or null when notificationWrapper
        // gives none.
        return remote.notificationWrapper(context,
                remote.getNotificationStateUrl() + getTerminalId(context) + "/" + groupCode + "/" + facilityCode + "/status");
    }

    public JSONArray notificationList(Context context)
    {
        RemoteServices remote = RemoteServices.getInstance(context);
        // The list URL has no group or facility segment: base, terminal id, then "/list".
        return remote.notificationWrapperArray(context,
                remote.getNotificationStateUrl() + getTerminalId(context) + "/list");
    }

    public JSONArray selectNotificationHistory(Context context, long since)
    {
        RemoteServices remote = RemoteServices.getInstance(context);
        // since is placed in the path as a decimal number, between the terminal id and "/select".
        return remote.notificationWrapperArray(context,
                remote.getNotificationHistoryUrl() + getTerminalId(context) + "/" + since + "/select");
    }

    public String getTerminalId(Context context)
    {
        // The terminal id used in every notification URL is the RemoteServices device id.
        return RemoteServices.getInstance(context).deviceId();
    }

    public void forceUpdateGeoFence(Context context)
    {
        GeoLocationHandler.sendBroadcastForceUpdatePOI(context);
    }

}
