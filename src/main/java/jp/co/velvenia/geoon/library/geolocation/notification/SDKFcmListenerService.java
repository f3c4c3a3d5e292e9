/*
 * Turns each incoming Firebase data message into a system notification that opens a link.
 * onMessageReceived logs the sender and payload and passes the data map to sendNotification.
 * sendNotification URL-decodes the "url" entry and hands it to geturl, which adds the terminal id
 * and a push marker and resolves the link to an explicit Chrome intent. With no url, or no Chrome
 * activity for it, nothing is posted. The "title" and "message" entries fill the notification, and
 * the static counter no gives each notification a new id. Subclasses supply only the small icon.
 */
package jp.co.velvenia.geoon.library.geolocation.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Map;

import jp.co.velvenia.geoon.library.geolocation.GeoRecommendManager;
import jp.co.velvenia.geoon.library.geolocation.util.SDKUtils;

public abstract class SDKFcmListenerService extends FirebaseMessagingService {

    private static final String TAG = SDKFcmListenerService.class.getSimpleName();
    /**
     * Shared by every instance in the process and reset when the process restarts, so notification
     * ids restart at 12345 after a restart.
     */
    static int no=0;
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        String from         = remoteMessage.getFrom        ();
        Map    data         = remoteMessage.getData        ();
        Log.d(TAG, "from:" + from         );
        Log.d(TAG, "data:" + data.toString());

        sendNotification(data);
    }

    /**
     * Resource id of the icon shown in the status bar, used by both builder branches.
     */
    abstract protected int getSmallIcon();

    private static final int NOTIFICATION_TEXT_ID = 12345;

    /**
     * The UnsupportedEncodingException from decoding is caught and printed, and no notification is
     * posted in that case.
     */
    private void sendNotification(Map data) {
        try {
            // A message without a url has nothing to open and posts no notification.
            final Intent manifestIntent = data.get("url") == null ? null : geturl(this, URLDecoder.decode(data.get("url").toString(), "UTF-8"));
            if(manifestIntent == null) {
                return;
            }

            // Request code 0 with FLAG_UPDATE_CURRENT means an existing PendingIntent for an equal
            // intent (same action, data and component) is reused and updated instead of a new one
            // being created.
            final PendingIntent pending = PendingIntent.getActivity(this, 0, manifestIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            // Used only in the pre-O branch; on O and later the channel decides the sound.
            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            NotificationManager notificationManager =  (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Create the NotificationChannel, but only on API 26+ because
                // the NotificationChannel class is new and not in the support library
                NotificationChannelHelper.shared(this);

                Notification.Builder notificationBuilder =
                        new Notification.Builder(this, NotificationChannelHelper.CHANNEL_ID)
                                .setSmallIcon(getSmallIcon())
                                .setContentTitle((String) data.get("title"))
                                .setContentText((String) data.get("message"))
                                .setAutoCancel(true)
                                .setStyle( new Notification.BigTextStyle()
                                        .bigText((String) data.get("message")))
                                .setContentIntent(pending);
                Notification notify = notificationBuilder.build();
                // Post-increment uses the counter's old value: the first message gets id 12345,
                // the next 12346, so earlier notifications stay in place rather than being
                // replaced.
                notificationManager.notify(no++ + NOTIFICATION_TEXT_ID /* ID of notification */, notify);
            } else {

                NotificationCompat.Builder notificationBuilder =
                        new NotificationCompat.Builder(this)
                                .setSmallIcon(getSmallIcon())
                                .setContentTitle((String) data.get("title"))
                                .setContentText((String) data.get("message"))
                                .setAutoCancel(true)
                                .setSound(defaultSoundUri)
                                .setStyle( new NotificationCompat.BigTextStyle()
                                        .bigText((String) data.get("message")))
                                .setContentIntent(pending);
                // Devices before O have no channels, so this priority and the sound set above
                // decide how prominent the notification is.
                notificationBuilder.setPriority(Notification.PRIORITY_HIGH);
                notificationManager.notify(no++ + NOTIFICATION_TEXT_ID /* ID of notification */, notificationBuilder.build());
            }
        } catch(UnsupportedEncodingException uee) {
            uee.printStackTrace();
        }
    }

    private Intent geturl(Context context, String url) {
        try {
            if (url != null) {
                url += "&tid=" + GeoRecommendManager.getInstance().getTerminalId(context);
                url += "&type=push";

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Returns null when no activity in the Chrome package handles this view intent.
                // sendNotification then posts nothing.
                return SDKUtils.convertExplicitIntentOfPackage(context, intent, "com.android.chrome");
            }
        } catch (ActivityNotFoundException anfe) {
            anfe.printStackTrace();
        }

        return null;
    }

}
