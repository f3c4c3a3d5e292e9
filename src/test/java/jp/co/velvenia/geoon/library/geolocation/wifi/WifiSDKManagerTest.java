/*
 * Checks that WifiSDKManager does not download the same facility list version again. Constructing
 * it saves the list to facilityInfoList.json; the file is then deleted and the last update time
 * backdated two hours. updateFacilityList must then leave the file absent, while the in-memory
 * list still holds three facilities.
 */
package jp.co.velvenia.geoon.library.geolocation.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import java.io.File;

import jp.dorlavex.app.jtgconnect.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WifiSDKManagerTest {
    @Test
    public void theFacilityListIsNotDownloadedAgainForTheSameVersion() throws Exception {
        TestApp.freshProcess();
        Context app = TestApp.app();
        WifiSDKManager manager = new WifiSDKManager(app);
        File saved = app.getFileStreamPath("facilityInfoList.json");
        TestApp.waitFor("the facility list", saved::exists);
        // Facility 100-1 of the downloaded list has ja as its default language.
        assertEquals("ja", manager.getFacilityList().getJSONObject("100-1").getString("lang_default"));

        saved.delete();
        // Backdating pre_update_list_time by two hours makes updateFacilityList check the version
        // instead of skipping.
        app.getSharedPreferences("WifiSDKManager", Context.MODE_PRIVATE).edit()
                .putLong("pre_update_list_time", System.currentTimeMillis() - 2 * 3600 * 1000L).commit();
        manager.updateFacilityList();
        // Nothing signals that the version check has ended, so this waits a fixed two seconds
        // before asserting.
        long end = System.currentTimeMillis() + 2000;
        TestApp.waitFor("the version check", () -> System.currentTimeMillis() > end);

        assertFalse(saved.exists());
        assertEquals(3, manager.getFacilityList().length());
    }
}
