/*
 * Tests SmashActivity's start-up, consent, permission, intent and lifecycle handling under
 * Robolectric, reading results through Unity replies, log tags and printed output. Launch installs
 * the UnityPlayerNew view, the notification channel, keep-screen-on and Picasso. It also fetches
 * an advertising id in the background and initialises ads once. Analytics consent comes from the
 * IABTCF_TCString preference and follows later changes to it. Permission results and settings
 * returns become permission_rt replies. Shared text, deep-link data and push extras become the
 * command line, start param and push data, and lifecycle calls reach both the SDK logic and the
 * player.
 */
package com.ixlanor.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.preference.PreferenceManager;

import com.iabtcf.encoder.TCStringEncoder;
import com.iabtcf.utils.BitSetIntIterable;
import com.squareup.picasso.Picasso;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

import java.util.Arrays;
import java.util.Collections;

public class SmashActivityTest extends LaunchedApp {

    @Test
    public void appStartMakesThePlayerAndInitialisesTheBridge() throws Exception {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher intent resolves to SmashActivity, so this launch matches a real start.
        assertEquals(SmashActivity.class.getName(), launcher.getComponent().getClassName());
        // "100" marks the id as not yet fetched; the loop below waits until it changes.
        SmashActivity.gaid = "100";
        launch(launcher);

        assertTrue(((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0) instanceof UnityPlayerNew);
        assertEquals(activity, UnityPlayer.currentActivity);
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("normal_channel"));
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertNotNull(Picasso.get());
        // Polls at most 100 times at 20 ms, two seconds in all, because the id is filled in
        // asynchronously.
        for (int i = 0; i < 100 && SmashActivity.gaid.equals("100"); i++) {
            Thread.sleep(20);
        }
        // 36 characters is the length of a hyphenated UUID string.
        assertEquals(36, SmashActivity.gaid.length());
        // Exactly one init log line means ads are initialised once per launch.
        assertEquals(1, ShadowLog.getLogsForTag("unity").stream()
                .filter(log -> log.msg.contains("mobileads init success")).count());
    }

    /**
     * Encodes a version 2 TC string with the given purpose consents and one consenting vendor.
     */
    private static String tcString(int vendor, int... purposes) {
        return TCStringEncoder.newBuilder().version(2).consentLanguage("EN").vendorListVersion(1)
                .addPurposesConsent(BitSetIntIterable.from(purposes)).addVendorConsent(vendor).encode();
    }

    /**
     * Takes the value after TYPE= from the last FA log line, so it reflects the most recent
     * consent update.
     */
    private static String consent(String type) {
        String last = ShadowLog.getLogsForTag("FA").get(ShadowLog.getLogsForTag("FA").size() - 1).msg;
        return last.replaceAll(".*" + type + "=(\\w+).*", "$1");
    }

    @Test
    public void analyticsConsentFollowsPurposeOneAndVendor755() {
        // Stored before launch so start-up reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("IABTCF_TCString", tcString(755, 1)).commit();
        launch();
        assertEquals("GRANTED", consent("AD_STORAGE"));
        // ad personalization and ad user data were not given
        assertEquals("DENIED", consent("AD_PERSONALIZATION"));
        assertEquals("DENIED", consent("AD_USER_DATA"));
        assertEquals("GRANTED", consent("ANALYTICS_STORAGE"));

        // Changed after launch without relaunching; a new FA line shows the activity reacts to the
        // preference change.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("IABTCF_TCString", tcString(10, 1)).commit();
        assertEquals("DENIED", consent("AD_STORAGE"));
        // Vendor 755 without purpose 1 also denies ad storage.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("IABTCF_TCString", tcString(755, 2)).commit();
        assertEquals("DENIED", consent("AD_STORAGE"));
        // Adding purposes 3, 4 and 7 with vendor 755 grants personalization and user data as well.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("IABTCF_TCString", tcString(755, 1, 3, 4, 7)).commit();
        assertEquals("GRANTED", consent("AD_STORAGE"));
        assertEquals("GRANTED", consent("AD_PERSONALIZATION"));
        assertEquals("GRANTED", consent("AD_USER_DATA"));
        // The same purposes without vendor 755 deny them again.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("IABTCF_TCString", tcString(10, 1, 3, 4, 7)).commit();
        assertEquals("DENIED", consent("AD_PERSONALIZATION"));
        assertEquals("DENIED", consent("AD_USER_DATA"));
    }

    @Test
    public void anotherUnityActivityInitialisesTheBridgeOnce() {
        launch();
        // With handlerMsg cleared, IniAndroidApiUnity starts InitAndroidApiActivity, which sets
        // handlerMsg and finishes at once.
        AndroidApi.handlerMsg = null;
        AndroidApi.IniAndroidApiUnity();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(InitAndroidApiActivity.class.getName(), started.getComponent().getClassName());
        // The started intent is run by hand, since Robolectric only records it.
        Activity init = Robolectric.buildActivity(InitAndroidApiActivity.class, started).setup().get();
        assertNotNull(AndroidApi.handlerMsg);
        assertTrue(init.isFinishing());
    }

