/*
 * Exercises the static AndroidApi bridge against a launched SmashActivity under Robolectric. Each
 * test fakes device state through shadows, then checks what each bridge call returns, writes,
 * starts or sends to Unity. Each test sets the shadowed telephony, settings, build, locale,
 * storage, network or package state before calling the bridge, so the order of setup lines
 * matters. Some bridge values are static fields, so tests set them to known values (iLevel,
 * m_strSdPath, SmashActivity.gaid) before relying on them. Unity replies and printed text are read
 * back through the LaunchedApp helpers, and unity() empties the captured output each time it is
 * called.
 */
package com.ixlanor.base;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.ixlanor.notchUtils.OppoNotchUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class AndroidApiTest extends LaunchedApp {
    /**
     * Shadowed TelephonyManager of the app, fetched after launch and used to switch phone
     * permission, SIM state and ids per test.
     */
    private TelephonyManager telephony;

    @Before
    public void start() {
        // setup() takes SmashActivity through create, start and resume, so every test begins with
        // a visible activity.
        launch();
        telephony = app.getSystemService(TelephonyManager.class);
    }

    @Test
    public void eachRegistrationGetsOneReplyButWebParamsKeepTheTarget() {
        // Sent before any receiver is registered, so it never reaches Unity and is absent from the
        // expected list.
        AndroidApi.SendUnityMsg("lost");
        expectReply();
        // webparam replies are delivered without using up the registration, so both reach Obj.Fn
        // and the target stays set for the next message.
        AndroidApi.SendUnityMsg("webparam|a");
        AndroidApi.SendUnityMsg("webparam|b");
        // The first ordinary message takes the registration; "second" then finds none and is
        // dropped, which is why the expected list ends at "first".
        AndroidApi.SendUnityMsg("first");
        AndroidApi.SendUnityMsg("second");
        assertEquals(Arrays.asList("Obj.Fn: webparam|a", "Obj.Fn: webparam|b", "Obj.Fn: first"), unity());
    }

    /**
     * Reads a whole file so copies can be compared byte for byte.
     */
    private static byte[] read(String path) throws Exception {
        return Files.readAllBytes(new File(path).toPath());
    }

    /**
     * Writes a one-entry zip of UTF-8 text; try-with-resources closes the stream so the zip is
     * complete before the bridge opens it.
     */
    private static void zip(File file, String entry, String text) throws Exception {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            out.putNextEntry(new ZipEntry(entry));
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    public void filesAreCopiedFromAssetsAndZips() throws Exception {
        // Exact contents of the model.txt test asset that every copy must reproduce.
        byte[] asset = "asset bytes to copy\n".getBytes(StandardCharsets.UTF_8);
        File dir = app.getFilesDir();
        assertTrue(AndroidApi.CopyModelToSdcard("model.txt", dir + "/model.txt"));
        assertArrayEquals(asset, read(dir + "/model.txt"));
        // A missing asset returns false rather than throwing.
        assertFalse(AndroidApi.CopyModelToSdcard("none.txt", dir + "/none.txt"));
        assertTrue(AndroidApi.copyAssetFileTo("model.txt", dir + "/copy.txt"));
        assertArrayEquals(asset, read(dir + "/copy.txt"));

        File pad = new File(dir, "pad.zip");
        zip(pad, "assets/level1.bin", "level one");
        // The pad zip entry is looked up by its full name, assets/ prefix included.
        assertTrue(AndroidApi.copyPadAssetFileTo(pad.getPath(), "assets/level1.bin", dir + "/level1.bin"));
        assertEquals("level one", new String(read(dir + "/level1.bin"), StandardCharsets.UTF_8));
        // An entry absent from the zip yields false.
        assertFalse(AndroidApi.copyPadAssetFileTo(pad.getPath(), "assets/level2.bin", dir + "/level2.bin"));
    }

    @Test
    public void copyAssetFileToFallsBackToTheObbZip() throws Exception {
        // Adds an external storage directory before the obb directory is asked for.
        ShadowEnvironment.addExternalDir("sdcard");
        // The name follows the main.<version>.<package>.obb pattern with version 1 and this app's
        // package.
        File obb = new File(app.getObbDir(), "main.1.com.juncheng.unityandroidbase.obb");
        zip(obb, "assets/obb_only.bin", "from the obb");
        String target = app.getFilesDir() + "/obb_only.bin";
        // obb_only.bin is not a bundled asset, so this copy succeeds only through
        // assets/obb_only.bin inside the obb.
        assertTrue(AndroidApi.copyAssetFileTo("obb_only.bin", target));
        assertEquals("from the obb", new String(read(target), StandardCharsets.UTF_8));
        assertFalse(AndroidApi.copyAssetFileTo("neither.bin", app.getFilesDir() + "/neither.bin"));
        // A failed lookup must leave no target file behind.
        assertFalse(new File(app.getFilesDir(), "neither.bin").exists());
    }

    @Test
    public void deviceIdentityFollowsTheFallbackOrder() {
        // "100" counts as no advertising id, so getGaidOk is false and telephony and settings ids
        // are tried.
        SmashActivity.gaid = "100";
        assertFalse(AndroidApi.getGaidOk());
        assertFalse(AndroidApi.checkHasRPSPermission());
        // without the phone permission telephony throws: serial, then ANDROID_ID or the custom UUID
        shadowOf(telephony).setReadPhoneStatePermission(false);
        // Without the permission the serial comes back as is, with no prefix.
        ShadowBuild.setSerial("SER123");
        assertEquals("SER123", AndroidApi.GetBuildSerial());
        // The custom id carries the s_ prefix and is the same on a second call.
        String custom = AndroidApi.GetCustomDeviceUUID();
        assertTrue(custom.startsWith("s_"));
        assertEquals(custom, AndroidApi.GetCustomDeviceUUID());
        // GetMacAddr prefixes ANDROID_ID with id_; once it is cleared to null, the same custom id
        // is returned.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "abcdef");
        assertEquals("id_abcdef", AndroidApi.GetMacAddr());
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, null);
        assertEquals(custom, AndroidApi.GetMacAddr());
        // Without permission the IMSI is the string "null", not a Java null.
        assertEquals("null", AndroidApi.GetIMSI());

        // The grant makes checkHasRPSPermission true and the shadow flag stops telephony reads
        // from throwing.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(telephony).setReadPhoneStatePermission(true);
        assertTrue(AndroidApi.checkHasRPSPermission());
        // no IMEI on this phone: the next id in the order
        shadowOf(telephony).setSubscriberId("460011234567890");
        assertEquals("460011234567890", AndroidApi.GetBuildSerial());
        assertEquals("460011234567890", AndroidApi.GetMacAddr());
        // getDeviceId has no IMSI fallback and returns null while no device id is set.
        assertNull(AndroidApi.getDeviceId());
        shadowOf(telephony).setImei("356938035643809");
        shadowOf(telephony).setDeviceId("A0000012345678");
        // The IMEI now wins over the IMSI and gets the i_ prefix, while getDeviceId reads the
        // separate device id, also prefixed i_.
        assertEquals("i_356938035643809", AndroidApi.GetBuildSerial());
        assertEquals("i_356938035643809", AndroidApi.GetMacAddr());
        assertEquals("i_A0000012345678", AndroidApi.getDeviceId());
        assertEquals("460011234567890", AndroidApi.GetIMSI());
        // This 43-character IMEI becomes 45 characters with i_, and both ids keep only the first
        // 40.
        String longId = "0123456789012345678901234567890123456789xyz";
        shadowOf(telephony).setImei(longId);
        assertEquals(("i_" + longId).substring(0, 40), AndroidApi.GetBuildSerial());
        assertEquals(("i_" + longId).substring(0, 40), AndroidApi.GetMacAddr());

        // A 44-character GAID passes getGaidOk and takes precedence over the IMEI for GetMacAddr;
        // with g_ it is 46 characters, cut to 40.
        SmashActivity.gaid = "38400000-8cf0-11bd-b23e-10b96e40000d-long-id";
        assertTrue(AndroidApi.getGaidOk());
        assertEquals(("g_" + SmashActivity.gaid).substring(0, 40), AndroidApi.GetMacAddr());
    }

    @Test
    public void phoneNumberKeepsElevenDigitsAndStripsPlus86() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Only an 11-digit number survives: +86 is stripped, while another country code, a
        // 10-digit number or no number gives "null".
        String[][] cases = {{"+8613912345678", "13912345678"}, {"13912345678", "13912345678"},
            {"+4413912345678", "null"}, {"1391234567", "null"}, {null, "null"}};
        for (String[] c : cases) {
            shadowOf(telephony).setLine1Number(c[0]);
            // The input is the assertion message so a failing case names itself.
            assertEquals(c[0], c[1], AndroidApi.GetPhoneNum());
        }
    }

    @Test
    public void deviceAndSystemInfoAreReadOffTheDevice() {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // availMem is returned unchanged as the free memory.
        memory.availMem = 123456789L;
        shadowOf(app.getSystemService(ActivityManager.class)).setMemoryInfo(memory);
        assertEquals(123456789L, AndroidApi.GetFreeMemory());
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        // Kolkata is UTC+5:30 and the expected result is 5, so the half hour is dropped.
        assertEquals(5, AndroidApi.GetTimeZone());
        // Restoring the default zone keeps later tests in the same JVM unaffected, as does
        // restoring the locale below.
        TimeZone.setDefault(zone);
        ShadowBuild.setVersionRelease("15");
        ShadowBuild.setModel("Pixel 9 Pro XL with a very long model name");
        ShadowBuild.setBrand("google");
        assertEquals("15", AndroidApi.GetOsVersion());
        // The expected model is the first 31 characters of the long name.
        assertEquals("Pixel 9 Pro XL with a very long", AndroidApi.GetDeviceUserName());
        assertEquals("google", AndroidApi.GetDeviceBrand());
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.FRANCE);
        // Country is the locale's country code and language the full language_COUNTRY form.
        assertEquals("FR", AndroidApi.GetCountryCode());
        assertEquals("fr_FR", AndroidApi.GetDeviceLanguage());
        Locale.setDefault(locale);

        // iLevel is static; at -1, before any battery broadcast, the power is reported as "-1".
        AndroidApi.iLevel = -1;
        assertEquals("-1", AndroidApi.GetDevicePower());
        // Level 45 of scale 50 is reported as 45 * 100 / 50 = 90.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 50));
        // idle delivers the broadcast on the main looper before the level is read.
        idle();
        assertEquals("90", AndroidApi.GetDevicePower());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertTrue(AndroidApi.IsSDCardExist());
        // Clearing the cached path makes it rebuilt as the external files dir plus
        // unityandroidbase, and that directory exists afterwards.
        AndroidApi.m_strSdPath = "";
        assertEquals(new File(app.getExternalFilesDir(null), "unityandroidbase").getPath(), AndroidApi.GetSDExternalPath());
        assertTrue(new File(AndroidApi.GetSDExternalPath()).isDirectory());
        // The removed state reports no SD card.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertFalse(AndroidApi.IsSDCardExist());
    }

    @Test
    public void networkSimAndSms() {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        android.net.NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(android.net.NetworkCapabilities.TRANSPORT_WIFI);
        // Replacing the active network's capabilities switches transport: Wi-Fi gives "0" and
        // "WIFI", cellular "1" and "4G/GPRS".
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), wifi);
        assertEquals("0", AndroidApi.GetNetType());
        assertEquals("WIFI", AndroidApi.GetNetStatusName());
        android.net.NetworkCapabilities cell = ShadowNetworkCapabilities.newInstance();
        shadowOf(cell).addTransportType(android.net.NetworkCapabilities.TRANSPORT_CELLULAR);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), cell);
        assertEquals("1", AndroidApi.GetNetType());
        assertEquals("4G/GPRS", AndroidApi.GetNetStatusName());

        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("home");
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(info);
        // The SSID comes back wrapped in quotes.
        assertEquals("\"home\"", AndroidApi.GetWifiSsid());

        // An absent SIM gives "0" and a ready one "1".
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        assertEquals("0", AndroidApi.CanSendSMS());
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
        assertEquals("1", AndroidApi.CanSendSMS());
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(telephony).setSubscriberId("460011234567890");
        // With the permission granted and this subscriber id set, the operator code is "2".
        assertEquals("2", AndroidApi.GetNetWorkOperator());

        // Text and destination must arrive unchanged at the default SmsManager.
        AndroidApi.SendSMS("nsjzc code 1", "10010");
        assertEquals("nsjzc code 1", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
        assertEquals("10010", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
    }

    @Test
    public void screenSizesOrientationAndNotch() {
        android.util.DisplayMetrics metrics = app.getResources().getDisplayMetrics();
        assertEquals(String.valueOf(metrics.heightPixels), AndroidApi.GetScreenHeight());
        assertEquals(String.valueOf(metrics.widthPixels), AndroidApi.GetScreenWidth());
        // Sizes are the display metrics as strings; orientation is "1" when taller than wide.
        assertEquals(metrics.heightPixels > metrics.widthPixels ? "1" : "0", AndroidApi.GetScreenOrientation());
        // "0" requests landscape and "1" portrait on the activity.
        AndroidApi.SetScreenOrientation("0");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        AndroidApi.SetScreenOrientation("1");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        // With no vendor property set the notch height is 0.
        assertEquals(0, AndroidApi.GetNotchHeight());
        // The Oppo helper reads this system property; the expected 80 is the last number in the
        // value.
        ShadowSystemProperties.override("ro.oppo.screen.heteromorphism", "[378,0:702,80]");
        assertEquals(80, OppoNotchUtils.getNotchHeight(app));
    }

    @Test
    public void appInfoAndOtherApps() {
        // Self info comes from the test app's package: name, versionName 1.0 and versionCode 1.
        assertEquals("com.juncheng.unityandroidbase", AndroidApi.GetSelfPackageName());
        assertEquals("1.0", AndroidApi.GetSelfVersion());
        assertEquals(1, AndroidApi.GetSelfVersionCode());
        // An uninstalled package gives an empty version and "0"; after installPackage both reflect
        // the fake package.
        assertEquals("", AndroidApi.GetAppVersionRt("com.other.game"));
        assertEquals("0", AndroidApi.CanOpenApp("com.other.game"));
        PackageInfo other = new PackageInfo();
        other.packageName = "com.other.game";
        other.versionName = "2.3";
        shadowOf(app.getPackageManager()).installPackage(other);
        assertEquals("1", AndroidApi.CanOpenApp("com.other.game"));
        assertEquals("2.3", AndroidApi.GetAppVersionRt("com.other.game"));

        // Browser and store links go out as ACTION_VIEW intents with the link or market URI as
        // data.
        AndroidApi.OpenBrowser("https://example.com/");
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.com/", browser.getDataString());
        AndroidApi.OpenGooglePlay("com.other.game");
        assertEquals("market://details?id=com.other.game", shadowOf(app).getNextStartedActivity().getDataString());
        // Notification settings open for this package through the APP_PACKAGE extra.
        AndroidApi.OpenNotificationSetting();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", settings.getAction());
        assertEquals("com.juncheng.unityandroidbase", settings.getStringExtra("android.provider.extra.APP_PACKAGE"));
        // The named activity is not registered with the PackageManager, and no intent is started.
        AndroidApi.OpenApp("com.other.game", "com.other.game.Main", "", "");
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void inputChecksAtTheirEdges() {
        // Nicknames pass as two Han characters followed by up to eight ASCII characters; a ninth,
        // a lone Han character, a letter between the Han characters or letters before them each
        // give "0".
        assertEquals("1", AndroidApi.CheckNickNameCorrect("张三"));
        assertEquals("1", AndroidApi.CheckNickNameCorrect("张三abc_1234"));
        assertEquals("0", AndroidApi.CheckNickNameCorrect("张三abc_12345"));
        assertEquals("0", AndroidApi.CheckNickNameCorrect("张"));
        assertEquals("0", AndroidApi.CheckNickNameCorrect("张a三"));
        assertEquals("0", AndroidApi.CheckNickNameCorrect("ab张三"));
        // Phone numbers need exactly 11 digits; 139, 130 and 189 prefixes pass, 129 fails, and 10
        // or 12 digits fail.
        assertEquals("1", AndroidApi.CheckPhoneNumCorrect("13912345678"));
        assertEquals("1", AndroidApi.CheckPhoneNumCorrect("13012345678"));
        assertEquals("1", AndroidApi.CheckPhoneNumCorrect("18912345678"));
        assertEquals("0", AndroidApi.CheckPhoneNumCorrect("12912345678"));
        assertEquals("0", AndroidApi.CheckPhoneNumCorrect("1391234567"));
        assertEquals("0", AndroidApi.CheckPhoneNumCorrect("139123456789"));
    }

    @Test
    public void messageDialogShowsTitleMessageAndButton() {
        // Four strings are passed, but only the title, message and positive button are checked.
        AndroidApi.ShowOSMsg("Notice", "Server is busy", "OK", "Cancel");
        // idle runs queued main-thread work before the latest dialog is looked up.
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Notice", shadowOf(dialog).getTitle());
        assertEquals("Server is busy", shadowOf(dialog).getMessage());
        assertEquals("OK", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
    }

    @Test
    public void vibrateShareExitAndShell() {
        // The shadow reports the vibrator running right after the call.
        AndroidApi.StartVibrator(100);
        assertTrue(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
        // GameShare prints its first, sixth, seventh and eighth arguments, which the captured
        // output is searched for.
        AndroidApi.GameShare("2", "des", "title", "url", "icon", "act", "wx", "copy");
        assertTrue(output().contains("GameShare 2 act wx copy"));
        // exec returns stderr, a blank line, then stdout, each ending in a newline.
        assertEquals("err\n\nout\n", AndroidApi.exec(new String[] {"sh", "-c", "echo out; echo err >&2"}));
        // A command that cannot start yields an empty string.
        assertEquals("", AndroidApi.exec(new String[] {"/no/such/command"}));
        // After idle the activity is finishing and the process marked killed.
        AndroidApi.GameExit("");
        idle();
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }
}
