/*
 * Turns POI broadcasts into notifications. onReceiveSDK extracts POIData from the intent and, for
 * each "openurl" or "openwifi" event whose url is not yet in NotificationHistory, records that url
 * and posts a notification. An openurl event gets a browser intent from geturl with the terminal
 * id appended, while openwifi asks the subclass for its intent through getWifiIntent; other event
 * types are ignored. Notification ids come from a static counter, so each notification is posted
 * under its own id rather than replacing the previous one.
 */
package jp.co.velvenia.geoon.library.geolocation;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import java.net.URLDecoder;
import java.util.Map;

import jp.co.velvenia.geoon.library.geolocation.util.SDKUtils;

import org.json.JSONObject;

public abstract class SDKPOIHandler extends BroadcastReceiver {

    public static final String INTENT_KEY_GEO_ID = "intent_key_geo_id";

    private static final String TAG = "SDKPOIHandler";

    /**
     * Both event types dedupe on the raw, still-encoded url. It is recorded before the
     * notification is sent, so a failed send still counts as delivered and is never retried. Any
     * exception stops the remaining events.
     */
    protected void onReceiveSDK(Context ctx, Intent intent) {
        Log.d(TAG, "onRecieve");
        try {
            POIData data = POIData.getFromIntent(intent);
            if (data != null && data.events != null) {
                NotificationHistory hw = NotificationHistory.shared(ctx);   // 通知済みのPOIのURLを保管する。同じPOIを二度通知しないようにする
                for (Map<String, String> map : data.events) {
                    if ("openurl".equals(map.get("type"))) {
                        String url = map.get("url");
                        if (!hw.containPoiHistory(url)) {
                            JSONObject jo = new JSONObject();
                            jo.put("url", url);
                            hw.add(jo);
                            // The url is URL-decoded as UTF-8 before geturl appends its
                            // parameters; the openwifi branch never uses it beyond dedup.
                            sendNotification(ctx, data, geturl(ctx, URLDecoder.decode(url, "UTF-8")), map.get("title"), map.get("message"));
                        }
                    } else if ("openwifi".equals(map.get("type"))) {
                        String url = map.get("url");
                        if (!hw.containPoiHistory(url)) {
                            JSONObject jo = new JSONObject();
                            jo.put("url", url);
                            hw.add(jo);

                            // WiFi情報が来た場合、WiFi情報表示画面を開く通知を出す
                            sendNotification(ctx, data, getWifiIntent(ctx, map.get("geo_id")), map.get("title"), map.get("message"));
                        }
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Supplies the Intent opened by tapping a Wi-Fi notification; a null result gives a
     * notification with no tap action.
     */
    protected abstract Intent getWifiIntent(Context ctx, String geo_id);

    /**
     * Static so numbering continues across receiver instances. It restarts at 0 in a new process,
     * so ids then start again at 11511.
     */
    static int notificationNo = 0;

    /**
     * Base id: the first notification posted in a process gets 11511, the second 11512, and so on.
     */
    private static final int NOTIFICATION_TEXT_ID = 11511;

    /**
     * Posts nothing when data or its events are null. The title falls back to "通知", and the text
     * falls back to a sentence built from the POI name, or from "現在地" when the name is null or
     * empty.
     */
    private void sendNotification(Context ctx,POIData data, Intent intent, String defaultTitle, String defaultText) {
        try {
            if (data != null && data.events != null) {
                double lat = 0;
                double lng = 0;
                if (data != null) {
                    lat = data.latitude;
                    lng = data.longitude;
                }
                // 通知の用意 //
                String text = String.format("%s周辺のおすすめ情報があります。",
                        data.name == null || data.name.equals("") ? "現在地" : data.name);


                Context appCtx = ctx.getApplicationContext();
                NotificationCompat.Builder builder = new NotificationCompat.Builder(appCtx);
                if (defaultTitle == null || defaultTitle.equals("")) {
                    builder.setContentTitle("通知");
                } else {
                    builder.setContentTitle(defaultTitle);
                }
                if (defaultText == null || defaultText.equals("")) {
                    builder.setContentText(text);
                } else {
                    builder.setContentText(defaultText);
                }
                builder.setAutoCancel(true);
                builder.setSmallIcon(android.R.drawable.ic_notification_overlay);

                long[] vibrate_pattern = {100, 0, 100, 0, 100, 0};
                builder.setVibrate(vibrate_pattern);
                // On Android O and later, the channel's IMPORTANCE_DEFAULT governs delivery
                // instead of this priority.
                builder.setPriority(NotificationCompat.PRIORITY_HIGH);

                builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

                if (intent != null) {
                    // The request code is the notification id, so each notification keeps its own
                    // PendingIntent and extras.
                    builder.setContentIntent(PendingIntent.getActivity(ctx, NOTIFICATION_TEXT_ID + notificationNo, intent, PendingIntent.FLAG_UPDATE_CURRENT));
                }

                // Android Oreo(SDK 26)のチェック
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationManager manager = (NotificationManager) ctx
                            .getSystemService(Context.NOTIFICATION_SERVICE);
                    String channelId = "jp.co.velvenia.tabiji";
                    String channelName = "TABIJIApp";
                    builder.setChannelId(channelId);
                    // Creating a channel that already exists with the same id does not reset the
                    // user's settings, so this runs for every notification.
                    NotificationChannel channel = new NotificationChannel(
                            channelId,
                            channelName,
                            NotificationManager.IMPORTANCE_DEFAULT);
                    if (manager != null) {
                        manager.createNotificationChannel(channel);
                    }

                    // 通知発行(Oreo(SDK 26)以上)
                    manager.notify(NOTIFICATION_TEXT_ID + notificationNo, builder.build());
                } else {
                    // 通知発行(Oreo(SDK 26)未満)
                    NotificationManagerCompat.from(appCtx).notify(NOTIFICATION_TEXT_ID + notificationNo, builder.build());
                }
                // The counter advances only after a post; an exception before this point leaves
                // the same id for the next notification.
                notificationNo++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the view intent at once rather than returning it; a missing handler is only logged.
     */
    private void openurl(Context ctx, String openurl) {
        if (openurl != null) {
            try {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(openurl));
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(SDKUtils.convertExplicitIntentOfPackage(ctx, i, "com.android.chrome"));
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Appends "&tid=<terminal id>&type=poi", so the input must already have a query string;
     * "...?id=7" becomes "...?id=7&tid=T&type=poi". The intent goes through SDKUtils with the
     * Chrome package name, and a null input returns null.
     */
    private Intent geturl(Context ctx, String openurl) {
        if (openurl != null) {
            try {
                String url = openurl + "&tid=" + GeoRecommendManager.getInstance().getTerminalId(ctx);
                url = url + "&type=poi";
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                return SDKUtils.convertExplicitIntentOfPackage(ctx, i, "com.android.chrome");
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

}