    @Test
    public void storagePermissionDenialAndReturnFromSettingsAreReported() {
        launch();
        // No storage permission is granted at first.
        assertFalse(AndroidApi.checkHasSDPermission());
        AndroidApi.requestSDPermission();
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // -1 is PackageManager.PERMISSION_DENIED.
        int[] denied = {-1};

        // Each registration takes one reply, so expectReply comes before every step.
        expectReply();
        // Denial under request code 321 with no rationale to show replies permission_rt|1.
        activity.onRequestPermissionsResult(321, storage, denied);
        assertEquals(Collections.singletonList("Obj.Fn: permission_rt|1"), unity());
        // Once a rationale would be shown, the same denial replies permission_rt|0.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(storage[0], true);
        expectReply();
        activity.onRequestPermissionsResult(321, storage, denied);
        assertEquals(Collections.singletonList("Obj.Fn: permission_rt|0"), unity());

        AndroidApi.go2AppSetting();
        // The app settings screen is opened for a result with request code 123.
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        assertEquals(123, settings.requestCode);
        expectReply();
        // Returning from settings replies 0 while a rationale would still show, and 2 once it
        // would not.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertEquals(Collections.singletonList("Obj.Fn: permission_rt|0"), unity());
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(storage[0], false);
        expectReply();
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertEquals(Collections.singletonList("Obj.Fn: permission_rt|2"), unity());

        shadowOf(app).grantPermissions(storage[0]);
        assertTrue(AndroidApi.checkHasSDPermission());
    }

    private void share(String text) {
        // Pauses, delivers the share intent as a new intent, then resumes, as when text is shared
        // to the running game.
        controller.pause().newIntent(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra("dateUser", text)).resume();
    }

    @Test
    public void sharedTextLongerThanTenCharactersBecomesTheCommandLine() {
        launch();
        // Clears the command line so only this test's share can set it.
        AndroidApi.SetCmdLine("");
        // Exactly ten characters is ignored; the 18-character text that follows is kept.
        share("0123456789");
        assertEquals("", AndroidApi.GetCmdLine());
        share("user=abc;date=2026");
        assertEquals("user=abc;date=2026", AndroidApi.GetCmdLine());
    }

    @Test
    public void launchDataReachesUnity() throws Exception {
        // startExtra is private and static, cleared through reflection so an earlier launch's data
        // cannot leak in.
        java.lang.reflect.Field extra = AndroidApi.class.getDeclaredField("startExtra");
        extra.setAccessible(true);
        extra.set(null, null);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("game://open?room=7"))
                .putExtra("push_a", "1").putExtra("push_b", "2");
        // The data URI becomes the start param and each extra a push entry.
        launch(intent);

        assertEquals("game://open?room=7", AndroidApi.GetStartParam());
        assertEquals("1", AndroidApi.GetPushData("push_a"));
        // DelPushData removes one key; ClearPushData removes the rest.
        AndroidApi.DelPushData("push_a");
        assertNull(AndroidApi.GetPushData("push_a"));
        assertEquals("2", AndroidApi.GetPushData("push_b"));
        AndroidApi.ClearPushData();
        assertNull(AndroidApi.GetPushData("push_b"));

        // A new intent replaces the start param without relaunching.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("game://open?room=8")));
        assertEquals("game://open?room=8", AndroidApi.GetStartParam());
    }

    @Test
    public void lifecycleIsRelayedToSdkAndPlayer() {
        launch();
        // Clears launch logs so only the following transitions are compared.
        ShadowLog.clear();
        controller.pause().stop();
        controller.restart().start().resume();
        // Pause and stop log pause and focus loss; restart, start and resume log resume, focus
        // gain and a second resume.
        assertEquals(Arrays.asList("player pause", "player focus false", "player resume", "player focus true", "player resume"),
                ShadowLog.getLogsForTag("Unity").stream().map(log -> log.msg).collect(java.util.stream.Collectors.toList()));
        String out = output();
        assertTrue(out.contains("unity onPause in sdkLogic"));
        assertTrue(out.contains("onStop in sdkLogic"));
        assertTrue(out.contains("onStart in sdkLogic"));
        assertTrue(out.contains("unity onResume in sdkLogic"));

        // Activity results are passed on to the SDK logic.
        activity.onActivityResult(5, Activity.RESULT_OK, null);
        assertTrue(output().contains("onActivityResult in sdkLogic"));
        // location was never asked for
        LocationHelper.mainActivity = null;
        LocationHelper.locationManager = null;
        // Destroying the activity and quitting the player end with the process marked killed.
        controller.pause().stop().destroy();
        activity.mUnityPlayer.quit();
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }
}
