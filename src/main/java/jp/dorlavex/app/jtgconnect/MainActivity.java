/*
 * Hosts the Cordova web app and, for the activity's lifetime, routes broadcasts for
 * POIData.ACTION_NAME to a POIHandler; if the launching intent asks, it also hides the task before
 * loading launchUrl.
 */
package jp.dorlavex.app.jtgconnect;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

import jp.co.LorviRo.cordovaplugin.POIHandler;
import jp.co.velvenia.geoon.library.geolocation.POIData;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity {
	// Registered in onCreate and unregistered in onDestroy.
	private final POIHandler poiHandler = new POIHandler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// From API 33 the receiver is registered not exported, so only this app's own broadcasts
		// reach it; older versions take no such flag.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			this.registerReceiver(
					poiHandler,
					new IntentFilter(POIData.ACTION_NAME),
					Context.RECEIVER_NOT_EXPORTED);
		} else {
			this.registerReceiver(
					poiHandler,
					new IntentFilter(POIData.ACTION_NAME));
		}

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			boolean startInBackground = bundle.getBoolean("cdvStartInBackground", false);
			if (startInBackground == true) {
				// once set cdvStartInBackground flag, it will be kept true, reset manually
				getIntent().putExtra("cdvStartInBackground", false);
				// Sends the whole task to the background.
				moveTaskToBack(true);
			}
		}
		loadUrl(launchUrl);
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(poiHandler);
		super.onDestroy();
	}
}
