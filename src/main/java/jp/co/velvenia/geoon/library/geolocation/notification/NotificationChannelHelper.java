/*
 * Registers the app's notification channel with the system the first time shared is called, under
 * the fixed id CHANNEL_ID and a user-visible name read from PreferenceManager. Later calls return
 * the cached instance and register nothing. Notifications built with CHANNEL_ID appear in this
 * channel.
 */
package jp.co.velvenia.geoon.library.geolocation.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;

import jp.co.velvenia.geoon.library.geolocation.PreferenceManager;

public class NotificationChannelHelper {
    private static NotificationChannelHelper instance = null;

    public static final String CHANNEL_ID = "porrima_channel";

    /**
     * Lazily creates the single instance, so the channel registration in the constructor runs once
     * per process, using the context from the first call.
     */
    public static NotificationChannelHelper shared(Context context) {
        if(instance == null) {
            instance = new NotificationChannelHelper(context);
        }
        return instance;
    }

    private NotificationChannelHelper(Context context) {
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The id of the channel.
        String id = CHANNEL_ID;
        PreferenceManager preferenceManager = PreferenceManager.getInstance(context);
        // The user-visible name of the channel.
        CharSequence name = preferenceManager.getNotificationChannelName();
        // Default importance makes sound but does not pop up a heads-up banner.
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        NotificationChannel mChannel = new NotificationChannel(id, name, importance);
        // Configure the notification channel.
        mChannel.setLightColor(Color.GREEN);
        // A secure lock screen shows that a notification exists but hides its content.
        mChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        mNotificationManager.createNotificationChannel(mChannel);
    }
}
