/*
 * Checks what the plugin does when MainActivity starts it: the configuration URL it stores, the
 * job it schedules, and the battery-optimization request made on first launch only. It also checks
 * that a notification in the launch intent is held until ready, and what each answer to the
 * location permission request leads to. The permission tests call freshProcess and build the
 * activity themselves instead of using launch. That way no permission is pre-granted, and the
 * request can be answered by hand.
 */
package jp.dorlavex.app.jtgconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import java.util.List;

import jp.co.velvenia.geoon.library.geolocation.JobSchedulerService;
import jp.co.velvenia.geoon.library.geolocation.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

/** What the plugin does when Cordova initializes it. */
@RunWith(RobolectricTestRunner.class)
public class PluginStartTest {
    @Test
    public void initializeSetsTheApiStartsLocationAndPromptsForBatteryOnce() {
        ShadowApplication app = Shadows.shadowOf(TestApp.app());
        TestApp.launch(null);

        assertEquals("https://geo-api.example/v1/config/android",
                PreferenceManager.getInstance(TestApp.app()).getConfigURL());
        List<JobInfo> jobs = TestApp.app().getSystemService(JobScheduler.class).getAllPendingJobs();
        assertEquals(1, jobs.size());
        assertEquals(JobSchedulerService.class.getName(), jobs.get(0).getService().getClassName());
        // The first launch asks to ignore battery optimizations.
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, app.getNextStartedActivity().getAction());

        app.clearNextStartedActivities();
        TestApp.launch(null);
        Intent next;
        // This drains every activity the second launch started, and none may be the battery
        // request.
        while ((next = app.getNextStartedActivity()) != null) {
            assertTrue(!Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS.equals(next.getAction()));
        }
    }

    @Test
    public void aNotificationInTheLaunchIntentIsDeliveredAtReady() {
        // The intent has the extras of a tapped notification. Nothing is inserted before ready,
        // and afterwards exactly one script arrives, with "tap":true and the URL.
        Intent launch = new Intent(Intent.ACTION_MAIN)
                .putExtra("porrima_message_id", "12")
                .putExtra("type", "openurl")
                .putExtra("url", "https://geo-api.example/poi/info?next_id=102_1");
        WebPage page = new WebPage(TestApp.launch(launch).get());
        assertTrue(page.scripts("insertNotificationData").isEmpty());

        TestApp.call(page, "ready", "[]");

        List<String> inserted = page.scripts("insertNotificationData");
        assertEquals(1, inserted.size());
        assertTrue(inserted.get(0), inserted.get(0).contains("\"tap\":true") && inserted.get(0).contains("next_id=102_1"));
    }

    @Test
    public void grantingThePermissionsStartsTracking() {
        // The process is reset without launch, so location stays ungranted and the activity asks
        // for it.
        TestApp.freshProcess();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = Shadows.shadowOf(activity).getLastRequestedPermission();

        Shadows.shadowOf(TestApp.app()).grantPermissions(request.requestedPermissions);
        // Every result is 0 (PackageManager.PERMISSION_GRANTED), after which job 1 is pending.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {0, 0, 0});

        assertNotNull(TestApp.app().getSystemService(JobScheduler.class).getPendingJob(1));
    }

    @Test
    public void aDeniedPermissionShowsTheNoticeThatClosesTheApp() {
        TestApp.freshProcess();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = Shadows.shadowOf(activity).getLastRequestedPermission();
        // Job 1 is not pending while the request is still unanswered.
        assertNull(TestApp.app().getSystemService(JobScheduler.class).getPendingJob(1));

        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {0, -1, 0});

        AlertDialog notice = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Please grant authority.", Shadows.shadowOf(notice).getMessage().toString());
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The test waits because finishing can happen after the click has been handled.
        TestApp.waitFor("the app to close", activity::isFinishing);
    }
}
