/*
 * Robolectric tests that hand FirebaseNotificationCenter a RemoteMessage built from a raw bundle
 * and check what it posts or starts. A notification payload gives one notification that opens
 * AppActivity. A data payload also schedules MyJobService, which the stubbed driver starts at once
 * so the job can run here. The static notificationsEnabled flag drops both.
 */
package com.galridex.gameengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.galridex.efbcard.AppActivity;
import com.galridex.efbcard.R;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class FirebaseNotificationCenterTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

    /** Does the FCM server's part: a message with a notification payload, a data payload, or both. */
    private void push(String title, String data) {
        Bundle bundle = new Bundle();
        bundle.putString("from", "sender");
        if (title != null) {
            // The gcm.n. keys make up the notification payload that RemoteMessage exposes. The
            // body is built from the title so both can be checked.
            bundle.putString("gcm.n.e", "1");
            bundle.putString("gcm.n.title", title);
            bundle.putString("gcm.n.body", title + " body");
        }
        if (data != null) {
            // Any other key goes into the data payload, so a non-null data argument gives a data
            // message.
            bundle.putString("card", data);
        }
        // A new service per message, created first so its onCreate has run, then handed the
        // message directly.
        Robolectric.buildService(FirebaseNotificationCenter.class).create().get()
                .onMessageReceived(new RemoteMessage(bundle));
    }

    @Test
    public void notificationPayloadIsShownAndReplaced() {
        push("First", null);
        // Both notifications use id 0, so the second replaces the first and one notification
        // remains, showing Hello.
        push("Hello", null);
        assertEquals(1, notifications.size());
        Notification n = notifications.getNotification(0);
        assertEquals("Hello", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Hello body", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(app.getColor(R.color.cyberorange), n.color);
        assertNotNull(n.getLargeIcon());
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(AppActivity.class.getName(), open.getComponent().getClassName());
        // A notification-only message schedules no job.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void dataPayloadRunsMyJobServiceBesideTheNotification() {
        push("Hello", "42");
        assertEquals(1, notifications.size());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MyJobService.class.getName(), started.getComponent().getClassName());
        // startCommand goes through the stub JobService. It calls onStartJob with the intent's tag
        // and, since that returns false, stops the service.
        MyJobService job = Robolectric.buildService(MyJobService.class, started).create().startCommand(0, 1).get();
        assertEquals("Performing job my-job-tag", ShadowLog.getLogsForTag("MyJobService").get(0).msg);
        assertTrue(shadowOf(job).isStoppedBySelf());
    }

    @Test
    public void disabledNotificationsDropEveryPayload() {
        // Static state: the finally restores it even if push throws, so later tests in the same
        // run still get notifications.
        FirebaseNotificationCenter.notificationsEnabled = false;
        try {
            push("Hello", "42");
        } finally {
            FirebaseNotificationCenter.notificationsEnabled = true;
        }
        assertEquals(0, notifications.size());
        assertNull(shadowOf(app).getNextStartedService());
    }
}
