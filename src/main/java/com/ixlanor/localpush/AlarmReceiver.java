/*
 * Schedules local notifications from Unity, shows them when their alarm fires, and brings them
 * back after the device restarts. The public static methods take the current Unity activity as
 * their Context. Register builds a broadcast PendingIntent to this receiver, keyed by the
 * notification id, sets a wake-up alarm for it and writes its fields to the "Notification" shared
 * preferences. When the alarm fires, onReceive marks the id as used up and posts the notification.
 * After boot, onReceive reads the saved entries back and registers each one again. Unregister
 * cancels the alarm and the shown notification and marks the id as used up.
 */
package com.ixlanor.localpush;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * 本地推送保存了10个通知，如果需要的通知id大于10个，需要修改NotificationCount值
 */
public class AlarmReceiver extends BroadcastReceiver {
    /**
     * Upper bound of the id scan in LoadAllNotification, which checks ids 0 to 9. Ids outside that
     * range still get an alarm and a saved entry, but they are not re-registered after a reboot.
     */
    static final int NotificationCount = 10;
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.i("Unity", "Bleach: onReceive......................" + action);

        // Each saved entry is registered again with its stored trigger time. AlarmManager fires an
        // alarm whose time has already passed right away, so notifications that were due while the
        // device was off appear at boot.
        if (action != null && action.equals(android.content.Intent.ACTION_BOOT_COMPLETED)) {
            //重启后恢复全部通知
            ArrayList<BleachNotification> notifications = LoadAllNotification(context);
            for (BleachNotification notification : notifications) {
                Register(context, notification);
            }
            return;
        }

        // Writing -1 under this id before posting keeps a notification that has already fired from
        // being re-registered at the next boot.
        int id = intent.getIntExtra("id", -1);
        if (id != -1) {
            DisableNotification(context, id);
        }

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        ApplicationInfo appInfo = null;
        try {
            appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            Log.d("Unity", "Bleach: onReceive failed, reason: get applicationInfo failed.");
        }

