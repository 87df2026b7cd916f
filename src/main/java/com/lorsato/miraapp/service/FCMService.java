/*
 * Turns incoming Firebase Cloud Messaging messages whose data carries a "url" into system
 * notifications that open MainActivity with that url as an extra. Title and body come from the
 * notification payload when one is present, and otherwise from the data map. Each notification
 * gets a fresh id from a process-wide counter. That id serves both as the notification id and as
 * the PendingIntent request code.
 */
package com.lorsato.miraapp.service;

import app.util.Logger;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.lorsato.miraapp.MainActivity;
import com.lorsato.miraapp.R;

import g2.PendingIntentFactory;

import java.util.concurrent.atomic.AtomicInteger;

public class FCMService extends FirebaseMessagingService {
    private NotificationManager notificationManager;
    /**
     * Static, so ids keep rising across service instances within one process; the first id issued
     * is 1.
     */
    private static final AtomicInteger notificationIds = new AtomicInteger(0);

    public static int nextNotificationId() {
        return notificationIds.incrementAndGet();
    }

    private void showNotification(RemoteMessage remoteMessage) {
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        String url = remoteMessage.getData().get("url");
        // A data-only message has no notification payload; its title and body come with the data.
        RemoteMessage.Notification payload = remoteMessage.getNotification();
        String title = payload != null ? payload.getTitle() : remoteMessage.getData().get("title");
        String body = payload != null ? payload.getBody() : remoteMessage.getData().get("body");
        Notification notification;

        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("url", url);

        // Notification interaction: each notification's own request code keeps its url.
        int notificationId = nextNotificationId();
        PendingIntent contentIntent = PendingIntentFactory.getActivityPendingIntent(
                this,
                notificationId,
                intent,
                PendingIntent.FLAG_ONE_SHOT);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String id = "FCMServiceNotifyID";

            // Created on every message with the same id. For an existing channel the call only
            // updates its name and description, which here are set to the current title.
            // IMPORTANCE_LOW posts without sound.
            NotificationChannel channel = new NotificationChannel(id, title, NotificationManager.IMPORTANCE_LOW);
            channel.setDescription(title);
            notificationManager.createNotificationChannel(channel);

            Notification.Builder notificationBuilder = new Notification.Builder(this)
                    .setAutoCancel(true)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setSmallIcon(R.drawable.logo)
                    .setColor(getResources().getColor(R.color.colorPrimary))
                    .setChannelId(id)
                    .setContentIntent(contentIntent);

            notification = notificationBuilder.build();
        } else {
            // Backward compatibility
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);
            notificationBuilder.setAutoCancel(true)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setSmallIcon(R.drawable.logo)
                    .setColor(getResources().getColor(R.color.colorPrimary))
                    .setContentIntent(contentIntent).build();

            notification = notificationBuilder.build();
        }

        // Show
        notificationManager.notify(notificationId, notification);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Logger.logVerbose("FCMService",  "From: " + remoteMessage.getFrom());

        // Messages without a non-null "url" in their data are only logged.
        if (remoteMessage.getData().size() > 0) {
            String url = remoteMessage.getData().get("url");
            if (url != null) {
                showNotification(remoteMessage);
            }
        }
    }
}
