/*
 * Handles incoming Firebase Cloud Messaging messages when the static notificationsEnabled flag is
 * on. A data payload schedules a background job through FirebaseJobDispatcher, and a notification
 * payload is shown as a system notification that opens AppActivity. A message with both payloads
 * does both, and with the flag off the message is dropped before either check.
 */
package com.galridex.gameengine;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.galridex.efbcard.AppActivity;
import com.galridex.efbcard.R;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class FirebaseNotificationCenter extends FirebaseMessagingService {

    /**
     * Static so other code in the package can switch incoming messages off; it is checked at the
     * start of every onMessageReceived call.
     */
    static boolean notificationsEnabled = true;

	@Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        if (!notificationsEnabled) {
            Log.d("FirebaseNotification", "onMessageReceived return [OFF / no permission]");
            return;
        }

        // Check if message contains a data payload.
        Log.d("FirebaseNotification", "From: " + remoteMessage.getFrom());
        if (remoteMessage.getData().size() > 0) {
            Log.d("FirebaseNotification", "Message data payload: " + remoteMessage.getData());
            scheduleJob();
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d("FirebaseNotification", "Message Notification Body: " + remoteMessage.getNotification().getBody());
            showNotification(remoteMessage.getNotification());
        }
    }

    /**
     * Schedules MyJobService under a fixed tag through the Google Play driver; the job carries
     * none of the message data.
     */
    private void scheduleJob() {
        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(this));

        Job myJob = dispatcher.newJobBuilder()
                .setService(MyJobService.class)
                .setTag("my-job-tag")
                .build();

        dispatcher.schedule(myJob);
    }

    private void showNotification(RemoteMessage.Notification notif) {
        Intent intent = new Intent(this, AppActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 and notification id 0 are fixed, so each new message replaces the
        // previous notification. FLAG_ONE_SHOT lets the pending intent fire only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);
        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // Title and body come straight from the message. Tapping opens AppActivity with CLEAR_TOP,
        // and auto-cancel removes the notification.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher))
                .setColor(ContextCompat.getColor(this, R.color.cyberorange))
                .setContentTitle(notif.getTitle())
                .setContentText(notif.getBody())
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(0, notificationBuilder.build());
    }
}
