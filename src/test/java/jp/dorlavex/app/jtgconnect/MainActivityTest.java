package jp.dorlavex.app.jtgconnect;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.Manifest;

import jp.co.LorviRo.cordovaplugin.CDVPorrimaGEO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import stub.api.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsWithThePluginLoadedFromConfigXml() {
        ApiServer.ensureStarted();
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(CDVPorrimaGEO.instance);
        assertNotNull(CDVPorrimaGEO.gWebView);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        try { Thread.sleep(3000); } catch (InterruptedException e) { }
        System.out.println("CONFIG " + jp.co.velvenia.geoon.library.geolocation.GeoRecommendManager.getInstance().getCategoryMaster());
    }
}
