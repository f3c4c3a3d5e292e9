/*
 * ContextWrapper that builds and posts notifications titled with the library's name and using the
 * launcher icon. On Oreo and later the constructor registers a low-importance "general" channel
 * and builders target it; earlier versions use the builder without a channel.
 */
package jp.co.velvenia.geoon.library.geolocation;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;

import jp.co.velvenia.porrima.library.R;

public class NotificationHelper extends ContextWrapper {

    /**
     * Creating a channel with an existing id does not duplicate it, so building several helpers
     * registers it once.
     */
    private static final String CHANNEL_GENERAL_ID = "general";

    private NotificationManager manager;

    public NotificationHelper(Context context) {
        super(context);

        if (isOreoOrLater()) { //OREO以降の場合に、通知Channel生成
            NotificationChannel generalChannel = new NotificationChannel(CHANNEL_GENERAL_ID,
                    "General Notifications",
                    NotificationManager.IMPORTANCE_LOW);
            getManager().createNotificationChannel(generalChannel);
        }
    }

    /**
     * TargetApi only silences the lint check; the runtime branch picks the builder that the device
     * supports.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public Notification.Builder getNotification(String text) {
        if (isOreoOrLater()) {
            return new Notification.Builder(this, CHANNEL_GENERAL_ID)
                .setContentTitle(getString(R.string.sdk_name))
                .setContentText(text)
                .setSmallIcon(R.mipmap.ic_launcher);
        } else {
            return new Notification.Builder(this)
                .setContentTitle(getString(R.string.sdk_name))
                .setContentText(text)
                .setSmallIcon(R.mipmap.ic_launcher);
        }
    }

    /**
     * i is the notification id; posting again with the same id replaces the shown notification.
     */
    public void notify(int i, Notification.Builder notification) {
        getManager().notify(i, notification.build());
    }

    /**
     * Looked up once and reused by later calls.
     */
    private NotificationManager getManager() {
        if (manager == null) {
            manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return manager;
    }

    /**
     * オレオ以降かを判断する
     * @return　true オレオ以降
     */
    public static boolean isOreoOrLater(){
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

}
