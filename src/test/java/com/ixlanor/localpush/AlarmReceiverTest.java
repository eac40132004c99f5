/*
 * Robolectric tests of AlarmReceiver's local notifications. Register schedules an alarm on the
 * shadowed AlarmManager and stores 1 under the id in the "Notification" preferences. Firing the
 * alarm shows a notification with the given title and text on "normal_channel" and removes the
 * stored entry, and tapping the notification opens the game. A boot broadcast schedules alarms
 * again from the stored entries.
 */
package com.ixlanor.localpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.ixlanor.base.LaunchedApp;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.List;

public class AlarmReceiverTest extends LaunchedApp {
    private ShadowAlarmManager alarms;

    @Before
    public void start() {
        launch();
        alarms = shadowOf(app.getSystemService(AlarmManager.class));
    }

    /**
     * Gives -1 when nothing is stored for the id.
     */
    private int stored(int id) {
        return app.getSharedPreferences("Notification", Context.MODE_PRIVATE).getInt(String.valueOf(id), -1);
    }

    @Test
    public void alarmIsSetSavedAndShowsItsNotification() {
        long before = System.currentTimeMillis();
        AlarmReceiver.Register(3, "daily", "Free coins", "Come back for your bonus", 3600);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
        // The delay is in seconds: 3600 means a trigger 3,600,000 ms after the call, so its bounds
        // come from clock reads taken before and after Register.
        assertTrue(alarm.getTriggerAtMs() >= before + 3600_000 && alarm.getTriggerAtMs() <= System.currentTimeMillis() + 3600_000);
        assertEquals(1, stored(3));

        alarms.fireAlarm(alarm);
        idle();
        Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(3);
        assertEquals("Free coins", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Come back for your bonus", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(app.getApplicationInfo().icon, shown.getSmallIcon().getResId());
        assertEquals("normal_channel", shown.getChannelId());
        assertEquals(-1, stored(3));

        assertTrue(AlarmReceiver.isNotificationEnabled());
        AlarmReceiver.goToSetting();
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void eachShownNotificationOpensTheGame() throws Exception {
        AlarmReceiver.Register(1, "a", "A", "a", 60);
        AlarmReceiver.Register(2, "b", "B", "b", 120);
        // Fires over a copy, so the loop holds even if firing changes the scheduled list.
        for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<>(alarms.getScheduledAlarms())) {
            alarms.fireAlarm(alarm);
        }
        idle();
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        shadowOf(manager).getNotification(1).contentIntent.send();
        shadowOf(manager).getNotification(2).contentIntent.send();
        // Each send starts the game's activity, and each read takes one started intent.
        assertEquals(activity.getClass().getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(activity.getClass().getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void bootRestoresOnlyIdsZeroToNineThatAreNotCancelled() {
        AlarmReceiver.Register(0, "a", "A", "a", 60);
        AlarmReceiver.Register(4, "b", "B", "b", 60);
        AlarmReceiver.Register(9, "c", "C", "c", 60);
        AlarmReceiver.Register(10, "d", "D", "d", 60);
        AlarmReceiver.Unregister(4);
        // Cancelling through AlarmManager clears the alarms but not the preferences, so boot has
        // only the stored entries to go on. Id 10 is outside 0 to 9 and 4 was unregistered, which
        // leaves 0 and 9.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            app.getSystemService(AlarmManager.class).cancel(alarm.operation);
        }
        assertEquals(0, alarms.getScheduledAlarms().size());

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        List<Integer> restored = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // An alarm's request code is its id, and sorting makes the check independent of
            // schedule order.
            restored.add(shadowOf(alarm.operation).getRequestCode());
        }
        restored.sort(null);
        assertEquals(List.of(0, 9), restored);
    }
}
