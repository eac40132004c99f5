/*
 * Feeds data messages to the FirebaseNotification service under Robolectric and checks which
 * notifications it posts under push_id as id. A message with img_only and an image URL gets the
 * pushview layout plus the pushview_big expanded layout. Without an image the small pushview
 * layout is still used. Each notification's content intent carries its own push_id, and a message
 * without img_only posts nothing.
 */
package com.ixlanor.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import com.google.firebase.messaging.RemoteMessage;
import com.juncheng.unityandroidbase.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FirebaseNotificationTest {

    @Test
    public void imageOnlyDataMessagesShowThePushViews() throws Exception {
        // Android creates the manifest's providers when the process starts
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class);
        // The service is built and created directly, with no activity launched.
        FirebaseNotification service = Robolectric.buildService(FirebaseNotification.class).create().get();
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        File image = new File(RuntimeEnvironment.getApplication().getFilesDir(), "promo.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }

        Map<String, String> data = new HashMap<>();
        data.put("img_only", "1");
        data.put("push_id", "7");
        data.put("img_url", "file://" + image.getPath());
        service.onMessageReceived(new RemoteMessage("sender", data, null));
        // Lets main-thread work queued by the service finish before notification 7 is read.
        ShadowLooper.idleMainLooper();
        Notification shown = shadowOf(manager).getNotification(7);
        assertEquals(R.layout.pushview, shown.contentView.getLayoutId());
        assertEquals(R.layout.pushview_big, shown.bigContentView.getLayoutId());

        // The same map is reused without img_url and with push_id 8, and the small pushview layout
        // is still used.
        data.remove("img_url");
        data.put("push_id", "8");
        service.onMessageReceived(new RemoteMessage("sender", data, null));
        assertEquals(R.layout.pushview, shadowOf(manager).getNotification(8).contentView.getLayoutId());
        // each notification opens the game with its own push's data
        assertEquals("7", shadowOf(shadowOf(manager).getNotification(7).contentIntent).getSavedIntent().getStringExtra("push_id"));
        assertEquals("8", shadowOf(shadowOf(manager).getNotification(8).contentIntent).getSavedIntent().getStringExtra("push_id"));

        Map<String, String> plain = new HashMap<>();
        plain.put("push_id", "9");
        // Carries a body "Hello" but no img_only, and no notification 9 is posted.
        service.onMessageReceived(new RemoteMessage("sender", plain, "Hello"));
        assertNull(shadowOf(manager).getNotification(9));
    }
}