        // From Android 8 on a notification needs a channel: the one AndroidApi creates at start.
        Notification.Builder inbox = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, "normal_channel") : new Notification.Builder(context);
        // The small icon is the application's own icon, read from the ApplicationInfo fetched
        // above.
        inbox.setSmallIcon(appInfo.icon);
        inbox.setContentTitle(intent.getStringExtra("title"));
        inbox.setContentText(intent.getStringExtra("content"));
        // The "name" extra set by Register is used only as ticker text. Title and content come
        // from their own extras.
        inbox.setTicker(intent.getStringExtra("name"));
        inbox.setDefaults(Notification.DEFAULT_SOUND);
        inbox.setWhen(System.currentTimeMillis());
        inbox.setPriority(Notification.PRIORITY_DEFAULT);

        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // CLEAR_TOP together with SINGLE_TOP brings an existing instance of the launch activity to
        // the front instead of stacking a new copy on top.
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        int flags = 0;
        // From Android 12 on, a PendingIntent must say whether it is mutable or immutable. On
        // older versions the flags stay 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE;
        }

        // The notification id is the request code, so each notification has its own one-shot
        // PendingIntent to the launch activity.
        PendingIntent res = PendingIntent.getActivity(context, intent.getIntExtra("id", 0), launchIntent, flags);
        inbox.setContentIntent(res);
        Notification notification = inbox.build();
        // Plain assignment replaces any flags the builder set, so AUTO_CANCEL is the only flag
        // left and tapping the notification dismisses it.
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        // Posting with the id as the tag-less notification id means a later notification with the
        // same id replaces this one, and Unregister can remove it with that id.
        manager.notify(intent.getIntExtra("id", 0), notification);

        Log.i("Unity", "Bleach: notify succeed!");
    }

    /**
     * Time is a delay in seconds from now, turned into absolute wall-clock milliseconds. For
     * example, time = 3600 gives the current time plus 3,600,000 ms.
     */
    public static void Register(int id, String name, String title, String content, int time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.add(Calendar.SECOND, time);
        long triggerMillis = calendar.getTimeInMillis();

        Activity activity = UnityPlayer.currentActivity;
        BleachNotification notification = new BleachNotification(id, name, title, content, triggerMillis);
        Register(activity, notification);
    }

    /**
     * Asks NotificationManagerCompat whether the user allows notifications for this app, using the
     * current Unity activity.
     */
    public static boolean isNotificationEnabled() {
        Context context = UnityPlayer.currentActivity;
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    public static void goToSetting() {
        // Opens the general system settings screen, not the app's own notification page.
        Intent intent = new Intent(Settings.ACTION_SETTINGS);
        UnityPlayer.currentActivity.startActivity(intent);
    }

    private static void Register(Context context, BleachNotification notification) {
        // The extras carry the fields that onReceive reads back when it builds the notification.
        // They are not part of PendingIntent matching, so the request code below is what tells ids
        // apart.
        Intent intent = new Intent(context, AlarmReceiver.class);

        intent.putExtra("name", notification.Name);
        intent.putExtra("title", notification.Title);
        intent.putExtra("content", notification.Content);
        intent.putExtra("id", notification.Id);

        // 应用进程已被终止时也能收到广播
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

        // FLAG_CANCEL_CURRENT drops any earlier PendingIntent for the same id, so registering an
        // id again reschedules it rather than leaving two alarms.
        int flags = PendingIntent.FLAG_CANCEL_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags |= PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE;
        }

        PendingIntent sender = PendingIntent.getBroadcast(context, notification.Id, intent, flags);

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP compares TriggerMillis to wall-clock time and wakes the device. set is
        // inexact from API 19 on, so delivery can come later than the requested time.
        am.set(AlarmManager.RTC_WAKEUP, notification.TriggerMillis, sender);

        // The entry is saved only after the alarm is set, which lets the boot path in onReceive
        // find it again.
        SaveNotification(context, notification);
        Log.i("Unity", "Bleach: Start Alarm...,id: " + notification.Id + "  name: " + notification.Name + "  title: "
                + notification.Title  + "  content: " + notification.Content + "  triggerMillis: " + notification.TriggerMillis +
                "  currentTime:" + System.currentTimeMillis());
    }

    /**
     * 取消 id为Id的通知
     *
     * @param notificationId 通知id
     */
    public static void Unregister(int notificationId) {
        Log.i("Unity", "Unregister...,id: " + notificationId);
        Activity activity = UnityPlayer.currentActivity;
        // The intent and request code match the ones Register uses for this id, so the
        // PendingIntent handed to AlarmManager.cancel refers to the same alarm.
        Intent intent = new Intent(activity, AlarmReceiver.class);

        int flags = PendingIntent.FLAG_CANCEL_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags |= PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE;
        }

        PendingIntent sender = PendingIntent.getBroadcast(activity, notificationId, intent, flags);

        AlarmManager am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        am.cancel(sender);

        NotificationManager localNotificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Also removes the notification if it is already showing, since it was posted with this
        // same id.
        localNotificationManager.cancel(notificationId);

        DisableNotification(activity, notificationId);
        Log.i("Unity", "Bleach: Cancel, id: " + notificationId);
    }

    /**
     * Only the marker key is set to -1, which LoadAllNotification treats like a missing entry. The
     * name, title, content and trigger keys stay in the file.
     */
    private static void DisableNotification(Context context, int notificationId) {
        Log.i("Unity", "DisableNotification");
        // commit writes synchronously before returning, so the marker is on disk before the
        // receiver goes on to post.
        SharedPreferences.Editor editor = context.getSharedPreferences("Notification", Context.MODE_APPEND).edit();
        editor.putInt(String.valueOf(notificationId), -1);
        editor.commit();
    }

    /**
     * Key layout for id 3 is "3" = 1 as the in-use marker, then "3name", "3title", "3content" and
     * "3triggerTime". LoadAllNotification reads the same keys.
     */
    private static void SaveNotification(Context context, BleachNotification notification) {
        Log.i("Unity", "SaveNotification");
        SharedPreferences.Editor editor = context.getSharedPreferences("Notification", Context.MODE_APPEND).edit();
        String id = String.valueOf(notification.Id);
        editor.putInt(id, 1);
        editor.putString(id + "name", notification.Name);
        editor.putString(id + "title", notification.Title);
        editor.putString(id + "content", notification.Content);
        editor.putLong(id + "triggerTime", notification.TriggerMillis);
        editor.commit();
    }

    private static ArrayList<BleachNotification> LoadAllNotification(Context context) {
        Log.i("Unity", "LoadAllNotification");
        ArrayList<BleachNotification> notifications = new ArrayList<BleachNotification>();
        SharedPreferences sp = context.getSharedPreferences("Notification", Context.MODE_APPEND);
        for (int i = 0; i < NotificationCount; i++) {
            String id = String.valueOf(i);
            // The default of -1 makes an id that was never saved look the same as one that was
            // disabled. Missing field keys fall back to "" and a trigger time of 0.
            int isUsed = sp.getInt(id, -1);
            if (isUsed != -1) {
                notifications.add(
                        new BleachNotification(
                                i,
                                sp.getString(id + "name", ""),
                                sp.getString(id + "title", ""),
                                sp.getString(id + "content", ""),
                                sp.getLong(id + "triggerTime", 0)
                        )
                );
            }
        }

        return notifications;
    }

    /**
     * Plain holder for one scheduled notification. TriggerMillis is absolute wall-clock time in
     * milliseconds, the unit RTC_WAKEUP expects.
     */
    static class BleachNotification {
        public BleachNotification(int id, String name, String title, String content, long triggerMillis) {
            Id = id;
            Name = name;
            Title = title;
            Content = content;
            TriggerMillis = triggerMillis;
        }

        public long TriggerMillis;
        public int Id;
        public String Name;
        public String Title;
        public String Content;
    }
}
