/*
 * Handles incoming Firebase Cloud Messaging messages. Those whose data holds the key img_only are
 * shown as a custom notification, and all others go to the superclass's default handling. The
 * custom path copies every data pair into an intent for SmashActivity and uses the numeric push_id
 * as both the PendingIntent request code and the notification id. It fills two RemoteViews
 * layouts, normal and expanded, whose backgrounds Picasso loads from img_url on the main thread.
 */
package com.ixlanor.base;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.juncheng.unityandroidbase.R;
import com.squareup.picasso.Picasso;

import java.util.Map;

public class FirebaseNotification extends FirebaseMessagingService {

    private static String TAG = "FirebaseNotification";
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Logging errors are caught here so they never stop the dispatch below.
        try{
            Log.d(TAG, "From: " + remoteMessage.getFrom());
            Log.d(TAG, "data: " + remoteMessage.getData());

            if (remoteMessage.getNotification() != null) {
                Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
            }
        }catch(Exception ex){
            Log.e(TAG,ex.getMessage(),ex);
        }
        // Only the presence of img_only matters, not its value.
        if(null != remoteMessage.getData() && remoteMessage.getData().containsKey("img_only"))
        {
            notifyCustomMessage(remoteMessage);
        }else{
            super.onMessageReceived(remoteMessage);
        }
    }

    @Override
    public void onDeletedMessages() {
        Log.d(TAG, "onDeletedMessages！");
        super.onDeletedMessages();
    }

    private void notifyCustomMessage(RemoteMessage remoteMessage) {
        final NotificationManager nfm = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent = new Intent(this, SmashActivity.class);
        Map<String,String> temp = remoteMessage.getData();
        // Every data entry, push_id and img_url included, reaches SmashActivity as a string extra.
        for(String key:temp.keySet()){
            intent.putExtra(key, temp.get(key));
        }

        // push_id must be present and a decimal int, otherwise parseInt throws and no notification
        // is posted. A later push with the same id replaces the notification already shown.
        final int pushId = Integer.parseInt(remoteMessage.getData().get("push_id"));
        PendingIntent pendingIntent;
        // The push id is the request code, so each notification keeps the extras of its own push.
        // From Android 12 on, a PendingIntent must declare whether it is mutable, so
        // FLAG_IMMUTABLE is added there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getActivity(this, pushId, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(this, pushId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        RemoteViews rmv = new RemoteViews(this.getPackageName(), R.layout.pushview);
        RemoteViews rmvb = new RemoteViews(this.getPackageName(), R.layout.pushview_big);
        // The second setDefaults call replaces the first, since each call sets the whole defaults
        // value.
        final Notification nf = new NotificationCompat.Builder(this, "normal_channel")
                .setSmallIcon(R.drawable.ic_notification)
                .setDefaults(Notification.DEFAULT_VIBRATE)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setDefaults(-1)
                .build();
        // The custom views are set on the notification after build, replacing its collapsed and
        // expanded content.
        nf.bigContentView = rmvb;
        nf.contentView = rmv;
        if (remoteMessage.getData().containsKey("img_url")) {
            String bgImageUrl = remoteMessage.getData().get("img_url");
            // The expanded image is the same URL with its last extension swapped, so bg.jpg
            // becomes bg_big.png. img_url must contain a dot, or substring throws.
            final String bgImageBigUrl = bgImageUrl.substring(0, bgImageUrl.lastIndexOf(".")) + "_big.png";
            // Picasso requires its into calls on the main thread, so both loads and the notify are
            // posted there.
            Handler mainThreadHandler = new Handler(Looper.getMainLooper());
            try {
                mainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!bgImageUrl.equals(null)) {
                            // Each load, when done, sets its image into its view and re-posts
                            // notification pushId. The notify below therefore first shows the
                            // notification without backgrounds.
                            Picasso.get().load(bgImageUrl).into(rmv, R.id.push_bg, pushId, nf);
                            Picasso.get().load(bgImageBigUrl).into(rmvb, R.id.push_bg_big, pushId, nf);
                        }
                        nfm.notify(pushId, nf);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Without img_url the notification is posted at once with the plain layouts.
            nfm.notify(pushId, nf);
        }
    }
}
