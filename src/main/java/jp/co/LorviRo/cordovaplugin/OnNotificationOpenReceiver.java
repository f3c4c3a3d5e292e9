/*
 * Handles the broadcast sent when a notification built by POIHandler or
 * PorrimaAppFcmListenerService is tapped. It copies the intent extras into a JSONObject and reads
 * "type" from it. "openwifi" hands that object to CDVPorrimaGEO.instance.showWifiView. Any other
 * type, including a missing one, reports the tap through CDVPorrimaGEO.touchSendNotification and
 * relaunches the app with the original extras.
 */
package jp.co.LorviRo.cordovaplugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/*
 *  通知がタッチされたとき発動される。
 */

public class OnNotificationOpenReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        PackageManager pm = context.getPackageManager();
        Bundle data = intent.getExtras();
        JSONObject obj = new JSONObject();
        // The empty default sends a notification with no "type" to the app-launch branch instead
        // of failing at equals.
        String type = "";

        // intentからbundleを取り出す
        for (String key : data.keySet()) {
            try {
                obj.put(key, data.get(key));
            } catch (JSONException e) {
                // If any extra cannot be put into the JSON object, the tap is dropped: no Wi-Fi
                // view and no app launch.
                return;
            }
        }

        // typeを取得（無ければ空文字）
        try {
            // getString throws when "type" is absent; the catch below logs it and leaves type
            // empty.
            type = obj.getString("type");
        } catch (Exception ex) {
            Log.d("", ex.toString());
        }

        if(type.equals("openwifi")) {
            // POI通知 → Wifi表示
            Log.d("check ", "touchSendNotification - " + obj.toString());
            CDVPorrimaGEO.instance.showWifiView(obj);
        } else {
            // それ以外 → アプリ起動
            Intent intentLaunch = pm.getLaunchIntentForPackage(context.getPackageName());
            // NEW_TASK is required because a receiver context, not an activity, starts the launch
            // activity.
            intentLaunch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            Log.d("psy step2 touch : ", "" + CDVPorrimaGEO.isPorrimaReady());
            Log.d("psy step2 touch : ", intentLaunch.toString());

            // The original Bundle, not the JSON copy, is both reported and attached to the launch
            // intent.
            CDVPorrimaGEO.touchSendNotification(data, context);
            intentLaunch.putExtras(data);
            context.startActivity(intentLaunch);
        }

    }
}
