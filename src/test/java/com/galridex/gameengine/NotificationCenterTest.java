/*
 * Robolectric tests for the NotificationCenter receiver: an alarm broadcast posts a local
 * notification and removes the first matching entry from the pending list. That list is stored in
 * default SharedPreferences under NotifList as key,value: entries. When CommonFunction holds a
 * list, that one is edited instead and written back over the stored string. The singletons are
 * reset per test so no held list carries over.
 */
package com.galridex.gameengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Pair;

import com.galridex.efbcard.AppActivity;
import com.galridex.efbcard.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class NotificationCenterTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final CommonFunction common = BluetoothTest.newSingletons();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

    private void alarm(String id, String msg, String tag) {
        // An explicit intent to the receiver, carrying the id as a decimal string, the message
        // text and the tag.
        app.sendBroadcast(new Intent(app, NotificationCenter.class)
                .putExtra("NotifID", id).putExtra("NotifMsg", msg).putExtra("NotifTag", tag));
        // idle() delivers the broadcast, so onReceive has run before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void postsNotificationThatOpensTheApp() {
        alarm("7", "first", "t");
        // The same id twice leaves one notification with the later text, so NotifID is the
        // notification id that getNotification(7) looks up.
        alarm("7", "Your card is ready", "t");
        assertEquals(1, notifications.size());
        Notification n = notifications.getNotification(7);
        // The title is always the app name; only the text comes from the alarm.
        assertEquals(app.getString(R.string.app_name), n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your card is ready", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(app.getColor(R.color.cyberorange), n.color);
        assertNotNull(n.getLargeIcon());
        assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), n.sound);
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(AppActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("NotificationCenter", false));
    }

    @Test
    public void removesFirstTaggedEntryFromStoredList() {
        // "a,1:t1,2:b,3:" parses to (a,1), (t1,2), (b,3). Tag t1 removes the middle entry, and the
        // rest is written back in order, each entry still ending in a colon.
        prefs.edit().putString("NotifList", "a,1:t1,2:b,3:").commit();
        alarm("1", "m", "t1");
        assertEquals("a,1:b,3:", prefs.getString("NotifList", null));
    }

    @Test
    public void removesFirstTaggedEntryFromHeldList() {
        common._notifList = new ArrayList<Pair<String, String>>(Arrays.asList(
                Pair.create("a", "1"), Pair.create("xt1", "2"), Pair.create("t1", "3")));
        // The stale stored value is not used; it is overwritten by the held list.
        prefs.edit().putString("NotifList", "stale,0:").commit();
        alarm("1", "m", "t1");
        // (xt1,2) goes, not (t1,3). An exact key match is not required, since xt1 only contains
        // t1, and only the first match is removed.
        assertEquals(Arrays.asList(Pair.create("a", "1"), Pair.create("t1", "3")), common._notifList);
        assertEquals("a,1:t1,3:", prefs.getString("NotifList", null));
    }

    @Test
    public void invalidIdPostsNothingAndKeepsList() {
        prefs.edit().putString("NotifList", "t1,2:").commit();
        alarm(null, "m", "t1");
        // Neither a null id nor a non-numeric one posts anything or touches the stored list, so
        // the id is checked before the list is edited.
        alarm("seven", "m", "t1");
        assertEquals(0, notifications.size());
        assertEquals("t1,2:", prefs.getString("NotifList", null));
    }
}
