package com.ixlanor.base;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

/** Launches SmashActivity as Android's launcher does and collects what reaches Unity. */
@RunWith(RobolectricTestRunner.class)
public abstract class LaunchedApp {
    protected Application app;
    protected ActivityController<SmashActivity> controller;
    protected SmashActivity activity;
    /**
     * Collects System.out. Unity replies appear there as "UnitySendMessage " lines.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private PrintStream stdout;

    @Before
    public void captureOutput() {
        app = RuntimeEnvironment.getApplication();
        stdout = System.out;
        // Autoflush lands every println in the buffer at once.
        System.setOut(new PrintStream(out, true));
    }

    @After
    public void restoreOutput() {
        // Without this, later tests would write into a stale buffer.
        System.setOut(stdout);
    }

    protected SmashActivity launch() {
        // Starts from the launcher intent, as a tap on the home screen does.
        return launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    protected SmashActivity launch(Intent intent) {
        // setup() runs create, start, postCreate, resume and makes the activity visible.
        controller = Robolectric.buildActivity(SmashActivity.class, intent).setup();
        activity = controller.get();
        return activity;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Everything the app printed so far. */
    protected String output() {
        return out.toString();
    }

    /** The replies that reached Unity since the last call, each as "object.method: message". */
    protected List<String> unity() {
        List<String> replies = new ArrayList<>();
        for (String line : out.toString().split("\n")) {
            if (line.startsWith("UnitySendMessage ")) {
                replies.add(line.substring("UnitySendMessage ".length()));
            }
        }
        // Clearing the buffer also empties what output() returns afterwards.
        out.reset();
        return replies;
    }

    /** Registers the Unity receiver for the next reply, as Unity's scripts do before each call. */
    protected static void expectReply() {
        AndroidApi.SetCallBack("Obj", "Fn");
    }
}
