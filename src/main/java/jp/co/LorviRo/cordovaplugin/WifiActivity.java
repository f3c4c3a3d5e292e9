/*
 * Shows a Wi-Fi screen that WifiActivityUtil drives. onCreate sets the layout, creates the util
 * and routes the launch intent through onNewIntent. onNewIntent passes any geo_id extra to
 * markerClickImpl. onPause unregisters the util's receiver, and the next onResume registers it
 * again for GeoLocationHandler.ACTION_NAME before calling refresh.
 */
package jp.co.LorviRo.cordovaplugin;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import jp.co.velvenia.geoon.library.geolocation.GeoLocationHandler;
import jp.co.velvenia.geoon.library.geolocation.wifi.WifiActivityUtil;

public class WifiActivity extends FragmentActivity {

    /**
     * Resolved once when the class is loaded, through CDVPorrimaGEO.instance, so that instance
     * must exist before this activity is first used.
     */
    private static final int WIFILAYOUT_ID = CDVPorrimaGEO.instance.getResId("layout", "activity_wifi_layout");
    private POIHandler poiHandler = null;
    private WifiActivityUtil wifiActivityUtil;
    // WifiActivityUtil registers its receiver once; after a pause it is registered here again.
    private boolean receiverUnregistered = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(WIFILAYOUT_ID);

        // Must be created before onNewIntent runs below, because onNewIntent dereferences it.
        wifiActivityUtil = new WifiActivityUtil(this);

        // Wi-Fi表示
        onNewIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        String geo_id = intent.getStringExtra(POIHandler.INTENT_KEY_GEO_ID);

        if (geo_id != null) {
            Log.d("WifiActivity ", geo_id);
            this.wifiActivityUtil.markerClickImpl(geo_id);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The flag keeps the first resume from registering the receiver a second time.
        if (receiverUnregistered) {
            registerReceiver(this.wifiActivityUtil.reciever, new IntentFilter(GeoLocationHandler.ACTION_NAME));
            receiverUnregistered = false;
        }
        // The view is refreshed on every resume, including the first.
        this.wifiActivityUtil.refresh();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        try {
            if ( poiHandler != null) {
                unregisterReceiver(poiHandler);
            }
        } catch (Exception e) {
            // Any failure to unregister is ignored so that super.onDestroy still runs.
            ;
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();

        if (wifiActivityUtil != null) {
            // The receiver stays unregistered while the activity is paused.
            unregisterReceiver(this.wifiActivityUtil.reciever);
            receiverUnregistered = true;
        }
    }
}
