/*
 * Handles Firebase Cloud Messaging callbacks. It stores each new token in CachedData, and for
 * every incoming message it posts a system notification that opens the app's launch activity with
 * the message's data attached as extras. When a message carries a notification payload and a
 * non-empty "id" data entry, it also sets the "unread_notification" flag and pushes
 * "NOTIFICATION_RECEIVED" through the static commands LiveData on the main thread.
 */
package com.talvovik.cardholder.android.controller.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.MutableLiveData;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.talvovik.cardholder.android.R;
import com.talvovik.cardholder.android.common.cache.CachedData;
import com.talvovik.cardholder.android.common.utils.StringHelper;

import java.util.Map;
import java.util.Random;

public class FBMessagingService extends FirebaseMessagingService {
    private static final String TAG = "FBMessagingService";

    @Override
    public void onNewToken(@NonNull String token) {
        super.onNewToken(token);
        Log.e(TAG, "New FCMToken:" + token);
        CachedData.setString("fcm_token", token);
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        Log.e("FCM", "onMessageReceived");

        // A data-only message leaves title and message empty, yet a notification is still posted
        // below.
        String title = "";
        String message = "";
        if (remoteMessage.getNotification() != null) {
            title = remoteMessage.getNotification().getTitle();
            message = remoteMessage.getNotification().getBody();
            // The "id" is read only inside the notification branch, so a data-only message never
            // raises the unread flag.
            String notificationId = remoteMessage.getData().get("id");
            if (!StringHelper.isEmpty(notificationId)) {
                CachedData.setBoolean("unread_notification", true);
                sendUnreadNotification();
            }
        }

        // Request code 0 and FLAG_UPDATE_CURRENT make every notification share one PendingIntent
        // around the launcher's Intent with the message's data ("id"). Android 12 and later require
        // a mutability flag.
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        for (Map.Entry<String, String> entry : remoteMessage.getData().entrySet()) intent.putExtra(entry.getKey(), entry.getValue());
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Random random = new Random();
        // The id is drawn from 0 to 59999, so notifications usually land in separate slots; a
        // repeated id replaces the earlier notification that has that id.
        int notifyId = random.nextInt(60000);

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Android Oreo
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is created before notify posts to this same channel id.
            NotificationChannel channel = new NotificationChannel(getString(R.string.default_notification_channel_id), "My Notifications", NotificationManager.IMPORTANCE_DEFAULT);

            channel.setDescription("Channel description");
            channel.enableLights(true);
            channel.setLightColor(Color.RED);
            // The pattern alternates off and on durations in milliseconds: start at once, vibrate
            // 1000, pause 500, vibrate 1000.
            channel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
            channel.enableVibration(true);
            notificationManager.createNotificationChannel(channel);
        }

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, getString(R.string.default_notification_channel_id))
                .setContentTitle(title)
                .setAutoCancel(true)
                .setSound(soundUri)
                .setContentIntent(pendingIntent)
                .setContentText(message)
                .setOnlyAlertOnce(false);
        notificationBuilder.setSmallIcon(R.drawable.ic_stat);
        notificationBuilder.setColor(ContextCompat.getColor(this.getBaseContext(), R.color.ic_launcher_background));
        notificationManager.notify(notifyId, notificationBuilder.build());
    }

    /**
     * Static, so observers anywhere in the app share this one stream of command strings.
     */
    public static final MutableLiveData<String> commands = new MutableLiveData<>();

    public static void sendUnreadNotification() {
        // LiveData.setValue must run on the main thread, and FCM delivers messages on a background
        // thread, so the update is posted to the main looper.
        new Handler(Looper.getMainLooper()).post(() -> {
            commands.setValue("NOTIFICATION_RECEIVED");
        });
    }
}
