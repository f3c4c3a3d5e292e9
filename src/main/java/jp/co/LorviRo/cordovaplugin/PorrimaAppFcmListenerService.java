/*
 * Receives Firebase Cloud Messaging data messages and shows each one as a notification.
 * onMessageReceived rewrites a non-empty "url" value with the terminal id and "type=push", then
 * URL-decodes it. It adds push_kind "remote", local_id "0" and a random porrima_message_id, and
 * passes the map to sendNotification. That method follows the same steps as
 * POIHandler.sendNotification: it builds a Bundle, a broadcast PendingIntent to
 * OnNotificationOpenReceiver and a notification on the shared channel, then calls
 * CDVPorrimaGEO.sendNotification with the same Bundle.
 */
package jp.co.LorviRo.cordovaplugin;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.net.URLDecoder;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import jp.co.velvenia.geoon.library.geolocation.GeoRecommendManager;

/*
    FCMから飛んできたイベント
*/


public class PorrimaAppFcmListenerService extends FirebaseMessagingService {
    private static final String TAG = PorrimaAppFcmListenerService.class.getSimpleName();

    private static final int NOTIFICATION_TEXT_ID = 12345;

    @Override
    public void onMessageReceived(RemoteMessage message) {
        try {
            String from = message.getFrom();

            // Rewritten values are put back into this map. Replacing the value of an existing key
            // while iterating keySet does not change the map's structure, and the new keys are
            // added only after the loop.
            Map data = message.getData();

            // A random value from 1 to 50. Its hashCode becomes the request code and the
            // notification id, so a repeated number replaces the earlier notification.
            String porrimaMessageID = Integer.toString(new Random().nextInt(50) + 1);

            // urlには端末IDなどを付与する
            for (String key : (Set<String>) data.keySet()) {

                String value = (String) message.getData().get(key);
                Log.d(TAG, "\tKey: " + key + " Value: " + value);

                // Only a non-empty url is extended and decoded. For example, "u?a=1" becomes
                // "u?a=1&tid=T&type=push".
                if (key.equals("url") && !value.equals("")) {
                    value = URLDecoder.decode(getUrl(value),"UTF-8");
                }
                data.put(key, value);
            }
            // Added after the loop, so new keys are not inserted while keySet is being iterated.
            data.put("push_kind", "remote");
            data.put("local_id", "0");

            data.put("porrima_message_id", porrimaMessageID);


            Log.d(TAG, "from:" + from);
            Log.d(TAG, "data:" + data.toString());

            sendNotification(porrimaMessageID, data);

        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * There is no catch here, so a missing "title" or "message" throws to onMessageReceived and no
     * notification is posted.
     */
    private void sendNotification(String porrimaMessageID, Map<String, String> map) {

        // android 8からIDを持ったchannel作らないと、通知されない

        Bundle bundle = new Bundle();
        for ( String key : map.keySet() ) {
            bundle.putString(key, map.get(key));
        }

        // 通知を受取ったらOnNotificationOpenReceiverへ
        Intent intent = new Intent(this, OnNotificationOpenReceiver.class);
        intent.putExtras(bundle);
        // Taps are routed through OnNotificationOpenReceiver. FLAG_UPDATE_CURRENT overwrites the
        // extras of a pending tap that has the same request code.
        PendingIntent contentIntent = PendingIntent.getBroadcast(this, porrimaMessageID.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

        String body = map.get("message").toString();
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // The same channel id that POIHandler uses; on Android 8 and later, a notification is
        // shown only if the channel was created first.
        String channelId = getPackageName() + "-porrimaGeo";
        String channelName = this.getClass().getPackage().getName();
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH));
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);
        builder.setContentTitle(map.get("title").toString())
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(contentIntent)
                .setPriority(Notification.PRIORITY_MAX);

        // Uses the app's "notification_icon" drawable when it exists; otherwise getIdentifier
        // returns 0 and the app icon is used.
        int id = getResources().getIdentifier("notification_icon", "drawable", getPackageName());
        if (id != 0) {
            builder.setSmallIcon(id); // Notification Icon in Android 5.0
        } else {
            builder.setSmallIcon(getApplicationInfo().icon);
        }
        int idlarge = getResources().getIdentifier("notification_big", "drawable", getPackageName());
        builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), idlarge));

        Notification notification = builder.build();

        notificationManager.notify(porrimaMessageID.hashCode(), notification);

        // Reports the posted notification with the same Bundle that the tap will deliver.
        CDVPorrimaGEO.sendNotification(bundle, this.getApplicationContext());
    }

    /**
     * A null or empty url is returned as is. Otherwise "&tid=" and "&type=push" are appended, so
     * the url ends up with these parameters after any existing query string.
     */
    private String getUrl(String url) {
        String ret = url;
        if (null == ret || ret.equals("")) {
            return ret;
        }

        // 端末IDと通知種別を付与する
        ret += "&tid=" + GeoRecommendManager.getInstance().getTerminalId(this);
        ret += "&type=push";
        return ret;
    }
}
