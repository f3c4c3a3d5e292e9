/*
 * Small static helpers with no shared state: reading the current Wi-Fi SSID without its
 * surrounding quotes, substituting a default for null or empty strings, and pinning an implicit
 * intent to one package's activity.
 */
package jp.co.velvenia.geoon.library.geolocation.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.wifi.WifiManager;
import android.support.annotation.NonNull;

public class SDKUtils {

    /**
     * WifiManager reports a named network as "MyNet" with the quotes included. Each quote is
     * removed independently, so the result is MyNet.
     */
    public static String getSSID(Context context ) {
        WifiManager manager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        String ret = manager.getConnectionInfo().getSSID();

        // 前後の「"」を削除する
        if(ret.startsWith("\"")) {
            ret = ret.substring(1,ret.length());
        }
        if(ret.endsWith("\"")){
            ret = ret.substring(0,ret.length()-1);
        }

        return ret;
    }

    /**
     * Treats null and "" alike. For example, defaultValue("", "x") and defaultValue(null, "x")
     * both return "x", and defaultValue("a", "x") returns "a".
     */
    public static String defaultValue(String data,String def) {
        if (data == null || data.equals("")) {
            return def;
        } else {
            return data;
        }
    }

    /**
     * Walks the activities that resolve the intent with the default category and returns an
     * explicit copy for the first one in packageName. Returns null if none matches.
     */
    public static Intent convertExplicitIntentOfPackage(@NonNull final Context context, @NonNull final Intent implicitIntent, @NonNull final String packageName) {
        for (final ResolveInfo resolveInfo : context.getPackageManager().queryIntentActivities(implicitIntent, PackageManager.MATCH_DEFAULT_ONLY)) {
            final String currentPackageName = resolveInfo.activityInfo.packageName;
            if(packageName.equals(currentPackageName)) {
                // Cloning leaves the caller's implicit intent unchanged.
                final Intent explicitIntent = (Intent) implicitIntent.clone();
                explicitIntent.setComponent(new ComponentName(currentPackageName, resolveInfo.activityInfo.name));
                return explicitIntent;
            }
        }
        return null;
    }
}
