/*
 * Turns the location events carried in a broadcast into local notifications. onReceive reads
 * POIData from the intent and picks each "openurl" or "openwifi" event whose url is not yet in
 * NotificationHistory. It records that url, builds a string map of notification fields and calls
 * sendNotification. sendNotification copies the map into a Bundle and wraps it in a broadcast
 * PendingIntent aimed at OnNotificationOpenReceiver. It then posts the notification on the
 * package's "-porrimaGeo" channel and passes the same Bundle to CDVPorrimaGEO.sendNotification.
 * getUrl adds the terminal id and "type=poi" to openurl links.
 */
package jp.co.LorviRo.cordovaplugin;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import jp.co.velvenia.geoon.library.geolocation.GeoRecommendManager;
import jp.co.velvenia.geoon.library.geolocation.NotificationHistory;
import jp.co.velvenia.geoon.library.geolocation.POIData;

import org.json.JSONObject;

public class POIHandler extends BroadcastReceiver {
    private static final int NOTIFICATION_TEXT_ID=11511;
    private final static String TAG = "POIHandler";

    /**
     * Extra key that WifiActivity reads to get the geo_id it shows.
     */
    public static final String INTENT_KEY_GEO_ID = "intent_key_geo_id";

    public static POIHandler instance = new POIHandler();

    @Override
    public void onReceive(Context context, Intent intent) {
        POIData poiData;
        Log.d("POIHandler", "onRecieve");

        try {
            poiData = POIData.getFromIntent(intent);
            // A broadcast without POIData or without events produces no notification.
            if ( poiData == null ||  poiData.events == null) { return; }

            // 通知済みurlの履歴
            NotificationHistory history = NotificationHistory.shared(context);

            for ( Map<String, String> event : poiData.events ) {
                // 対象url判定
                if ( "openurl".equals(event.get("type")) || "openwifi".equals(event.get("type")) ) {
                    // 未通知のurlのみ対象
                    String url = event.get("url");
                    // The history is checked, then written, before any notification is built. A
                    // url repeated across events or broadcasts therefore notifies only once, and
                    // it stays recorded even if building its notification later fails.
                    if(!history.containPoiHistory(url)) {
                        JSONObject obj = new JSONObject();
                        obj.put("url", url);
                        history.add(obj);

                        // 通知内容を作成
                        Map<String, String> resultMap = new HashMap<String, String>();
                        String resultURL = "";
                        if ( "openurl".equals(event.get("type")) ) {
                            // For openurl, the link gets the terminal id and poi type appended and
                            // is then URL-decoded. For example, "u?a=1" becomes
                            // "u?a=1&tid=T&type=poi".
                            resultURL = URLDecoder.decode(getUrl(context, url),"UTF-8");
                            resultMap.put("url", resultURL);
                        } else {
                            // openwifi keeps the raw url and carries geo_id so that the Wi-Fi view
                            // can be opened on tap.
                            resultMap.put("url", url);
                            resultMap.put("geo_id", event.get("geo_id"));
                        }
                        resultMap.put("title", event.get("title"));
                        resultMap.put("message", event.get("message"));
                        resultMap.put("type", event.get("type"));
                        // Locally built notifications get push_kind "local" and push_id "0"; the
                        // FCM path sets "remote" and local_id "0" instead.
                        resultMap.put("push_kind", "local");
                        resultMap.put("push_id", "0");
                        resultMap.put("local_id", CDVPorrimaGEO.getLocalId(url));
                        resultMap.put("sendtime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                        // The id is a random value from 1 to 50. Its hashCode is both the
                        // PendingIntent request code and the notification id, so two notifications
                        // that draw the same number replace each other.
                        String porrimaMessageID = Integer.toString(new Random().nextInt(50) + 1);
                        resultMap.put("porrima_message_id", porrimaMessageID);
                        sendNotification(porrimaMessageID, context, poiData, resultMap);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Callers must supply "title" and "message" in map. A missing one throws at toString and is
     * caught below, so no notification is posted and nothing is reported.
     */
    public void sendNotification(String porrimaMessageID, Context context, POIData geoData, Map<String, String> map) {
        try {
            // android 8からIDを持ったchannel作らないと、通知されない
            Bundle bundle = new Bundle();
            for ( String key : map.keySet() ) {
                bundle.putString(key, map.get(key));
            }
            double lat;
            double lng;
            if(geoData != null) {
                lat = geoData.latitude;
                lng = geoData.longitude;
            }

            // 通知を受取ったらOnNotificationOpenReceiverへ
            Intent intent = new Intent(context, OnNotificationOpenReceiver.class);
            intent.putExtras(bundle);

            // FLAG_UPDATE_CURRENT replaces the extras of an earlier PendingIntent that has the
            // same request code, so a tap on the older notification opens the newer data.
            PendingIntent contentIntent = PendingIntent.getBroadcast(context, porrimaMessageID.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

            // The FCM service builds the same channel id, so both kinds of notification share one
            // channel. Creating a channel whose id already exists does not add a second one.
            String channelId = context.getPackageName() + "-porrimaGeo";
            String channelName = context.getClass().getPackage().getName();
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationManager.createNotificationChannel(new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH));
            }
            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
            String body = map.get("message").toString();

            builder.setContentTitle(map.get("title").toString())
                    .setContentText(body)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                    .setAutoCancel(true)
                    .setSound(defaultSoundUri)
                    .setContentIntent(contentIntent)
                    .setPriority(Notification.PRIORITY_MAX);

            // getIdentifier returns 0 when the app has no "notification_icon" drawable; the app
            // icon is then used instead.
            int id = context.getResources().getIdentifier("notification_icon", "drawable", context.getPackageName());
            if (id != 0) {
                builder.setSmallIcon(id); // Notification Icon in Android 5.0
            } else {
                builder.setSmallIcon(context.getApplicationInfo().icon);
            }
            int idlarge = context.getResources().getIdentifier("notification_big", "drawable", context.getPackageName());
            builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), idlarge));

            Notification notification = builder.build();

            notificationManager.notify(porrimaMessageID.hashCode(), notification);

            // porrima ログ通知
            CDVPorrimaGEO.sendNotification(bundle, context.getApplicationContext());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void openurl(Context context, String uri) {
        try {
            if ( uri == null ) { return; }
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * A null or empty url is returned unchanged. Otherwise the parameters are appended with "&",
     * so they follow any existing query string.
     */
    public String getUrl(Context context, String url) {
        String ret = url;
        if (null == ret || ret.equals("")) {
            return ret;
        }

        ret += "&tid=" + GeoRecommendManager.getInstance().getTerminalId(context);
        ret += "&type=poi";
        return ret;
    }


}
