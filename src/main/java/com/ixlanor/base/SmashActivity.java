/*
 * Hosts the Unity player as the app's main activity and connects it to AndroidApi, SdkLogic,
 * Picasso, Firebase Analytics consent and the Google Mobile Ads SDK. onCreate sets these up in
 * order, starts a one-off background lookup of the advertising id into the static gaid, registers
 * a preferences listener, and asks the User Messaging Platform for consent; ads start only once
 * canRequestAds is true. setConsentString turns the stored IAB TCF consent string into Firebase
 * consent types, both at start and whenever that string changes. Lifecycle and activity-result
 * callbacks go on to SdkLogic, and permission outcomes reach Unity as "permission_rt|<code>"
 * messages.
 */
package com.ixlanor.base;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import androidx.preference.PreferenceManager;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.ump.ConsentDebugSettings;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.ixlanor.sdk.SdkLogic;
import com.iabtcf.decoder.TCString;
import com.iabtcf.exceptions.TCStringDecodeException;
import com.squareup.picasso.Picasso;
import com.unity3d.player.UnityPlayer;

import java.util.Date;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class SmashActivity extends CustomBaseActivity {

    /**
     * Reads "100" until the background lookup in onCreate finishes, then holds the advertising id,
     * or "101" when the lookup fails; readers on other threads may see either value depending on
     * timing.
     */
    public static String gaid = "100";              //google ad id
    public static String customDeviceUUID =  "100";
    /**
     * Set only by resetScreenSize within this class, and only when it cuts the screen; both start
     * as null.
     */
    public static Point realSize;
    public static Point screenBias;


    //limit an over-long screen to a 2080:1080 ratio
    //realSize keeps the limited size, screenBias keeps the cut-off part on x or y
    void resetScreenSize(int halfscreen_x_or_y) {
        // An argument of 1 treats y as the long side, and any other value treats x as the long
        // side; the allowed limit is 2080/1080, about 1.926.
        Point point = getRealScreenSize(getWindowManager());
        if (point == null) {
            Log.i("unity", "error getRealScreenSize:");
            return;
        }

        Log.i("unity", "resetScreenSize: x[" + point.x + "], y[" + point.y + "]");

        // Example with 1 and a 1080x2400 display: 2400/1080 ≈ 2.22 is over the limit, so y becomes
        // (int)(1080 * 2080 / 1080) = 2080, bias = 320, realSize = (1080, 2080) and screenBias =
        // (0, 320). A 1080x1920 display (ratio 1.78) returns early and changes nothing.
        int bias = 0;
        if (halfscreen_x_or_y == 1) { // base on y
            if (((float) point.y / point.x) <= (float) (2080.0 / 1080)) {
                Log.i("unity", "point.y / (float)point.x = [" + (point.y / (float) point.x) + "]");
                return;
            } else {
                int old_y = point.y;
                point.y = (int) (point.x * 2080.0f / 1080);
                bias = (old_y - point.y);
                Log.i("unity", "bias[" + bias + "]new_y[" + point.y + "]");
                realSize = new Point(point.x, point.y);
                screenBias = new Point(0, bias);
            }
        } else {    // base on x
            if (((float) point.x / point.y) <= (float) (2080.0 / 1080)) {
                Log.i("unity", "point.x / (float)point.y = [" + (point.x / (float) point.y) + "]");
                return;
            } else {
                int old_x = point.x;
                point.x = (int) (point.y * 2080.0f / 1080);
                bias = (old_x - point.x);
                Log.i("unity", "bias[" + bias + "]new_x[" + point.x + "]");
                realSize = new Point(point.x, point.y);
                screenBias = new Point(bias, 0);
            }

        }

        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = point.x;
        params.height = point.y;

        // bias / 2 is integer division done before the float weight is stored, so an odd bias such
        // as 321 gives 160.
        if (halfscreen_x_or_y == 1) //y
            params.verticalWeight = bias / 2;
        else //x
            params.horizontalWeight = bias / 2;

        getWindow().setAttributes(params);
    }

    /**
     * Returns the full physical size of the default display, including system bars, and is never
     * null here, so the null check above cannot fire.
     */
    public static Point getRealScreenSize(WindowManager windowManager) {
        Display display = windowManager.getDefaultDisplay();
        Point outPoint = new Point();
        display.getRealSize(outPoint);
        return outPoint;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (mUnityPlayer != null) {
            mUnityPlayer.quit();
            mUnityPlayer = null;
        }
        super.onCreate(savedInstanceState);

        Log.i("unity", "init api");
        AndroidApi.IniAndroidApi(UnityPlayer.currentActivity, UnityPlayer.currentActivity.getClass());
        SdkLogic.init(UnityPlayer.currentActivity);

        try {
            // Picasso.setSingletonInstance throws once a singleton already exists, so a second
            // onCreate in the same process only logs here and the earlier instance stays in use.
            Picasso picasso = new Picasso.Builder(this).build();
            picasso.setSingletonInstance(picasso);
        } catch (Exception e) {
            Log.e("TAG", "Error:" + e.toString());
        }

        //get gaid off the main thread
        Log.i("unity", "begin get gaid time = " + new Date().getTime());
        // onCreate does not wait for this task, so gaid can still read "100" for a while after
        // startup.
        ExecutorService gaidExecutor = Executors.newSingleThreadExecutor();
        gaidExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    //get gaid
                    gaid = AdvertisingIdClient.getGoogleAdId(getApplicationContext());
                    Log.e("unity", "SmashActivity gaid:  " + gaid);
                    // An empty id or one containing "0000-0000" is replaced by "101", the same
                    // value used when the call throws; a null result also throws here and ends as
                    // "101".
                    if (gaid.isEmpty() || gaid.indexOf("0000-0000") >= 0)
                        gaid = "101";//load error
                } catch (Exception e) {
                    gaid = "101";//load exception
                    e.printStackTrace();
                }
                Log.i("unity", "end get gaid time = " + new Date().getTime());
            }
        });
        // The worker thread ends once the lookup is done.
        gaidExecutor.shutdown();

        // The listener is registered before the first setConsentString call, so any later write of
        // IABTCF_TCString re-runs the mapping.
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        sharedPrefs.registerOnSharedPreferenceChangeListener(mOnSharedPreferenceChangeListener);
        setConsentString(sharedPrefs);

        ConsentDebugSettings debugSettings = new ConsentDebugSettings.Builder(this)

                .setDebugGeography(ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA)

                .addTestDeviceHashedId("F7CC5CC28D2E7DE81C71265E21A3A616")

                .build();
        // The parameters are built with defaults. On success, the callback shows the consent form
        // only when UMP says it is required and then checks canRequestAds again; a failure is only
        // logged.
        ConsentRequestParameters params = new ConsentRequestParameters.Builder().build();
        consentInformation = UserMessagingPlatform.getConsentInformation(this);
        consentInformation.requestConsentInfoUpdate(
                this,
                params,
                () -> {
                    UserMessagingPlatform.loadAndShowConsentFormIfRequired(this, (FormError loadAndShowError)  -> {
                        // A form error is logged but does not skip the steps below, so ads can
                        // still start if consent from an earlier session allows it.
                        if (loadAndShowError != null) {
                            // Consent gathering failed.
                            Log.w(
                                    "unity",
                                    String.format(
                                            "%s: %s",
                                            loadAndShowError.getErrorCode(), loadAndShowError.getMessage()));
                        }

                        // Consent has been gathered.
                        if (consentInformation.canRequestAds()) {
                            initializeMobileAdsSdk();
                        }

                        // Regenerate the options menu to include a privacy setting.
                        if (isPrivacyOptionsRequired()) {
                            invalidateOptionsMenu();
                        }
                    });
                },
                (FormError requestConsentError) -> {
                    // Consent gathering failed.
                    Log.w(
                          "unity",
                          String.format("%s: %s", requestConsentError.getErrorCode(), requestConsentError.getMessage()));
                });

        // Check if you can initialize the Google Mobile Ads SDK in parallel
        // while checking for new consent information. Consent obtained in
        // the previous session can be used to request ads.
        if (consentInformation.canRequestAds()) {
            initializeMobileAdsSdk();
        }
    }

    public void reloadUMPConsentForm() {
    }

	private ConsentInformation consentInformation;
    private final AtomicBoolean isMobileAdsInitializeCalled = new AtomicBoolean(false);

    private void initializeMobileAdsSdk() {
        // getAndSet returns the old value, so only the first caller sees false and runs
        // MobileAds.initialize. Both the immediate check in onCreate and the consent callback call
        // this method, and every call after the first returns here.
        if (isMobileAdsInitializeCalled.getAndSet(true)) {
            return;
        }

        // Initialize the Google Mobile Ads SDK.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                Log.i("unity", "onInitializationComplete:mobileads init success");
            }
        });
    }

    /**
     * Depends on consentInformation, which onCreate assigns; calling this before then throws
     * NullPointerException.
     */
    public boolean isPrivacyOptionsRequired() {
        return consentInformation.getPrivacyOptionsRequirementStatus()
                == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;
    }

	private static ConsentForm mConsentForm;

    @Override
    public void onResume() {
        super.onResume();
        System.out.println("onResume");

        // getIntent returns the intent that onNewIntent last stored with setIntent, so a share
        // that arrives while the activity is running is handled at the next resume, and the same
        // intent is handled again on every resume.
        processExtraData();

        SdkLogic.onResume();

    }

    @Override public void onPause() {
        super.onPause();
        SdkLogic.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        SdkLogic.onDestroy();

        LocationHelper.removeLocationUpdatesListener();

    }

    @Override
    public void onStop(){
        super.onStop();
        super.onWindowFocusChanged(false);
        super.onStop();
        SdkLogic.onStop();
    }

    @Override
    public void onStart(){
        super.onStart();
        SdkLogic.onStart();
    }

    //when call another app for resume
    protected void onRestart() {
        super.onRestart();
        super.onResume();
        super.onWindowFocusChanged(true);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        System.out.println("onNewIntent");
        setIntent(intent);
        AndroidApi.RecordStartBundle(intent);
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        System.out.println("onActivityResult");
        super.onActivityResult(requestCode, resultCode, data);

        SdkLogic.onActivityResult(requestCode, resultCode, data);

        // Only request code 123 gets a reply to Unity. resultCode and data are not consulted for
        // it, so the reply depends only on the rationale check.
        if (requestCode != 123)
            return;

        //no rationale to show is reported as "2", otherwise "0"
        if (!shouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            AndroidApi.SendUnityMsg("permission_rt|" + "2");//not ask again
        } else {
            AndroidApi.SendUnityMsg("permission_rt|" + "0");
        }
        return;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults){
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only request code 321 is handled, and only the first permission of the request is
        // examined.
        if (requestCode != 321)
            return;

        // Nothing is sent when that permission is granted, or when grantResults is empty, which
        // Android reports when the request is interrupted.
        if(grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED){
            //no rationale to show is reported as "1", otherwise "0"
            if (!shouldShowRequestPermissionRationale(
                    permissions[0])) {
                AndroidApi.SendUnityMsg("permission_rt|" + "1");//not ask again
            } else {
                AndroidApi.SendUnityMsg("permission_rt|" + "0");
            }
        }

        return;
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    int handleSendText(Intent intent) {
        // Returns 1 and passes the text to AndroidApi.SetCmdLine only when the "dateUser" extra is
        // present and longer than 10 characters; an 11-character value is passed on, while a
        // missing extra or one of exactly 10 characters yields 0.
        String sharedText = intent.getStringExtra("dateUser");
        if (sharedText != null) {
            if(sharedText.length() > 10){
                System.out.println(sharedText);
                AndroidApi.SetCmdLine(sharedText);
                return 1;
            }
        }
        return 0;
    }

    private void processExtraData() {
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        // Only ACTION_SEND with a MIME type of exactly "text/plain" is handled; any other action
        // or type leaves the intent unread.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if ("text/plain".equals(type)) {
                handleSendText(intent); // Handle text being sent
            }
        }
    }

    // You must implement this to set moveTaskToBack(true).
    @Override
    public void onUnityPlayerUnloaded() {
        moveTaskToBack(true);
    }

    // You must implement this to enable moveTaskToBack(true) to be called.
    @Override
    public void onUnityPlayerQuitted() {
        android.os.Process.killProcess(android.os.Process.myPid());

    }


    /**
     * Kept in a field because SharedPreferences holds registered listeners only through weak
     * references. It reacts only to IABTCF_TCString and ignores every other key.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener mOnSharedPreferenceChangeListener =

            new SharedPreferences.OnSharedPreferenceChangeListener() {
                public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                    System.out.println("=====setConsentString=====" + "onSharedPreferenceChanged: " + key );
                    if ("IABTCF_TCString".equals(key))
                        setConsentString(prefs);
                }
            };

    private void setConsentString(SharedPreferences sharedPrefs){

        // Below Android 8.0 (API 26) this method decodes nothing and sets no Firebase consent.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
            System.out.println("=====setConsentString=====" + "TCF String: version=" + Build.VERSION.SDK_INT);
            return;
        }

        // Read the stored TCF consent string.
        String tcfString = sharedPrefs.getString("IABTCF_TCString", "");
        System.out.println("=====setConsentString=====" + "TCF String: " + tcfString);

        if (tcfString.isEmpty())
            return;

        boolean storagePurposeConsent = false;

        boolean googleConsent = false;
        boolean googleLegitInterest = false;

        try {
            // If decoding throws, the catch below only logs, and neither setConsent call has run.
            TCString tCString = TCString.decode(tcfString);
            int version = tCString.getVersion();

            System.out.println("=====setConsentString=====" + "TCF version: " + version);

            // Grants all four types first, then overrides the three ad types below from the string;
            // analytics storage stays granted, as no TCF purpose stands for it.
            Map<FirebaseAnalytics.ConsentType, FirebaseAnalytics.ConsentStatus> consentSettings = new EnumMap<>(FirebaseAnalytics.ConsentType.class);
            consentSettings.put(FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE, FirebaseAnalytics.ConsentStatus.GRANTED);
            consentSettings.put(FirebaseAnalytics.ConsentType.AD_STORAGE, FirebaseAnalytics.ConsentStatus.GRANTED);
            consentSettings.put(FirebaseAnalytics.ConsentType.AD_USER_DATA, FirebaseAnalytics.ConsentStatus.GRANTED);
            consentSettings.put(FirebaseAnalytics.ConsentType.AD_PERSONALIZATION, FirebaseAnalytics.ConsentStatus.GRANTED);
            FirebaseAnalytics.getInstance(this).setConsent(consentSettings);

            System.out.println("=====setConsentString=====" + "Setting consent split!");

            storagePurposeConsent = tCString.getPurposesConsent().contains(1); //Storage purpose

            googleConsent = tCString.getVendorConsent().contains(755); //Google
            // The legitimate-interest flag only goes into the log line below and affects no
            // consent status.
            googleLegitInterest = tCString.getVendorLegitimateInterest().contains(755); //Google

            //ad storage needs both the storage purpose and the Google vendor consent
            FirebaseAnalytics.ConsentStatus ad_storage = storagePurposeConsent && googleConsent
                    ? FirebaseAnalytics.ConsentStatus.GRANTED
                    : FirebaseAnalytics.ConsentStatus.DENIED;

            // Example: purposes 1, 3 and 4 consented and vendor 755 consented, but purpose 7 not:
            // AD_STORAGE is GRANTED, AD_USER_DATA is DENIED and AD_PERSONALIZATION is GRANTED.
            // Without consent for vendor 755, all three become DENIED.
            Map<FirebaseAnalytics.ConsentType, FirebaseAnalytics.ConsentStatus> _consentSettings = new EnumMap<>(FirebaseAnalytics.ConsentType.class);
            _consentSettings.put(FirebaseAnalytics.ConsentType.AD_STORAGE, ad_storage);
            // ad user data also needs purpose 7 (ad measurement), ad personalization purposes 3 and 4
            _consentSettings.put(FirebaseAnalytics.ConsentType.AD_USER_DATA, storagePurposeConsent && googleConsent && tCString.getPurposesConsent().contains(7)
                    ? FirebaseAnalytics.ConsentStatus.GRANTED : FirebaseAnalytics.ConsentStatus.DENIED);
            // Unlike the other two types, personalization does not need purpose 1; it needs only
            // vendor 755 consent and both purposes 3 and 4.
            _consentSettings.put(FirebaseAnalytics.ConsentType.AD_PERSONALIZATION, googleConsent && tCString.getPurposesConsent().containsAll(3, 4)
                    ? FirebaseAnalytics.ConsentStatus.GRANTED : FirebaseAnalytics.ConsentStatus.DENIED);

            FirebaseAnalytics.getInstance(this).setConsent(_consentSettings);

            System.out.println("=====setConsentString=====" + "TCF info: " + storagePurposeConsent + " & " + googleConsent+ " & " + googleLegitInterest+ " & " + FirebaseAnalytics.ConsentStatus.GRANTED + " & " + FirebaseAnalytics.ConsentStatus.DENIED);

        } catch (TCStringDecodeException e) {
            System.out.println("=====setConsentString=====" + "TCF error: " + e.getMessage());
            e.printStackTrace();
        }
        catch(Exception e) {
            System.out.println("=====setConsentString=====" + "TCF error: " + e.getMessage());
            e.printStackTrace();
        }
    }

}
