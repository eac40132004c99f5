/*
 * Boots the app's launcher activity under Robolectric inside a single JUnit test, then reads
 * commands from standard input one line at a time and plays them against the app. Each line is
 * split into words and dispatched by command. Then settle idles the main looper and calls report,
 * which prints new activities, dialogs, toasts, notifications, vibrations and texts. A stack of
 * activity controllers mirrors the back stack: start pushes onto it, and report pops finished
 * activities and passes their results down. The fields remember what was already printed, so each
 * output appears once.
 */
package com.ixlanor.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.telephony.SmsManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.google.firebase.messaging.RemoteMessage;
import com.ixlanor.base.FirebaseNotification;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Starts the app under Robolectric as Android's launcher does, then reads lines from standard input and
 * drives it as Unity's scripts and Android would (see README.md), printing what a person would see.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Start.KnownPlaces.class)
public class Start {
    /**
     * Searched in order by projectClass for the bare class name of a static call line; the first
     * package holding the class wins.
     */
    private static final String[] PACKAGES = {"com.ixlanor.base", "com.ixlanor.sdk", "com.ixlanor.localpush", "com.ixlanor.notchUtils"};

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Back stack of running activities: the last element is the front activity, which grant, tap,
     * key and the other window commands act on.
     */
    private final Deque<ActivityController<? extends Activity>> activities = new ArrayDeque<>();
    /**
     * Pending for-result requests, keyed by the activity started for them, so that its result
     * reaches the activity below it when it finishes.
     */
    private final Map<Activity, ShadowActivity.IntentForResult> results = new HashMap<>();
    /**
     * Dialogs already described, kept by identity so each is printed once.
     */
    private final Set<Dialog> seenDialogs = new HashSet<>();
    /**
     * Last printed line per notification id, so an unchanged notification is not printed again.
     */
    private final Map<Integer, String> seenNotifications = new HashMap<>();
    /**
     * The permission request last answered, so a second grant or deny does not answer the same
     * request twice.
     */
    private ShadowActivity.PermissionsRequest answered;
    /**
     * Last vibration and text records seen, compared by identity so each new one prints once.
     */
    private Object lastVibration;
    /**
     * Made on the first push line and kept, so later pushes reach the same service instance.
     */
    private FirebaseNotification pushService;
    /**
     * Toast count already printed; a higher count from ShadowToast means at least one new toast.
     */
    private int toasts;
    private Object lastSms;
    private Object lastMultipartSms;

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        // Runs the one test method through JUnit so that Robolectric's runner sets up Android; the
        // exit code is 0 only when it passed.
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // Marks external storage as mounted before the app starts, so code that checks it finds
        // storage there.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The launch intent names the manifest's launcher activity; start makes it the first entry
        // of the stack.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        start(launch);
        settle();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        // Reads until standard input closes. Each non-empty line is echoed after "> ", so the
        // output shows which command caused what.
        for (String line; (line = in.readLine()) != null; ) {
            List<String> words = split(line);
            if (words.isEmpty()) {
                continue;
            }
            System.out.println("> " + line.trim());
            // A failing command prints its cause and the loop goes on; settle is skipped for that
            // line, so its effects show after the next command.
            try {
                command(words.get(0), words.subList(1, words.size()));
                settle();
            } catch (Exception e) {
                System.out.println("error: " + (e.getCause() != null ? e.getCause() : e));
            }
        }
    }

    private void command(String name, List<String> args) throws Exception {
        switch (name) {
            case "intent":
                Intent intent = new Intent(args.get(0));
                for (String arg : args.subList(1, args.size())) {
                    int eq = arg.indexOf('=');
                    if (arg.contains(":") && (eq < 0 || arg.indexOf(':') < eq)) {
                        // setDataAndType keeps the other half, since setData alone clears the type
                        // and setType alone clears the data.
                        intent.setDataAndType(Uri.parse(arg), intent.getType());
                    } else if (eq < 0) {
                        intent.setDataAndType(intent.getData(), arg);
                    } else {
                        intent.putExtra(arg.substring(0, eq), arg.substring(eq + 1));
                    }
                }
                // Delivers the intent to the bottom activity, the first one started, through
                // onNewIntent between pause and resume.
                activities.getFirst().pause().newIntent(intent).resume();
                break;
            case "push":
                if (pushService == null) {
                    // Built and created once, so onCreate runs before the first message.
                    pushService = Robolectric.buildService(FirebaseNotification.class).create().get();
                }
                // Each key=value word becomes an entry of the message's data map, in the order
                // given.
                pushService.onMessageReceived(new RemoteMessage(null, pairs(args), null));
                break;
            case "alarms":
                // alarms: fires every scheduled alarm in trigger order, moving the clock to each
                // trigger time first; alarms set while firing are picked up by the same loop.
                ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(AlarmManager.class));
                while (!alarms.getScheduledAlarms().isEmpty()) {
                    ShadowAlarmManager.ScheduledAlarm alarm = Collections.min(alarms.getScheduledAlarms(),
                            Comparator.comparingLong(ShadowAlarmManager.ScheduledAlarm::getTriggerAtMs));
                    // A trigger already past gives a negative wait, which is clamped to 0 so the
                    // clock never moves back.
                    long wait = alarm.getTriggerAtMs() - System.currentTimeMillis();
                    ShadowSystemClock.advanceBy(Duration.ofMillis(Math.max(wait, 0)));
                    alarms.fireAlarm(alarm);
                    // Idles the main looper so the alarm's work runs before the next alarm is
                    // picked.
                    shadowOf(Looper.getMainLooper()).idle();
                }
                break;
            case "boot":
                app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
                break;
            case "grant":
            case "deny":
                // Names are given without their prefix; for example, "grant CAMERA" grants
                // android.permission.CAMERA.
                String permission = "android.permission." + args.get(0);
                if (name.equals("grant")) {
                    shadowOf(app).grantPermissions(permission);
                } else {
                    shadowOf(app).denyPermissions(permission);
                }
                // Only the front activity's latest request is answered, and only when it asked for
                // this permission.
                Activity asker = activities.getLast().get();
                ShadowActivity.PermissionsRequest request = shadowOf(asker).getLastRequestedPermission();
                if (request != null && request != answered && Arrays.asList(request.requestedPermissions).contains(permission)) {
                    answered = request;
                    int[] grants = new int[request.requestedPermissions.length];
                    for (int i = 0; i < grants.length; i++) {
                        // Every permission in the request is read back from the app, so ones
                        // granted or denied earlier count as well.
                        grants[i] = app.checkSelfPermission(request.requestedPermissions[i]);
                    }
                    // Called directly, since no system dialog exists here to answer the request.
                    asker.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, grants);
                }
                break;
            // location LAT LON [COUNTRY CITY ADDRESS]: feeds a network fix to the app. With five
            // or more words, the place is also added to KnownPlaces, so a reverse lookup at
            // exactly these coordinates returns it.
            case "location":
                Location fix = new Location(LocationManager.NETWORK_PROVIDER);
                fix.setLatitude(Double.parseDouble(args.get(0)));
                fix.setLongitude(Double.parseDouble(args.get(1)));
                fix.setTime(System.currentTimeMillis());
                if (args.size() >= 5) {
                    Address place = new Address(Locale.getDefault());
                    place.setLatitude(fix.getLatitude());
                    place.setLongitude(fix.getLongitude());
                    place.setCountryName(args.get(2));
                    place.setLocality(args.get(3));
                    place.setAddressLine(0, args.get(4));
                    KnownPlaces.places.add(place);
                }
                LocationManager locations = app.getSystemService(LocationManager.class);
                // The provider is turned on before the fix is simulated, so the app finds the
                // network provider enabled.
                shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
                shadowOf(locations).simulateLocation(fix);
                break;
            case "battery":
                // battery LEVEL SCALE: sent sticky, so a later registerReceiver for this action
                // returns it; for example, "battery 50 100" means half charged.
                Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
                battery.putExtra(BatteryManager.EXTRA_LEVEL, Integer.parseInt(args.get(0)));
                battery.putExtra(BatteryManager.EXTRA_SCALE, Integer.parseInt(args.get(1)));
                app.sendStickyBroadcast(battery);
                break;
            case "consent":
                // consent: stores the given TCF string under the key IABTCF_TCString in the
                // default shared preferences.
                PreferenceManager.getDefaultSharedPreferences(app).edit().putString("IABTCF_TCString", args.get(0)).apply();
                break;
            case "tap":
                // tap ID: the id is looked up in the front window, which is an open dialog of the
                // top activity when there is one.
                View view = front().getDecorView().findViewById(id(args.get(0)));
                long now = SystemClock.uptimeMillis();
                // A down and an up at the same time and at point (1,1) form a single click on the
                // view.
                view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
                view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
                break;
            case "key":
                Window window = front();
                // key: sends a back press as a down then an up through the window's callback, so
                // an open dialog or the activity handles it.
                window.getCallback().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                window.getCallback().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                break;
            case "js":
                // js NAME ARGS: calls a method of the object the front window's web view
                // registered under the name wst.
                Object page = shadowOf(webView(front().getDecorView())).getJavascriptInterface("wst");
                // as on a phone, a page reaches only the methods marked @JavascriptInterface
                Method method = find(Arrays.stream(page.getClass().getMethods())
                        .filter(m -> m.isAnnotationPresent(JavascriptInterface.class)).toArray(Method[]::new), args.get(0), args.size() - 1);
                // Runs on its own thread named JavaBridge, as a page's calls do on a phone, and
                // waits for it so that settle sees its effects.
                Thread bridge = new Thread(() -> invoke(method, page, args.subList(1, args.size())), "JavaBridge");
                bridge.start();
                bridge.join();
                break;
            case "link":
                WebView web = webView(front().getDecorView());
                // Fires the page-load callbacks first, so a client that waits for the page finds
                // it loaded.
                shadowOf(web).performSuccessfulPageLoadClientCallbacks();
                // The page's client may take the link, as on a phone; only when it declines is the
                // url loaded in the view.
                if (!shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, args.get(0))) {
                    web.loadUrl(args.get(0));
                }
                break;
            case "shot":
                View root = front().getDecorView();
                // The bitmap takes the decor view's laid-out size, and the PNG is written at
                // quality 100 to the path given.
                Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(bitmap));
                try (FileOutputStream out = new FileOutputStream(args.get(0))) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("shot " + args.get(0) + " (" + root.getWidth() + "x" + root.getHeight() + ")");
                break;
            default:
                // Any other word is a static call Class.method. For example, "RomUtils.isHuawei"
                // finds com.ixlanor.notchUtils.RomUtils after the earlier packages fail and prints
                // "= true" or "= false". A name with no dot fails in substring and prints an
                // error.
                int dot = name.lastIndexOf('.');
                Class<?> type = projectClass(name.substring(0, dot));
                Method call = find(type.getMethods(), name.substring(dot + 1), args.size());
                Object value = invoke(call, null, args);
                // Void methods print nothing; other methods print their value after "=".
                if (call.getReturnType() != void.class) {
                    System.out.println("= " + value);
                }
        }
    }

    /**
     * Runs the main looper and the app's background work while the clock moves on, then prints what came out;
     * after a screen turn it waits longer, as the app may look for the turn every 500 ms.
     */
    private void settle() throws Exception {
        // Runs at least 4 rounds, each a real 150 ms sleep followed by 150 ms of main-looper time.
        // A turn in round r moves the end to round r+8, so a turn in the first round gives 8
        // rounds in all.
        for (int round = 0, last = 4; round < last; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            // A real sleep lets the app's own threads run, which the looper's clock does not move.
            Thread.sleep(150);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
            if (report()) {
                last = round + 8;
            }
        }
    }

    /** Prints what left the app since the last call; true when the screen turned. */
    private boolean report() {
        // Handles each activity the app started since the last call. Ones from this package are
        // started and pushed; others are only printed, and if they were started for a result the
        // requester gets RESULT_CANCELED at once.
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            System.out.println("intent started: action=" + intent.getAction() + " data=" + intent.getData()
                    + " component=" + (intent.getComponent() == null ? null : intent.getComponent().getClassName()));
            // Taken from the front activity; a request code below 0 counts as no result wanted.
            ShadowActivity.IntentForResult forResult = shadowOf(activities.getLast().get()).getNextStartedActivityForResult();
            forResult = forResult != null && forResult.requestCode >= 0 ? forResult : null;
            boolean ours = intent.getComponent() != null && intent.getComponent().getPackageName().equals(app.getPackageName());
            if (ours) {
                Activity started = start(intent);
                if (forResult != null) {
                    results.put(started, forResult);
                }
            } else if (forResult != null) {
                shadowOf(activities.getLast().get()).receiveResult(forResult.intent, Activity.RESULT_CANCELED, null);
            }
        }
        // When the app killed its own process, every open activity is printed, finishing or not,
        // and the run exits with 0.
        if (ShadowProcess.wasKilled(android.os.Process.myPid())) {
            for (ActivityController<? extends Activity> open : activities) {
                System.out.println("activity " + (open.get().isFinishing() ? "finished: " : "ended: ") + open.get().getClass().getSimpleName());
            }
            System.out.println("process ended");
            System.exit(0);
        }
        // Pops finishing activities from the top, repeating so that a chain of them all closes.
        // Each is taken down, its result goes to the activity below if it was started for a
        // result, and that activity comes back to the front.
        while (activities.size() > 0 && activities.getLast().get().isFinishing()) {
            ActivityController<? extends Activity> done = activities.removeLast();
            done.pause().stop().destroy();
            System.out.println("activity finished: " + done.get().getClass().getSimpleName());
            ShadowActivity.IntentForResult forResult = results.remove(done.get());
            if (forResult != null && activities.size() > 0) {
                ShadowActivity shadow = shadowOf(done.get());
                shadowOf(activities.getLast().get()).receiveResult(forResult.intent, shadow.getResultCode(), shadow.getResultIntent());
            }
            if (activities.size() > 0) {
                // restart then resume follows the stop that start gave this activity; focus is
                // given back because its window is in front again.
                activities.getLast().restart().resume().windowFocusChanged(true);
            }
        }
        // An empty stack means the app has closed, so the run exits with 0.
        if (activities.isEmpty()) {
            System.out.println("no activity left: the start ends");
            System.exit(0);
        }
        boolean turned = turn();
        // Each new dialog is described once. Alert dialogs also print their title, their message
        // and each button that has text.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (seenDialogs.add(dialog)) {
                describe("dialog " + dialog.getClass().getSimpleName(), dialog.getWindow().getDecorView());
                if (dialog instanceof AlertDialog) {
                    AlertDialog alert = (AlertDialog) dialog;
                    System.out.println("  title: " + shadowOf(alert).getTitle() + "\n  message: " + shadowOf(alert).getMessage());
                    for (int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL}) {
                        Button button = alert.getButton(which);
                        if (button != null && button.getText().length() > 0) {
                            System.out.println("  button: " + button.getText());
                        }
                    }
                }
            }
        }
        // Only the count is compared, so several toasts since the last call print just the latest
        // text.
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        for (android.service.notification.StatusBarNotification posted : notifications.getActiveNotifications()) {
            Notification shown = posted.getNotification();
            // since Android 8 the phone shows no notification without a channel of the app's
            boolean channel = shown.getChannelId() != null && notifications.getNotificationChannel(shown.getChannelId()) != null;
            // Each active notification is rebuilt into one line every call. Custom layouts add the
            // loaded images of both their normal and big views.
            String content = "notification " + posted.getId() + (channel ? "" : " not shown, no channel") + ": title=" + shown.extras.get(Notification.EXTRA_TITLE)
                    + " text=" + shown.extras.get(Notification.EXTRA_TEXT)
                    + (shown.contentView != null ? " (custom layout)" + images(shown.contentView) + images(shown.bigContentView) : "");
            // put returns the previous line for the id, so a line prints only when it is new or
            // changed, such as a notification replaced with new text.
            if (!content.equals(seenNotifications.put(posted.getId(), content))) {
                System.out.println(content);
            }
        }
        Vibrator vibrator = app.getSystemService(Vibrator.class);
        // Compared by identity: the same vibration is not printed twice, but a new one with equal
        // values is.
        Object vibration = shadowOf(vibrator).getVibrationAttributesFromLastVibration();
        if (vibration != null && vibration != lastVibration) {
            lastVibration = vibration;
            System.out.println("vibrate " + shadowOf(vibrator).getMilliseconds() + " ms");
        }
        // Same rule for the last single text; the params are read again for the address and the
        // text.
        Object sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        if (sms != null && sms != lastSms) {
            lastSms = sms;
            System.out.println("sms to " + shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress()
                    + ": " + shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
        }
        // Parts of a multipart text are joined without a separator to print the whole message.
        Object multipart = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
        if (multipart != null && multipart != lastMultipartSms) {
            lastMultipartSms = multipart;
            System.out.println("sms to " + shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getDestinationAddress()
                    + ": " + String.join("", shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getParts()));
        }
        return turned;
    }

    /**
     * Turns the screen when the front activity asks for another orientation (its own request, else its
     * manifest's), as the window manager does, and hands the front activity a configuration it has not seen.
     */
    private boolean turn() {
        // The activity's own request wins; only when it is unspecified is the manifest's
        // screenOrientation used.
        ActivityController<? extends Activity> front = activities.getLast();
        int wanted = front.get().getRequestedOrientation();
        if (wanted == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
            try {
                wanted = app.getPackageManager().getActivityInfo(front.get().getComponentName(), 0).screenOrientation;
            } catch (android.content.pm.PackageManager.NameNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        int orientation = app.getResources().getConfiguration().orientation;
        boolean turned = false;
        // Orientations not listed here, such as unspecified, sensor or full sensor, never turn the
        // screen.
        switch (wanted) {
            case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
            case ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE:
                turned = orientation != Configuration.ORIENTATION_LANDSCAPE;
                break;
            case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
            case ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT:
                turned = orientation != Configuration.ORIENTATION_PORTRAIT;
                break;
            default:
                break;
        }
        if (turned) {
            // Flips to the other orientation; for example, landscape wanted while in portrait
            // applies "+land".
            RuntimeEnvironment.setQualifiers(orientation == Configuration.ORIENTATION_LANDSCAPE ? "+port" : "+land");
            Configuration now = app.getResources().getConfiguration();
            System.out.println("screen turned to " + (now.orientation == Configuration.ORIENTATION_LANDSCAPE ? "landscape " : "portrait ")
                    + app.getResources().getDisplayMetrics().widthPixels + "x" + app.getResources().getDisplayMetrics().heightPixels);
        }
        // A mismatch, whether from this turn or from one the activity missed while it was below,
        // makes the controller deliver a configuration change.
        if (front.get().getResources().getConfiguration().orientation != app.getResources().getConfiguration().orientation) {
            front.configurationChange();
        }
        return turned;
    }

    /** Each image view of a notification's layout that holds a loaded image, by id and size. */
    private String images(RemoteViews layout) {
        StringBuilder found = new StringBuilder();
        if (layout != null) {
            // Inflates the remote layout into a throwaway frame and walks it depth first, using a
            // stack.
            Deque<View> views = new ArrayDeque<>(Collections.singleton(layout.apply(app, new FrameLayout(app))));
            while (!views.isEmpty()) {
                View view = views.pop();
                if (view instanceof ViewGroup) {
                    for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                        views.push(((ViewGroup) view).getChildAt(i));
                    }
                } else if (view instanceof ImageView && ((ImageView) view).getDrawable() instanceof BitmapDrawable) {
                    Bitmap image = ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
                    found.append(' ').append(app.getResources().getResourceEntryName(view.getId()))
                            .append(' ').append(image.getWidth()).append('x').append(image.getHeight());
                }
            }
        }
        return found.toString();
    }

    /**
     * Builds the activity class named by the intent's component and pushes it on top; the intent
     * must name a class.
     */
    private Activity start(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            if (!activities.isEmpty()) {
                activities.getLast().pause().stop(); // covered by the new activity, as on a phone
            }
            // setup takes the new activity through create, start, post-create, resume and visible;
            // focus follows because its window is shown.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup().windowFocusChanged(true);
            activities.add(controller);
            describe("activity " + type.getSimpleName(), controller.get().getWindow().getDecorView());
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Prints a window's title and web page, for the project's web views. */
    private void describe(String what, View root) {
        System.out.println(what + " shown");
        // The title view is found by the id name title, in the app first and then in android.
        View title = root.findViewById(id("title"));
        if (title instanceof TextView) {
            System.out.println("  title: " + ((TextView) title).getText());
        }
        WebView web = webView(root);
        if (web != null) {
            System.out.println("  page: " + shadowOf(web).getLastLoadedUrl());
        }
    }

    /**
     * The front window is the most recently shown dialog that is still showing and belongs to the
     * top activity; otherwise it is the top activity's own window.
     */
    private Window front() {
        List<Dialog> dialogs = new ArrayList<>(ShadowDialog.getShownDialogs());
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            Context owner = dialogs.get(i).getContext();
            // A dialog's context may be a wrapper, such as a themed context; unwrapping reaches
            // the activity that owns it.
            while (owner instanceof ContextWrapper && !(owner instanceof Activity)) {
                owner = ((ContextWrapper) owner).getBaseContext();
            }
            if (dialogs.get(i).isShowing() && owner == activities.getLast().get()) {
                return dialogs.get(i).getWindow();
            }
        }
        return activities.getLast().get().getWindow();
    }

    private WebView webView(View root) {
        // Only a view with the id webView counts; the result is null when the view is absent or of
        // another type.
        View view = root.findViewById(id("webView"));
        return view instanceof WebView ? (WebView) view : null;
    }

    private int id(String name) {
        // Looks in the app first, then in android, so both the app's ids and the platform's ids
        // work; the result is 0 when neither has the name.
        int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
        return id != 0 ? id : app.getResources().getIdentifier(name, "id", "android");
    }

    private static Class<?> projectClass(String name) throws ClassNotFoundException {
        // The first package holding the name wins, so a name found in two packages resolves to the
        // earlier one.
        for (String pkg : PACKAGES) {
            try {
                return Class.forName(pkg + "." + name);
            } catch (ClassNotFoundException ignored) {
                // try the next package
            }
        }
        throw new ClassNotFoundException(name);
    }

    /** A method of that name taking that many arguments, or whose last parameter takes the rest. */
    private static Method find(Method[] methods, String name, int count) throws NoSuchMethodException {
        // Returns the first method with the name whose parameter count matches, or whose last
        // parameter is String[] with enough words for the rest. For example, m(String, String[])
        // fits one word or more. Overloads are not ranked, so the order of getMethods decides.
        for (Method method : methods) {
            int params = method.getParameterCount();
            boolean rest = params > 0 && method.getParameterTypes()[params - 1] == String[].class && count >= params - 1;
            if (method.getName().equals(name) && (params == count || rest)) {
                return method;
            }
        }
        throw new NoSuchMethodException(name + " with " + count + " arguments");
    }

    private static Object invoke(Method method, Object target, List<String> args) {
        Class<?>[] types = method.getParameterTypes();
        Object[] values = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            Class<?> type = types[i];
            // A String[] takes every remaining word; for example, words a b c for (String,
            // String[]) give "a" and [b, c].
            if (type == String[].class) {
                values[i] = args.subList(i, args.size()).toArray(new String[0]);
            } else if (type == int.class) {
                values[i] = Integer.parseInt(args.get(i));
            } else if (type == long.class) {
                values[i] = Long.parseLong(args.get(i));
            } else if (type == double.class) {
                values[i] = Double.parseDouble(args.get(i));
            } else if (type == boolean.class) {
                values[i] = Boolean.parseBoolean(args.get(i));
            } else {
                values[i] = args.get(i);
            }
        }
        try {
            return method.invoke(target, values);
        } catch (ReflectiveOperationException e) {
            // The method's own exception is unwrapped, so the printed error shows it.
            throw new IllegalStateException(e.getCause() != null ? e.getCause() : e);
        }
    }

    /**
     * Splits each word at its first '='; for example, title=Hi=there gives title mapped to
     * "Hi=there". A repeated key replaces the value but keeps its first position.
     */
    private static Map<String, String> pairs(List<String> args) {
        Map<String, String> map = new LinkedHashMap<>();
        for (String arg : args) {
            int eq = arg.indexOf('=');
            map.put(arg.substring(0, eq), arg.substring(eq + 1));
        }
        return map;
    }

    /** The phone's geocoder: it knows the places that `location` lines name, each at its own coordinates. */
    @Implements(Geocoder.class)
    public static class KnownPlaces {
        /**
         * Static and filled by location lines, so places stay for the whole run whichever geocoder
         * instance asks.
         */
        static final List<Address> places = new ArrayList<>();

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            List<Address> found = new ArrayList<>();
            for (Address place : places) {
                // Coordinates must be exactly equal, so only the very numbers given in a location
                // line find a place, up to maxResults.
                if (place.getLatitude() == latitude && place.getLongitude() == longitude && found.size() < maxResults) {
                    found.add(place);
                }
            }
            return found;
        }
    }

    /** Splits on spaces; a double-quoted part of a word may hold spaces. */
    private static List<String> split(String line) {
        // Quote marks toggle quoting and are dropped, and a lone pair makes an empty word: a "" b
        // gives three words. Runs of spaces give no empty words, and only the space character
        // splits.
        List<String> words = new ArrayList<>();
        StringBuilder word = null;
        boolean quoted = false;
        for (char c : line.toCharArray()) {
            if (c == '"') {
                quoted = !quoted;
                word = word == null ? new StringBuilder() : word;
            } else if (c == ' ' && !quoted) {
                if (word != null) {
                    words.add(word.toString());
                }
                word = null;
            } else {
                word = (word == null ? new StringBuilder() : word).append(c);
            }
        }
        if (word != null) {
            words.add(word.toString());
        }
        return words;
    }
}
