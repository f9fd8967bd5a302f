/*
 * Receives Firebase Cloud Messaging pushes and token updates. A message with any data entries
 * schedules a one-time MyWorker through WorkManager. Every message also posts a notification whose
 * text is the "title" data value and whose tap opens MainActivity. New registration tokens are
 * written to the "MTradePreferences" file under "fcm_instanceId".
 */
package ru.albeno.mtrade;

import ru.evitrade.app.R;

public class MyFirebaseMessagingService extends com.google.firebase.messaging.FirebaseMessagingService {

    private void enqueueWorker() {
        androidx.work.WorkManager.getInstance()
            .beginWith(new androidx.work.OneTimeWorkRequest.Builder(MyWorker.class).build())
            .enqueue();
    }

    private void showNotification(String message_body) {
        android.content.Intent intent = new android.content.Intent(this, MainActivity.class);
        intent.addFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets the pending intent fire once. With CLEAR_TOP, an existing
        // MainActivity is brought forward and the activities above it are closed.
        android.app.PendingIntent pendingIntent = android.app.PendingIntent.getActivity(this, 0, intent,
                android.app.PendingIntent.FLAG_ONE_SHOT);
        String channelId = getString(R.string.default_notification_channel_id);
        android.net.Uri defaultSoundUri= android.media.RingtoneManager.getDefaultUri(android.media.RingtoneManager.TYPE_NOTIFICATION);
        androidx.core.app.NotificationCompat.Builder notificationBuilder =
                new androidx.core.app.NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.ic_stat_ic_notification)
                .setContentTitle(getString(R.string.fcm_message))
                .setContentText(message_body)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        android.app.NotificationManager notificationManager =
                (android.app.NotificationManager) getSystemService(android.content.Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists does not add another one, so repeating
            // this on every message still leaves a single channel.
            android.app.NotificationChannel channel = new android.app.NotificationChannel(channelId,
                    "Channel human readable title",
                    android.app.NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        // The fixed id 0 makes each new notification replace the previous one rather than stack
        // beside it.
        notificationManager.notify(0, notificationBuilder.build());
    }

    private void saveInstanceId(String token) {
        // commit writes synchronously, so the token is stored before onNewToken returns.
        getSharedPreferences("MTradePreferences", MODE_PRIVATE).edit().putString("fcm_instanceId", token).commit();
    }

    @Override
    public void onMessageReceived(com.google.firebase.messaging.RemoteMessage remoteMessage) {
        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            enqueueWorker();
        }

        showNotification(remoteMessage.getData().get("title"));
    }

    @Override
    public void onNewToken(String token) {
        saveInstanceId(token);
    }

}
