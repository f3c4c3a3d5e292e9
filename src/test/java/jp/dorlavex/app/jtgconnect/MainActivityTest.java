/*
 * Robolectric tests of MainActivity start-up. Each test launches through TestApp.launch, which
 * first resets the plugin's static state. The checks cover the plugin's static instance and web
 * view, the POI broadcast receiver, and the start-in-background extra.
 */
package jp.dorlavex.app.jtgconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import jp.co.LorviRo.cordovaplugin.CDVPorrimaGEO;
import jp.co.LorviRo.cordovaplugin.POIHandler;
import jp.co.velvenia.geoon.library.geolocation.POIData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startLoadsThePluginFromConfigXmlAndRegistersThePoiHandler() {
        MainActivity activity = TestApp.launch(null).get();

        assertNotNull(CDVPorrimaGEO.instance);
        assertNotNull(CDVPorrimaGEO.gWebView);
        boolean poiHandlerRegistered = false;
        // The flag turns true only for a receiver that is a POIHandler and whose filter has the
        // POI action, so another receiver on that action does not count.
        for (ShadowApplication.Wrapper wrapper : Shadows.shadowOf(TestApp.app()).getRegisteredReceivers()) {
            poiHandlerRegistered |= wrapper.getBroadcastReceiver() instanceof POIHandler
                    && wrapper.getIntentFilter().hasAction(POIData.ACTION_NAME);
        }
        assertTrue(poiHandlerRegistered);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void startInBackgroundIsHonouredOnceThenCleared() {
        Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("cdvStartInBackground", true);
        MainActivity activity = TestApp.launch(intent).get();

        // The default of true makes this pass only if the extra is still present and now false; a
        // removed extra would read as true.
        assertEquals(false, activity.getIntent().getBooleanExtra("cdvStartInBackground", true));
    }
}
