/*
 * Bridges a Unity game to Android. The Unity side calls static methods here to read device,
 * network, storage and package details, copy bundled files, open other apps and web pages, and
 * send SMS. Results go back through UnityPlayer.UnitySendMessage. IniAndroidApi must run first,
 * because most methods read the static mainActivity and the posting methods use handlerMsg. UI
 * work is posted as Message codes to GCMsgHandler, which shows dialogs, toasts and web views or
 * ends the process. Replies go to the target stored by SetCallBack, which SendUnityMsg clears
 * after every reply except "webparam" ones, so each other reply needs a fresh SetCallBack.
 */
package com.ixlanor.base;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.LocaleList;
import android.os.Message;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.ixlanor.notchUtils.HwNotchUtils;
import com.ixlanor.notchUtils.MeizuNotchUtils;
import com.ixlanor.notchUtils.OppoNotchUtils;
import com.ixlanor.notchUtils.RomUtils;
import com.ixlanor.notchUtils.VivoNotchUtils;
import com.ixlanor.notchUtils.XiaomiNotchUtils;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AndroidApi {
  /**
   * The SHOW_/QUIT_/GAME_/WEB_/BAIDU_ constants are Message.what codes posted to handlerMsg and
   * matched in GCMsgHandler.handleMessage; values 170 to 177 are not used here.
   */
  public static final int SHOW_COUTION_DLG_MSG = 161;
  public static final int SHOW_DOWNLOAD_DLG_MSG = 162;
  public static final int SHOW_WEB_VIEW_MSG = 163;
  public static final int GAME_EXIT_MSG = 164;
  public static final int WEB_VIEW_QUIT_MSG = 165;
  public static final int SHOW_TIPS_MSG = 166;
  public static final int SHOW_UPDATE_DLG_MSG = 167;
  public static final int SHOW_BAIDU_PUSH_MSG = 168;
  public static final int BAIDU_RESPONSE_MSG = 169;
  public static final int WEB_VIEW_PARAM = 178;
  public static final int SHOW_PORTRAIT_WEB = 179;
  public static final int QUIT_PORTRAIT_WEB = 180;

  static String SENT_SMS_ACTION = "SENT_SMS_ACTION";
  static String DELIVERED_SMS_ACTION = "DELIVERED_SMS_ACTION";
  /**
   * Last battery percentage stored by the receiver in GetDevicePower; it stays -1 until a receiver
   * has run.
   */
  public static int iLevel = -1;
  /**
   * Cache for GetSDExternalPath; an empty string means the path has not been worked out yet.
   */
  public static String m_strSdPath = "";
  /**
   * Set only by IniAndroidApi; almost every method dereferences it, so calling them before
   * initialisation throws NullPointerException.
   */
  private static Activity mainActivity;
  /**
   * The web dialog currently shown by SHOW_WEB_VIEW_MSG, or null once WEB_VIEW_QUIT_MSG has
   * dismissed it.
   */
  private static MyWebView myWebView;
  /**
   * Extras of the launch intent, kept from the first RecordStartBundle call that saw them and
   * changed later only by DelPushData and ClearPushData.
   */
  private static Bundle startExtra;
  private static Uri startUri;

  /**
   * Shared copy buffer for CopyModelToSdcard; its 10240-byte size is also the loop's end test
   * there.
   */
  static byte[] tmpBuffer = new byte[10240];
  static String g_strCmdLine = "";
  static String m_callbackGameObject = "";
  /**
   * Unity receiver of the next SendUnityMsg; both names must be set by SetCallBack for a message
   * to be delivered.
   */
  static String m_callbackFunction = "";
  public static int iShareType = 0;
  /**
   * Created in IniAndroidApi; it delivers to the Looper of the thread that made it, and every UI
   * request in this class goes through it.
   */
  public static Handler handlerMsg;

  /**
   * Registers the game object and method that the next SendUnityMsg delivers to; the registration
   * is one-shot for every message except "webparam" ones.
   */
  public static void SetCallBack(String strCallMsg, String strCallbackFunction) {
    m_callbackGameObject = strCallMsg;
    m_callbackFunction = strCallbackFunction;
  }

  /**
   * Reports whether WRITE_EXTERNAL_STORAGE is granted; the println calls only trace the SDK level
   * and the check result.
   */
  public static boolean checkHasSDPermission() {
    System.out.println("debuglog_checkHasSDPermission:");
    System.out.println("debuglog_checkHasSDPermission1:" + Build.VERSION.SDK_INT);
    int re = ContextCompat.checkSelfPermission(mainActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    System.out.println("debuglog_checkHasSDPermission2:" + re);
    if (re != PackageManager.PERMISSION_GRANTED) {
      System.out.println("debuglog_checkHasSDPermission3:" + re);
      return false;
    } else {
      System.out.println("debuglog_checkHasSDPermission4:" + re);
      return true;
    }
  }

  /**
   * The answer arrives asynchronously in the activity's permission-result callback under request
   * code 321, so this method cannot report the outcome itself.
   */
  public static void requestSDPermission() {
    // 请求权限
    System.out.println("debuglog_requestSDPermission:");
    String[] ss = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE };
    ActivityCompat.requestPermissions(mainActivity, ss, 321);
  }

  /**
   * Opens the system details page for this package; the return to the activity comes back with
   * request code 123.
   */
  public static void go2AppSetting() {
    Intent openSettings = new Intent();
    openSettings.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
    openSettings.setData(Uri.fromParts("package", GetSelfPackageName(), null));
    mainActivity.startActivityForResult(openSettings, 123);
  }

  /**
   * Delivers strMsg to the registered Unity target. If no target is registered, the message is
   * dropped without notice.
   */
  public static void SendUnityMsg(String strMsg) {
    // This compares references, not contents. It matches the "" literal that the fields start with
    // and that the reset below sets them back to.
    if (m_callbackGameObject != "" && m_callbackFunction != "") {
      System.out.println("send: " + m_callbackGameObject + " " + m_callbackFunction + " " + strMsg);
      UnityPlayer.UnitySendMessage(m_callbackGameObject, m_callbackFunction, strMsg);
      // "webparam" replies keep the registration, so a web page can send several parameters. Any
      // other reply clears it, so the next one needs SetCallBack again.
      if (strMsg.startsWith("webparam")) {
        return;
      }
      m_callbackGameObject = "";
      m_callbackFunction = "";
    }
  }

  /**
   * Holds a string for the game to read back later with GetCmdLine; nothing else in this class
   * reads it.
   */
  public static void SetCmdLine(String strData) {
    g_strCmdLine = strData;
  }

  public static String GetCmdLine() {
    return g_strCmdLine;
  }

  /**
   * Copies an asset to strPutPath after deleting any existing file, and returns false on any
   * IOException.
   */
  public static boolean CopyModelToSdcard(String strFileInAsset, String strPutPath) {
    try {
      File file = new File(strPutPath);
      if (file.exists()) {
        file.delete();
      }
      try (InputStream inputStream = mainActivity.getResources().getAssets().open(strFileInAsset);
          OutputStream outputStream = new FileOutputStream(strPutPath)) {
        while (true) {
          int iRet = inputStream.read(tmpBuffer);
          if (iRet > 0) {
            outputStream.write(tmpBuffer, 0, iRet);
          }
          // The loop ends on the first read that returns fewer than 10240 bytes. That includes -1
          // at end of stream, which the iRet > 0 test keeps from being written.
          if (iRet < 10240) {
            break;
          }
        }

        outputStream.flush();
      }
      System.out.println("CopyModelToSdcard: " + strFileInAsset + " " + strPutPath);
      return true;
    } catch (IOException e) {
      e.printStackTrace();
      System.out.println("CopyModelToSdcard Exception: " + strFileInAsset + " " + strPutPath);
      return false;
    }
  }

  /**
   * Returns ActivityManager.MemoryInfo.availMem, the available system memory in bytes.
   */
  public static long GetFreeMemory() {
    ActivityManager am = (ActivityManager) mainActivity.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
    ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
    am.getMemoryInfo(mi);
    return mi.availMem;
  }

  /**
   * Whole hours of the default zone's raw offset, with daylight saving ignored; integer division
   * truncates, so +5:30 (19800000 ms) gives 5.
   */
  public static int GetTimeZone() {
    return TimeZone.getDefault().getRawOffset() / (1000 * 3600);
  }

  public static String GetSelfPackageName() {
    return mainActivity.getPackageName();
  }

  /**
   * strMsg is not read. The handler finishes the activity and then kills the process.
   */
  public static void GameExit(String strMsg) {
    Message msg = new Message();
    msg.what = GAME_EXIT_MSG;
    handlerMsg.sendMessage(msg);
  }

  // 判断是否存在sd卡
  public static boolean IsSDCardExist() {
    // Only MEDIA_MOUNTED counts as present, so read-only or unmounted storage gives false.
    boolean sdCardExist = Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
    if (sdCardExist) {
      return true;
    }
    return false;
  }

  /**
   * Tries sources in order: IMEI or device id (prefixed "i_"), then subscriber id without a
   * prefix, then Build.getSerial on API 26 and up. The result is "" when all fail and is cut to 40
   * characters.
   */
  public static String GetBuildSerial() {
    String strRt = "";
    TelephonyManager telephonyManager = (TelephonyManager) mainActivity.getSystemService(Context.TELEPHONY_SERVICE);
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        strRt = telephonyManager.getImei();
      } else {
        strRt = telephonyManager.getDeviceId();
      }
      // A device without an IMEI answers null: the fallbacks below then run.
      if (strRt != null) {
        strRt = "i_" + strRt;
      }
    } catch (Exception e) {
      System.out.println("GetBuildSerial imei  " + e.getMessage());
      strRt = null;
    }
    if (strRt == null) {
      try {
        strRt = telephonyManager.getSubscriberId();
      } catch (Exception e) {
        System.out.println("GetBuildSerial getSubscriberId  " + e.getMessage());
      }
    }
    try {
      if (strRt == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        strRt = Build.getSerial();
      }
    } catch (Exception e) {
      System.out.println("GetBuildSerial getSerial  " + e.getMessage());
    }
    if (strRt == null) {
      strRt = "";
    }
    if (strRt.length() > 40) {
      strRt = strRt.substring(0, 40);
    }
    return strRt;
  }

  /**
   * Plain READ_PHONE_STATE grant check, with no request made.
   */
  public static boolean checkHasRPSPermission() {
    int re = mainActivity.checkSelfPermission(Manifest.permission.READ_PHONE_STATE);
    if (re != PackageManager.PERMISSION_GRANTED) {
      return false;
    }
    return true;
  }

  /**
   * False only when SmashActivity.gaid equals "100", ignoring case.
   */
  public static boolean getGaidOk() {
    if (SmashActivity.gaid.equalsIgnoreCase("100")) {
      return false;
    }
    return true;
  }

  /**
   * Unlike GetBuildSerial, returns Java null, not "", when the id is missing or reading it throws.
   */
  public static String getDeviceId() {
    String uniqueId = null;
    TelephonyManager telephonyManager =
        (TelephonyManager) mainActivity.getSystemService(Context.TELEPHONY_SERVICE);
    if (telephonyManager != null) {
      try {
        uniqueId = telephonyManager.getDeviceId();
        if (uniqueId != null) {
          uniqueId = "i_" + uniqueId;
        }
      } catch (Exception e) {
        System.out.println("GetBuildSerial getDeviceId  " + e.getMessage());
      }
    }
    return uniqueId;
  }

  /**
   * Despite the name, returns a device identifier and not a MAC address. When SmashActivity.gaid
   * is "100" or "101" it walks the fallback chain below; otherwise it returns "g_" plus gaid. The
   * result is cut to 40 characters.
   */
  public static String GetMacAddr() {
    String strRt = "";
    if (SmashActivity.gaid.equalsIgnoreCase("100") || SmashActivity.gaid.equalsIgnoreCase("101")) {
      TelephonyManager telephonyManager =
          (TelephonyManager) mainActivity.getSystemService(Context.TELEPHONY_SERVICE);

      // Prio 1 : Get the DeviceId of the device.
      if (telephonyManager != null) {
        try {
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            strRt = telephonyManager.getImei();
          } else {
            strRt = telephonyManager.getDeviceId();
          }
          // A device without an IMEI answers null: the fallbacks below then run.
          if (strRt != null) {
            strRt = "i_" + strRt;
          }
        } catch (Exception e) {
          System.out.println("GetBuildSerial getImei  " + e.getMessage());
          strRt = null;
        }
      } else {
        strRt = null;
      }

      // Prio 2 : Get the SubscriberId of the device.
      if (strRt == null && telephonyManager != null) {
        try {
          strRt = telephonyManager.getSubscriberId();
        } catch (Exception e) {
          System.out.println("GetBuildSerial getSubscriberId  " + e.getMessage());
          strRt = null;
        }
      }

      // Prio 3 : Get the Android Id of the device.
      if (strRt == null) {
        try {
          strRt =
              Settings.Secure.getString(mainActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
          if (strRt != null) {
            strRt = "id_" + strRt;
          }
        } catch (Exception e) {
          System.out.println("GetBuildSerial getContentResolver  " + e.getMessage());
          strRt = null;
        }
      }

      // Prio 4 : This method uses BUILD value to generate a deviceId.
      // Should only be used if not able derive the deviceId from above 3 methods
      if (strRt == null) {
        // GetCustomDeviceUUID never returns null, so strRt is non-null for the length check below.
        strRt = GetCustomDeviceUUID();
      }

    } else {
      strRt = "g_" + SmashActivity.gaid;
    }
    if (strRt.length() > 40) {
      strRt = strRt.substring(0, 40);
    }
    return strRt;
  }

  /**
   * Returns "s_" plus a UUID built from build properties and caches it in
   * SmashActivity.customDeviceUUID. Any stored value other than "100" is returned at once.
   */
  public static String GetCustomDeviceUUID() {
    String strRt = null;
    String deviceId = null;
    String serial = null;
    String uniqueId = null;
    if (!SmashActivity.customDeviceUUID.equalsIgnoreCase("100")) {
      strRt = "s_" + SmashActivity.customDeviceUUID;
      System.out.println("GetBuildSerial GetCustomDeviceUUID1:" + strRt);
      return strRt;
    }

    // The string starts with "35", so each following int is appended as a digit rather than
    // summed, giving 15 characters. For example, a BOARD of length 7 and a BRAND of length 12 add
    // "7" and then "2".
    deviceId =
        "35"
            + Build.BOARD.length() % 10
            + Build.BRAND.length() % 10
            + Build.CPU_ABI.length() % 10
            + Build.DEVICE.length() % 10
            + Build.DISPLAY.length() % 10
            + Build.HOST.length() % 10
            + Build.ID.length() % 10
            + Build.MANUFACTURER.length() % 10
            + Build.MODEL.length() % 10
            + Build.PRODUCT.length() % 10
            + Build.TAGS.length() % 10
            + Build.TYPE.length() % 10
            + Build.USER.length() % 10;

    try {
      // Reads Build.SERIAL by reflection. A failure here, or a null value, falls into the catch,
      // which uses the literal "serial" on API 26 and up.
      serial = android.os.Build.class.getField("SERIAL").get(null).toString();
      // Both int hash codes are widened to long for the two UUID halves, so the same build
      // properties and serial always give the same UUID.
      uniqueId = new UUID(deviceId.hashCode(), serial.hashCode()).toString();
      SmashActivity.customDeviceUUID = uniqueId;
    } catch (Exception e) {
      System.out.println("GetBuildSerial GetCustomDeviceUUID error:" + e.getMessage());
      serial =
          (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
              ? "serial"
              : android.os.Build.SERIAL;
      uniqueId = new UUID(deviceId.hashCode(), serial.hashCode()).toString();
      SmashActivity.customDeviceUUID = uniqueId;
    }

    strRt = "s_" + SmashActivity.customDeviceUUID;
    System.out.println("GetBuildSerial GetCustomDeviceUUID2:" + strRt);
    return strRt;
  }

  /**
   * Maps GetNetType's "0" to "WIFI"; every other result, including failures, reads as "4G/GPRS".
   */
  public static String GetNetStatusName() {
    String strRt = GetNetType();
    if (strRt.equals("0")) {
      return "WIFI";
    } else {
      return "4G/GPRS";
    }
  }

  /**
   * "1" when the display is taller than wide, otherwise "0", so a square display counts as
   * landscape.
   */
  public static String GetScreenOrientation() {
    DisplayMetrics dm = new DisplayMetrics();
    mainActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
    if (dm.heightPixels > dm.widthPixels) {
      return "1";
    }
    return "0";
  }

  /**
   * Only the title, message and confirm label go to CoutionDlgMsg.ShowCoutionDlg.
   */
  public static void ShowOSMsg(String strTitle, String strMsg, String btnconfirm, String btncancel) {
    CoutionDlgMsg.ShowCoutionDlg(strTitle, strMsg, btnconfirm);
  }

  /**
   * This and the next two getters cut the build string to at most 31 characters.
   */
  public static String GetOsVersion() {
    String strRt = Build.VERSION.RELEASE;
    if (strRt.length() > 31) {
      strRt = strRt.substring(0, 31);
    }
    return strRt;
  }

  public static String GetDeviceUserName() {
    String strRt = Build.MODEL;
    if (strRt.length() > 31) {
      strRt = strRt.substring(0, 31);
    }
    return strRt;
  }

  public static String GetDeviceBrand() {
    String strRt = Build.BRAND;
    if (strRt.length() > 31) {
      strRt = strRt.substring(0, 31);
    }
    return strRt;
  }

  /**
   * Posts the URL to the handler as msg.obj under SHOW_UPDATE_DLG_MSG.
   */
  public static void UpdateApkByUrl(String strUrl) {
    System.out.println("UpdateApkByUrl  " + strUrl);
    Message msg = new Message();
    msg.what = SHOW_UPDATE_DLG_MSG;
    msg.obj = strUrl;
    handlerMsg.sendMessage(msg);
  }

  public static void OpenWebView(String strType, String strTitle, String strUrl) {
    System.out.println("OpenWebView   " + strType + "  " + strTitle + " " + strUrl);
    WebViewDlgMsg.ShowWebViewDlg(mainActivity, strTitle, strUrl, strType, "", "");
  }

  /**
   * InitInfo must run before the message is posted, because the WebViewPortrait activity the
   * handler starts reads that stored state.
   */
  public static void OpenPortraitWeb(String strTitle, String strUrl) {
    WebViewPortrait.InitInfo(strUrl, strTitle, "0");
    Message msg = new Message();
    msg.what = SHOW_PORTRAIT_WEB;
    handlerMsg.sendMessage(msg);
    System.out.println("OpenPortraitWeb   " + strTitle + "  " + strUrl);
  }

  /**
   * "1" only when the SIM is in SIM_STATE_READY; absent, locked or unknown SIMs give "0".
   */
  public static String CanSendSMS() {
    TelephonyManager telMgr =
        (TelephonyManager) mainActivity.getSystemService(Context.TELEPHONY_SERVICE);
    int simState = telMgr.getSimState();
    if (simState == TelephonyManager.SIM_STATE_READY) {
      return "1";
    }
    return "0";
  }

  /**
   * Returns the literal string "null", not Java null, when there is no TelephonyManager, the id is
   * missing, or reading it throws.
   */
  public static String GetIMSI() {
    String strRt = "null";
    TelephonyManager telephonyManager =
        (TelephonyManager) mainActivity.getSystemService(Context.TELEPHONY_SERVICE);
    if (telephonyManager == null) return strRt;
    try {
      strRt = telephonyManager.getSubscriberId();
    } catch (Exception e) {
      e.printStackTrace();
      strRt = null;
    }
    if (strRt == null) {
      strRt = "null";
    }
    System.out.println("GetIMSI  " + strRt);
    return strRt;
  }

  /**
   * Messages without the marker "nsjzc" are split and sent as a multipart SMS with no status
   * intents. Messages with it go as one SMS with a sent PendingIntent. Send failures are only
   * printed.
   */
  public static void SendSMS(String strMsg, String strTo) {
    final SmsManager smsManager = SmsManager.getDefault();
    try {
      if (strMsg.indexOf("nsjzc") == -1) {
        ArrayList<String> divideContents = smsManager.divideMessage(strMsg);
        smsManager.sendMultipartTextMessage(strTo, null, divideContents, null, null);
      } else {
        int flags;
        // From API 31 a PendingIntent must declare its mutability, so FLAG_IMMUTABLE is added
        // there; older levels use no flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
          flags = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE;
        } else {
          flags = 0;
        }
        smsManager.sendTextMessage(
            strTo, null, strMsg, PendingIntent.getBroadcast(mainActivity, 0, new Intent(), flags), null);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    System.out.println("DesPhone " + strTo);
    System.out.println("SendSMS " + strMsg);
  }

  /**
   * Keeps only 11-character numbers. A 14-character "+86" number such as "+8613812345678" loses
   * its prefix to become "13812345678". Any other length gives "null".
   */
  public static String GetPhoneNum() {
    String strRt = "null";
    TelephonyManager telephonyManager =
        (TelephonyManager) mainActivity.getSystemService(Context.TELEPHONY_SERVICE);
    try {
      strRt = telephonyManager.getLine1Number();
    } catch (Exception e) {
      e.printStackTrace();
      strRt = null;
    }
    if (strRt == null) {
      strRt = "null";
    } else {
      if (strRt.length() == 14 && strRt.startsWith("+86")) {
        strRt = strRt.substring(3);
      } else if (strRt.length() != 11) {
        strRt = "null";
      }
    }
    System.out.println("GetPhoneNum  " + strRt);
    return strRt;
  }

  public static String GetNetWorkOperator() {
    return new SIMCardInfo(mainActivity).getProvidersName();
  }

  public static String CheckNickNameCorrect(String strNickName) {
    Pattern p = Pattern.compile("^[\u4E00-\u9FA5][\u4E00-\u9FA5][\u4E00-\u9FA5A-Za-z0-9\\_]{0,8}$");
    Matcher m = p.matcher(strNickName);
    if (m.matches()) {
      return "1";
    }
    return "0";
  }

  /**
   * "0" asks for landscape and "1" for portrait; other numbers are ignored, and non-numeric input
   * throws NumberFormatException. The orientation is set only when it differs from the one already
   * requested.
   */
  public static void SetScreenOrientation(String strType) {
    int iType = Integer.valueOf(strType).intValue();
    if (iType == 0) {
      if (mainActivity.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
        mainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
      }
    } else {
      if (iType == 1) {
        if (mainActivity.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
          mainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
      }
    }
  }

  public static String GetScreenHeight() {
    DisplayMetrics dm = new DisplayMetrics();
    mainActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
    return String.valueOf(dm.heightPixels);
  }

  public static String GetScreenWidth() {
    DisplayMetrics dm = new DisplayMetrics();
    mainActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
    return String.valueOf(dm.widthPixels);
  }

  /**
   * Uses the first locale of the default list; the country part can be empty for a language-only
   * locale.
   */
  public static String GetCountryCode() {
    return LocaleList.getDefault().get(0).getCountry();
  }

  public static String GetWifiSsid() {
    WifiManager wifiManager =
        (WifiManager) mainActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
    if (wifiInfo == null) {
      return "";
    }
    return wifiInfo.getSSID();
  }

  public static String GetDeviceLanguage() {
    return LocaleList.getDefault().get(0).toString();
  }

  /**
   * Both location methods initialise LocationHelper on first use with UnityPlayer.currentActivity,
   * not mainActivity.
   */
  public static String GetLocationInfo() {
    if (!LocationHelper.isInit) {
      LocationHelper.init(UnityPlayer.currentActivity);
    }
    return LocationHelper.getLocationInfo();
  }

  public static String GetLocationInfo2(double dlat, double dlon) {
    if (!LocationHelper.isInit) {
      LocationHelper.init(UnityPlayer.currentActivity);
    }
    return LocationHelper.getAddress(dlat, dlon, true);
  }

  /**
   * On API 28 and up, returns the top safe inset of the display cutout. It gives 0 when the window
   * has no insets yet or there is no cutout.
   */
  public static int GetNotchHeight() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      View decorView = mainActivity.getWindow().getDecorView();
      if (decorView != null) {
        WindowInsets windowInsets = decorView.getRootWindowInsets();
        if (windowInsets != null) {
          DisplayCutout displayCutout = windowInsets.getDisplayCutout();
          if (displayCutout != null) {
            Log.e(
                "TAG",
                "安全区域距离屏幕左边的距离 SafeInsetLeft:"
                    + displayCutout.getSafeInsetLeft());
            Log.e(
                "TAG",
                "安全区域距离屏幕右部的距离 SafeInsetRight:"
                    + displayCutout.getSafeInsetRight());
            Log.e(
                "TAG",
                "安全区域距离屏幕顶部的距离 SafeInsetTop:"
                    + displayCutout.getSafeInsetTop());
            Log.e(
                "TAG",
                "安全区域距离屏幕底部的距离 SafeInsetBottom:"
                    + displayCutout.getSafeInsetBottom());
            // 上下左右任何一个不为0都证明有刘海区域
            return displayCutout.getSafeInsetTop();
          }
        }
      }
    } else {
      // Below API 28, asks vendor-specific helpers in turn. The first vendor whose device reports
      // a notch answers; the last vendor branch returns a fixed 30.
      Context ct = mainActivity.getApplicationContext();
      if (RomUtils.isHuawei() && HwNotchUtils.hasNotch(ct)) {
        int[] ints = HwNotchUtils.getNotchSize(ct);
        if (ints != null && ints.length >= 2) {
          // The size array holds width then height, so index 1 is the height.
          return ints[1];
        }
      } else if (RomUtils.isXiaomi() && XiaomiNotchUtils.hasNotch(ct)) {
        return XiaomiNotchUtils.getNotchHeight(ct);
      } else if (RomUtils.isMeizu() && MeizuNotchUtils.hasNotch(ct)) {
        return MeizuNotchUtils.getNotchHeight(ct);
      } else if (RomUtils.isOppo() && OppoNotchUtils.hasNotch(ct)) {
        return OppoNotchUtils.getNotchHeight(ct);
      } else if (RomUtils.isVivo() && VivoNotchUtils.hasNotch(ct)) {
        return 30;
      }
    }
    return 0;
  }

  /**
   * Only parses strShareType into iShareType and logs types 2 and 4; a non-numeric type throws
   * NumberFormatException.
   */
  public static void GameShare(
      String strShareType,
      String strDes,
      String strTitle,
      String strUrl,
      String strIcon,
      String strCallAction,
      String strWXFlag,
      String strCopyData) {
    iShareType = Integer.valueOf(strShareType).intValue();
    if (iShareType == 2) {
      System.out.println(
          "GameShare "
              + strShareType
              + " "
              + strCallAction
              + " "
              + strWXFlag
              + " "
              + strCopyData);
    } else if (iShareType == 4) {
      System.out.println(
          "GameShare "
              + strShareType
              + " "
              + strCallAction
              + " "
              + strWXFlag
              + " "
              + strCopyData);
    }
  }

  /**
   * Returns the versionName of the named package, or "" if it is not installed, has no version
   * name, or the lookup fails. API 33 and up uses the PackageInfoFlags overload.
   */
  public static String GetAppVersionRt(String appName) {
    String strRt = "";
    try {
      PackageManager pm = mainActivity.getPackageManager();
      PackageInfo pinfo;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        pinfo =
            pm.getPackageInfo(appName, PackageManager.PackageInfoFlags.of(0L));
      } else {
        pinfo = pm.getPackageInfo(appName, 0);
      }

      if (pinfo != null) {
        strRt = pinfo.versionName;
      }
    } catch (Exception e) {

    }
    return strRt;
  }

  public static String GetSelfVersion() {
    return GetAppVersionRt(mainActivity.getPackageName());
  }

  public static void InstallApp(String apkfile) {}

  /**
   * "1" when package info for appName is found, "0" when NameNotFoundException is thrown.
   */
  public static String CanOpenApp(String appName) {
    PackageInfo packageInfo = null;
    try {
      packageInfo = mainActivity.getPackageManager().getPackageInfo(appName, 0);
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
    if (packageInfo == null) {
      return "0";
    } else {
      return "1";
    }
  }

  public static void DeleteApp(String appPackageName){

  }

  /**
   * Targets an explicit component with ACTION_SEND. The credentials are added as text/plain extras
   * only when both are non-empty.
   */
  public static void OpenApp(
      String appPackageName, String strActivityName, String strUserName, String strPsd) {
    Intent intent = new Intent();
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    ComponentName cn = new ComponentName(appPackageName, strActivityName);
    intent.setComponent(cn);
    intent.setAction(Intent.ACTION_SEND);

    if (!strUserName.equals("") && !strPsd.equals("")) {
      intent.putExtra("userName", strUserName);
      intent.putExtra("password", strPsd);
      intent.setType("text/plain");
    }

    // Starts the activity only if the package manager resolves the intent, so a missing target is
    // skipped quietly instead of throwing ActivityNotFoundException.
    if (mainActivity.getPackageManager().queryIntentActivities(intent, 0).size() > 0) {
      mainActivity.startActivity(intent);
    }
  }

  public static void AlixPayReq(
      String strPrice, String strCallBack, String strProductID, String strSign, String strDes, String strUrl) {}

  public static void YinLianPayReq(String strTradeData) {}

  /**
   * Posts the URL to the handler as msg.obj under SHOW_DOWNLOAD_DLG_MSG.
   */
  public static void DownLoadApp(String strUrl) {
    Message msg = new Message();
    msg.what = SHOW_DOWNLOAD_DLG_MSG;
    msg.obj = strUrl;
    handlerMsg.sendMessage(msg);
  }

  /**
   * Registers a one-shot battery receiver and returns iLevel at once. The receiver's onReceive
   * runs later on the main thread, so the value returned is the one an earlier call stored, or -1
   * before any has.
   */
  public static String GetDevicePower() {
    BroadcastReceiver batteryInfoReceiver =
        new BroadcastReceiver() {
          @Override
          public void onReceive(Context context, Intent intent) {
            // The receiver unregisters itself on its first delivery, so each call leaves at most
            // one receiver registered until it fires.
            context.unregisterReceiver(this);
            int currLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int total = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            if (currLevel >= 0 && total > 0) {
              // Scales the level to a percentage with integer division; level 45 of scale 50 gives
              // 90.
              int level = currLevel * 100 / total;
              System.out.println("level: " + level);
              iLevel = level;
            }
          }
        };
    IntentFilter batteryInfoIntentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
    mainActivity.registerReceiver(batteryInfoReceiver, batteryInfoIntentFilter);
    return String.valueOf(iLevel);
  }

  /**
   * "0" for Wi-Fi, and "1" for cellular, any other transport, no active network, or any exception.
   * A null capabilities object throws here and is caught.
   */
  public static String GetNetType() {
    try {
      ConnectivityManager cm =
          (ConnectivityManager) mainActivity.getSystemService(Context.CONNECTIVITY_SERVICE);

      NetworkCapabilities networkCapabilities =
          cm.getNetworkCapabilities(cm.getActiveNetwork());
      if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) { // Wifi
        return "0";
      }
      if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) { // 蜂窝网络
        return "1";
      }

    } catch (Exception e) {
      e.printStackTrace();
    }
    return "1";
  }

  /**
   * Runs the command and returns all of stderr, a newline, then all of stdout. The bytes are
   * decoded with the default charset. Any exception gives "". The finally block closes both
   * streams and destroys the process.
   */
  public static String exec(String[] cmdArray) {
    InputStream errorStream = null;
    InputStream inputStream = null;
    Process proc = null;
    try {
      ProcessBuilder pb = new ProcessBuilder(cmdArray);
      ByteArrayOutputStream data = new ByteArrayOutputStream();
      proc = pb.start();
      errorStream = proc.getErrorStream();
      int b;
      while ((b = errorStream.read()) != -1) {
        data.write(b);
      }
      data.write('\n');

      inputStream = proc.getInputStream();
      while ((b = inputStream.read()) != -1) {
        data.write(b);
      }

      return new String(data.toByteArray());

    } catch (IOException e) {
      e.printStackTrace();
      return "";
    } catch (Exception e) {
      e.printStackTrace();
      return "";
    } finally {
      try {
        if (errorStream != null) {
          errorStream.close();
        }
        if (inputStream != null) {
          inputStream.close();
        }
      } catch (IOException e) {
        e.printStackTrace();
      }
      if (proc != null) {
        proc.destroy();
      }
    }
  }

  /**
   * Returns "1" if the number is 11 digits starting with 1 and its second and third digits fit one
   * of three prefix groups, otherwise "0". For example "13812345678" matches the first group
   * through 3 then 8.
   */
  public static String CheckPhoneNumCorrect(String strPhoneNum) {
    Pattern pOpr1 =
        Pattern.compile(
            "^[1]{1}(([3]{1}[4-9]{1})|([5]{1}[0-2|7-9]{1})|([8]{1}[2|3|4|7|8]{1})|([4]{1}[7]{1}))[0-9]{8}$");
    Matcher m1 = pOpr1.matcher(strPhoneNum);
    if (m1.matches()) {
      return "1";
    }

    Pattern pOpr2 = Pattern.compile("^[1]{1}(([3]{1}[0-2]{1})|([5]{1}[5|6]{1})|([8]{1}[5|6]{1}))[0-9]{8}$");
    m1 = pOpr2.matcher(strPhoneNum);
    if (m1.matches()) {
      return "1";
    }

    Pattern pOpr3 = Pattern.compile("^[1]{1}(([3]{1}[3]{1})|([5]{1}[3]{1})|([8]{1}[0|1|9]{1}))[0-9]{8}$");
    m1 = pOpr3.matcher(strPhoneNum);
    if (m1.matches()) {
      return "1";
    }

    return "0";
  }

  /**
   * Computes the path once and caches it. The folder name is the last segment of the package name,
   * so "a.b.game" gives "game".
   */
  public static String GetSDExternalPath() {
    if (m_strSdPath.length() > 0) {
      return m_strSdPath;
    }
    int iSplit = mainActivity.getApplicationInfo().packageName.lastIndexOf('.');
    String strPath = mainActivity.getApplicationInfo().packageName.substring(iSplit + 1);

    // 8.0 及以上优先使用外部存储的应用私有目录
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // getExternalFilesDir may return null; the resulting exception resets the cache to "" so the
      // internal fallback below is used.
      try {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
          File dir = mainActivity.getExternalFilesDir(null);
          m_strSdPath = new File(dir.getPath(), strPath).toString();
          File file = new File(m_strSdPath);
          if (!file.exists()) {
            file.mkdir();
          }
          System.out.println(
              "GetSDExternalPath: strPath="
                  + m_strSdPath
                  + ","
                  + mainActivity.getApplicationInfo().packageName);
        }
      } catch (Exception e) {
        System.out.println("GetSDExternalPath: Exception=" + e.getMessage());
        m_strSdPath = "";
      }
    }

    if (m_strSdPath.length() <= 0) {
      // The internal fallback directory is only named here, not created.
      m_strSdPath = new File(mainActivity.getFilesDir().getPath(), strPath).toString();
    }
    return m_strSdPath;
  }

  /**
   * Vibrates for iTime milliseconds at default strength on API 26 and up; older versions do
   * nothing.
   */
  public static void StartVibrator(int iTime) {
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        VibrationEffect effect =
            VibrationEffect.createOneShot(
                iTime, // 震动时长  单位毫秒
                VibrationEffect.DEFAULT_AMPLITUDE); // 震动强度，-1表示默认强度即可
        Vibrator vibrator = (Vibrator) mainActivity.getSystemService(Context.VIBRATOR_SERVICE);

        vibrator.vibrate(effect);
      }
    } catch (Exception e) {
      e.printStackTrace();
      return;
    }
  }

  /**
   * Tries the stock browser component first; any exception there, such as that app being absent,
   * falls back to a generic VIEW intent. Exceptions from the fallback propagate.
   */
  public static void OpenBrowser(String strUrl) {
    try {
      Intent intent = new Intent();
      intent.setAction("android.intent.action.VIEW");
      Uri content_url = Uri.parse(strUrl);
      intent.setData(content_url);
      intent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
      mainActivity.startActivity(intent);
    } catch (Exception e) {
      Uri uri = Uri.parse(strUrl);
      Intent intent = new Intent(Intent.ACTION_VIEW, uri);
      mainActivity.startActivity(intent);
    }
  }

  /**
   * Sends both the platform extra names and the older "app_package"/"app_uid" names so different
   * settings screens can read them. If starting that screen fails, it opens the app details page
   * instead.
   */
  public static void OpenNotificationSetting() {
    Log.d("open", "OpenNotificationSetting");
    try {
      Intent intent = new Intent();
      intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
      ApplicationInfo mApplicationInfo = mainActivity.getApplicationInfo();
      intent.putExtra("android.provider.extra.APP_PACKAGE", GetSelfPackageName());
      intent.putExtra("android.provider.extra.CHANNEL_ID", mApplicationInfo.uid);
      intent.putExtra("app_package", GetSelfPackageName());
      intent.putExtra("app_uid", mApplicationInfo.uid);
      mainActivity.startActivity(intent);
    } catch (Exception e) {
      e.printStackTrace();
      Intent intent = new Intent();

      intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
      intent.setData(Uri.fromParts("package", GetSelfPackageName(), null));
      mainActivity.startActivity(intent);
    }
  }

  /**
   * From API 28 the long version code is cast to int, keeping its low 32 bits. The result is 0
   * when the lookup fails.
   */
  public static int GetSelfVersionCode() {
    int iRet = 0;

    try {
      PackageInfo applicationInformation =
          mainActivity
              .getPackageManager()
              .getPackageInfo(mainActivity.getPackageName(), 0); // 应用中的AndroidManifest

      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
        iRet = applicationInformation.versionCode;
      } else {
        iRet = (int) applicationInformation.getLongVersionCode();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    return iRet;
  }

  /**
   * Copies the entry assets from the zip at apkFile to toPath. It returns false when the entry
   * cannot be opened or any later step throws.
   */
  public static boolean copyPadAssetFileTo(String apkFile, String assets, String toPath) {
    InputStream is = null;
    try {
      ZipResourceFile af = null;
      try {
        af = new ZipResourceFile(apkFile);
        is = af.getInputStream(assets);
      } catch (Exception e) {
        System.out.println(
            "copyPadAssetFileTo: visit pad apk failed - [" + apkFile + "] " + e.getMessage());
        System.out.println(
            "copyPadAssetFileTo: visit pad apk failed2 - [" + assets + "] " + e.getMessage());
      }

      if (is == null) {
        return false;
      }

      // The 1 MiB buffer is local to this call, unlike the shared tmpBuffer.
      byte[] readData = new byte[1 * 1024 * 1024];

      File outFile = new File(toPath);
      if (outFile.exists()) {
        outFile.delete();
      }
      // The target is deleted and recreated first, so a failed copy leaves an empty or partial
      // file rather than the old one.
      outFile.createNewFile();
      // The try-with-resources closes the input and output even when a write throws, and the outer
      // catch then returns false.
      try (InputStream in = is;
          FileOutputStream fos = new FileOutputStream(outFile)) {
        int count = -1;
        while ((count = in.read(readData)) > 0) {
          fos.write(readData, 0, count);
        }
      }
      return true;

    } catch (Exception e) {
      System.out.println("copyPadAssetFileTo: copy failed - " + e.getMessage());
      return false;
    }
  }

  /**
   * Reads from the APK's assets first. If that fails, it reads the same name under "assets/"
   * inside the main expansion file, whose path for version 12 of package a.b.c ends
   * "/main.12.a.b.c.obb".
   */
  public static boolean copyAssetFileTo(String assets, String toPath) {
    InputStream is = null;

    try {
      try {
        is = mainActivity.getApplicationContext().getAssets().open(assets);
      } catch (Exception e) {
        System.out.println(
            "copyAssetFileTo: open from asset failed, obb may used - " + e.getMessage());
      }

      // 不从Asset 读取，尝试从OBB FILE读取
      if (is == null) {
        try {
          String strObbPath =
              mainActivity.getApplicationContext().getObbDir().getPath()
                  + "/main."
                  + GetSelfVersionCode()
                  + "."
                  + GetSelfPackageName()
                  + ".obb";
          ZipResourceFile af = new ZipResourceFile(strObbPath);
          is = af.getInputStream("assets/" + assets);
        } catch (Exception e) {
          System.out.println("copyAssetFileTo: try visit from obb dir failed - " + e.getMessage());
        }
      }

      if (is == null) {
        return false;
      }

      byte[] readData = new byte[1 * 1024 * 1024];

      File outFile = new File(toPath);
      if (outFile.exists()) {
        outFile.delete();
      }
      outFile.createNewFile();
      try (InputStream in = is;
          FileOutputStream fos = new FileOutputStream(outFile)) {
        int count = -1;
        while ((count = in.read(readData)) > 0) {
          fos.write(readData, 0, count);
        }
      }
      return true;

    } catch (Exception e) {
      System.out.println("copyAssetFileTo: copy failed - " + e.getMessage());
      return false;
    }
  }

  /**
   * Opens the market: scheme first; if no app handles it, opens the web store page for the same
   * package id.
   */
  public static void OpenGooglePlay(String strPackageName) {
    try {  // 判断是否安装有Google Play应用商店
      mainActivity.startActivity(
          new Intent(
              Intent.ACTION_VIEW, Uri.parse("market://details?id=" + strPackageName))); // 如果安装有就跳转到应用详情界面
    } catch (ActivityNotFoundException anfe) {
      mainActivity.startActivity(
          new Intent(
              Intent.ACTION_VIEW,
              Uri.parse(
                  "https://play.google.com/store/apps/details?id="
                      + strPackageName))); // 否则跳转到Google play应用在浏览器中的地址
    }
  }

  public static void SetWeiXinIconIndexPlus(int iOpen) {}

  /**
   * Tells Unity the web view closed, as "webclose|" plus the parameter; this needs a registered
   * callback.
   */
  public static void nativeWebViewClose(String strParam) {
    SendUnityMsg("webclose|" + strParam);
  }

  /**
   * Runs the UI requests posted through handlerMsg on the thread whose Looper it was created on,
   * using the static mainActivity, not mActivity.
   */
  static class GCMsgHandler extends Handler {
    WeakReference<Activity> mActivity;

    GCMsgHandler(Activity activity) {
      mActivity = new WeakReference<Activity>(activity);
    }

    // 绑定失败时一小时后重试
    private final Runnable runnable =
        new Runnable() {

          @Override
          public void run() {
            Log.d("Runnable run", "bind try");
          }
        };

    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case SHOW_COUTION_DLG_MSG:
          CoutionDlgMsg obj = (CoutionDlgMsg) msg.obj;
          // A single confirm button with no listener; an outside touch does not close it, only the
          // button or back does.
          AlertDialog ad =
              new AlertDialog.Builder(mainActivity)
                  .setTitle(obj.strTitle)
                  .setMessage(obj.strMsg)
                  .setPositiveButton(obj.strBtnConfirm, null)
                  .create();
          ad.setCanceledOnTouchOutside(false);
          ad.show();
          break;

        case QUIT_PORTRAIT_WEB:
          // Finishes the activity stored statically in WebViewPortrait.mainActivity.
          WebViewPortrait.mainActivity.finish();
          break;

        case SHOW_PORTRAIT_WEB:
          Intent intent = new Intent(mainActivity, WebViewPortrait.class);
          mainActivity.startActivity(intent);
          break;
        case WEB_VIEW_PARAM:
          String strParam = (String) msg.obj;
          SendUnityMsg("webparam|" + strParam);
          break;
        case SHOW_BAIDU_PUSH_MSG:
          {
            String content = (String) msg.obj;
            AlertDialog.Builder msgDialog = new AlertDialog.Builder(mainActivity);
            msgDialog.setMessage(content);
            msgDialog.setCancelable(true);
            Dialog dlg = msgDialog.create();
            dlg.setCanceledOnTouchOutside(true);
            dlg.show();
          }
          break;

        // The retry runnable is a field of the handler, so a success removes a retry posted
        // by an earlier failure.
        case BAIDU_RESPONSE_MSG:
          int errorCode = msg.arg1;
          if (errorCode == 0) {
            Log.d("Bind Success", "Bind Success");
            removeCallbacks(runnable);
          } else {
            Log.d("Bind Fail", "Bind Fail errorCode: " + errorCode);
            if (errorCode == 30607) {
              Log.d("Bind Fail", "update channel token-----!");
            }
            // Schedules the retry runnable 3,600,000 ms, one hour, later.
            postDelayed(runnable, 60 * 60 * 1000);
          }
          break;

        case GAME_EXIT_MSG:
          // Finishing first lets the activity start closing before killProcess ends the whole
          // process with no further callbacks.
          mainActivity.finish();
          android.os.Process.killProcess(android.os.Process.myPid());
          break;

        // Restores the orientation saved in WebViewDlgMsg.m_strOldScreen if it differs from the
        // current one, dismisses the dialog, clears the field, then reports msg.obj to Unity.
        case WEB_VIEW_QUIT_MSG:
          if (myWebView != null) {
            if (!WebViewDlgMsg.m_strOldScreen.equalsIgnoreCase(GetScreenOrientation())) {
              if (WebViewDlgMsg.m_strOldScreen.equalsIgnoreCase("0")) {
                mainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
              } else {
                mainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
              }
            }
            System.out.println("dismiss webView");
            myWebView.dismiss();
            myWebView = null;
            nativeWebViewClose((String) msg.obj);
          }
          break;
        case SHOW_WEB_VIEW_MSG:
          System.out.println(
              "SHOW_WEB_VIEW_MSG:strNeedRotate="
                  + WebViewDlgMsg.m_strNeedLandscape
                  + ",strWidth=("
                  + WebViewDlgMsg.m_strWidth.length()
                  + ")"
                  + WebViewDlgMsg.m_strWidth
                  + ",strHeight=("
                  + WebViewDlgMsg.m_strHeight.length()
                  + ")"
                  + WebViewDlgMsg.m_strHeight);
          // Landscape mode, or a missing width or height, uses the three-argument InitInfo;
          // otherwise the dialog is sized from the stored width and height.
          if (WebViewDlgMsg.m_strNeedLandscape.equalsIgnoreCase("1")
              || WebViewDlgMsg.m_strWidth.length() == 0
              || WebViewDlgMsg.m_strHeight.length() == 0) {
            MyWebView.InitInfo(
                WebViewDlgMsg.m_strUrl, WebViewDlgMsg.m_strTitle, WebViewDlgMsg.m_strNeedLandscape);
          } else {
            MyWebView.InitInfo(
                WebViewDlgMsg.m_strUrl,
                WebViewDlgMsg.m_strTitle,
                WebViewDlgMsg.m_strWidth,
                WebViewDlgMsg.m_strHeight);
          }
          // An existing dialog is reused, so InitInfo's new state applies to it before show().
          if (myWebView == null) {
            myWebView = new MyWebView(mainActivity);
          }
          myWebView.show();
          break;

        case SHOW_TIPS_MSG:
          // 提示
          {
            String strTips = (String) msg.obj;
            Toast tipDlg = Toast.makeText(mainActivity, strTips, Toast.LENGTH_LONG);
            tipDlg.show();
            break;
          }

        case SHOW_DOWNLOAD_DLG_MSG:
        case SHOW_UPDATE_DLG_MSG:
          break;
        default:
          break;
      }
    }
  }

  /**
   * Each CallBack method logs and sends one pipe-separated reply through SendUnityMsg; since that
   * clears the target, each reply needs a prior SetCallBack.
   */
  public static void CallBackLoginReuslt(int iUseDefaultName, String strExtra) {
    System.out.println("CallBackLoginReuslt " + iUseDefaultName + " strExtra " + strExtra);
    SendUnityMsg("sdkloginrt|" + iUseDefaultName + "|" + strExtra);
  }

  public static void CallBackQueryReuslt(int iUniqueID, int iResult, String strExtra, int reSend) {
    System.out.println(
        "CallBackQueryReuslt "
            + iUniqueID
            + " iResult "
            + iResult
            + " strExtra "
            + strExtra
            + " reSend "
            + reSend);
    // The id comes before the tag here; id 7, result 1, extra "x", reSend 0 gives
    // "7&ggyaprt|1|x|0".
    SendUnityMsg("" + iUniqueID + "&ggyaprt|" + iResult + "|" + strExtra + "|" + reSend);
  }

  public static void CallBackPayReuslt(int iUniqueID, String strExtra, int reSend) {
    System.out.println(
        "CallBackPayReuslt " + iUniqueID + " strExtra " + strExtra + " reSend " + reSend);
    // Unlike the query reply, the tag leads: id 7, extra "x", reSend 0 gives "ggyaprt|7|x|0".
    SendUnityMsg("ggyaprt|" + iUniqueID + "|" + strExtra + "|" + reSend);
  }

  public static void CallBackGetProductDetailsReuslt(int iResult, String strExtra) {
    System.out.println("CallBackGetProductDetailsReuslt " + iResult + " strExtra " + strExtra);
    SendUnityMsg("sdkgetproductrt|" + iResult + "|" + strExtra);
  }

  public static void CallBackGooglePayData(
      String orderId, String strProductID, String strPayData, String strSign, int reSend) {
    System.out.println(
        "CallBackGooglePayData "
            + orderId
            + " "
            + strProductID
            + " "
            + strPayData
            + " "
            + strSign
            + " "
            + reSend);
    // The leading 0 marks the result field; the order, product, data, signature and reSend values
    // follow it.
    SendUnityMsg(
        "ggyaprt|0|"
            + orderId
            + "|"
            + strProductID
            + "|"
            + strPayData
            + "|"
            + strSign
            + "|"
            + reSend);
  }

  /**
   * Keeps the first non-null extras bundle seen. The deep-link URI is replaced only by ACTION_VIEW
   * intents, so other intents leave the earlier URI in place.
   */
  public static void RecordStartBundle(Intent intent) {
    if (intent == null) {
      Log.d("recordStartBundle", "intent = null");
      return;
    }
    if (startExtra == null) {
      startExtra = intent.getExtras();
    }
    if (Intent.ACTION_VIEW.equals(intent.getAction())) {
      startUri = intent.getData();
    }

    if (startUri == null) {
      Log.d("Unity recordStartBundle", "startUri = null");
    } else {
      Log.d("Unity deep link url=", startUri.toString());
    }
  }

  /**
   * Returns the stored deep-link URI as text, or "" when none was recorded.
   */
  public static String GetStartParam() {
    if (startUri == null) {
      return "";
    }
    return startUri.toString();
  }

  /**
   * Returns "" only when no extras were stored; a missing key gives Bundle.getString's null.
   */
  public static String GetPushData(String pushKey) {
    if (startExtra == null) {
      return "";
    }
    return startExtra.getString(pushKey);
  }

  /**
   * Removing from the stored bundle means later GetPushData calls for this key return null.
   */
  public static void DelPushData(String pushKey) {
    if (startExtra == null) {
      return;
    }
    if (startExtra.containsKey(pushKey)) {
      startExtra.remove(pushKey);
    }
  }

  public static void ClearPushData() {
    if (startExtra == null) {
      return;
    }
    startExtra.clear();
  }

  static String getAuthorityFromPermission(Context context, String permission) {
    return null;
  }

  /**
   * Starts InitAndroidApiActivity with no animation, forwarding the current activity's launch
   * extras, under request code 1.
   */
  public static void IniAndroidApiUnity() {
    Intent intent = new Intent(UnityPlayer.currentActivity, InitAndroidApiActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    Bundle bundle = UnityPlayer.currentActivity.getIntent().getExtras();
    if (bundle != null) {
      intent.putExtras(bundle);
    }
    UnityPlayer.currentActivity.startActivityForResult(intent, 1);
  }

  /**
   * Must run before the other methods. mainActivity is set before CreateNoticeChannel, which reads
   * it, and the keep-screen-on flag is set on the given window. CMainActivity is not read.
   */
  public static void IniAndroidApi(Activity activity, Class<?> CMainActivity) {
    mainActivity = activity;
    handlerMsg = new GCMsgHandler(mainActivity);
    String channelId = "normal_channel"; // 自定义Channel ID
    String channelName = "消息推送"; // 频道名称显示给用户看
    int importance = NotificationManager.IMPORTANCE_DEFAULT; // 设置通知的重要程度，这里是中等
    CreateNoticeChannel(channelId, channelName, importance);

    activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    RecordStartBundle(mainActivity.getIntent());
  }

  /**
   * Notification channels exist only from API 26, so older versions return without doing anything.
   */
  public static void CreateNoticeChannel(String channelId, String channelName, int importance) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      return;
    }
    NotificationChannel notificationChannel =
        new NotificationChannel(channelId, channelName, importance);
    NotificationManager notificationManager =
        (NotificationManager) mainActivity.getSystemService(Context.NOTIFICATION_SERVICE);
    notificationManager.createNotificationChannel(notificationChannel);
  }
}
