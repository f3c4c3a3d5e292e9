/*
 * Broadcast receiver that refreshes the Wi-Fi screen whenever a broadcast it is registered for
 * arrives.
 */
package jp.co.velvenia.geoon.library.geolocation.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class WifiReciever extends BroadcastReceiver {
    WifiActivityUtil util;

    public void setWifiActivityUtil(WifiActivityUtil util) {
        this.util = util;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts are ignored until setWifiActivityUtil is called.
        if (util != null) {
            util.refresh();
        }
    }
}
