/*
 * Shows a local notification when a scheduled broadcast arrives, then drops the matching entry
 * from the list of pending notifications and saves that list. The intent carries a numeric id, a
 * message and a tag as string extras. The list comes from CommonFunction's in-memory _notifList
 * when it exists, or is otherwise parsed from the NotifList preference. Either way it is written
 * back as "key,value:" pairs.
 */
package com.galridex.gameengine;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.Pair;

import com.galridex.efbcard.AppActivity;
import com.galridex.efbcard.R;

import java.util.ArrayList;
import java.util.List;

public class NotificationCenter extends BroadcastReceiver {
    /**
     * Id of the last notification handled, also reused as the pending intent's request code.
     */
    static int notifId = 0;

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager nManager =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        try {
            // Integer.valueOf throws NumberFormatException for a missing or non-numeric NotifID.
            // Such an intent posts nothing and leaves the list unchanged.
            notifId = Integer.valueOf(intent.getStringExtra("NotifID"));
        } catch (NumberFormatException e) {
            Log.e("NotificationCenter", "Intent do not have valid NotifID, return.");
            return;
        }
        Log.d("NotificationCenter", "NotifID " + notifId);

        String notifMsg = intent.getStringExtra("NotifMsg");
        Log.d("NotificationCenter", "NotifMsg " + notifMsg);
        String notifTag = intent.getStringExtra("NotifTag");
        Log.d("NotificationCenter", "NotifTag " + notifTag);

        Log.d("NotificationCenter", "Received. Ready to notify.");

        Intent i = new Intent(context, AppActivity.class);
        i.putExtra("NotificationCenter", true);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Using the id as the request code keeps pending intents for different ids apart.
        // FLAG_CANCEL_CURRENT replaces an older one with the same id.
        PendingIntent pi = PendingIntent.getActivity(context, notifId, i, PendingIntent.FLAG_CANCEL_CURRENT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Notification noti = new NotificationCompat.Builder(context)
            .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
            .setColor(ContextCompat.getColor(context, R.color.cyberorange))
            .setContentTitle(context.getString(R.string.app_name))
            .setContentText(notifMsg)
            .setWhen(System.currentTimeMillis())
            .setAutoCancel(true)
            .setSound(defaultSoundUri)
            .setContentIntent(pi)
            .build();

        // Posting with the same id as an earlier notification replaces that one instead of adding
        // another.
        nManager.notify(notifId, noti);

        if (CommonFunction.getInstance()._notifList != null) {
            for (Pair<String, String> kv : CommonFunction.getInstance()._notifList) {
                // Removes only the first entry whose key contains the tag. Breaking right after
                // remove stops the for-each loop from iterating over the changed list.
                if (kv.first.contains(notifTag)) {
                    CommonFunction.getInstance()._notifList.remove(kv);
                    break;
                }
            }

            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

            StringBuilder builder = new StringBuilder();
            for (Pair<String,String> kv : CommonFunction.getInstance()._notifList) {
                // Each entry ends with ':', so the stored string always has a trailing separator,
                // and an empty list stores "".
                builder.append(kv.first).append(",").append(kv.second).append(":");
            }

            settings.edit().putString("NotifList", builder.toString()).apply();
        } else {
            List<Pair<String,String> > notifList =
                    new ArrayList<Pair<String,String> >();
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
            String rawData = settings.getString("NotifList", "");
            if (!rawData.isEmpty()) {
                // Example: "a1,10:b2,20:" splits into "a1,10" and "b2,20" because split drops the
                // trailing empty string. With tag "b2", the write below then stores "a1,10:".
                for (String item : rawData.split(":") ) {
                    String[] d = item.split(",");
                    notifList.add(new Pair<>(d[0], d[1]));
                }
            }

            for (Pair<String, String> kv : notifList) {
                if (kv.first.contains(notifTag)) {
                    notifList.remove(kv);
                    break;
                }
            }

            StringBuilder builder = new StringBuilder();
            for (Pair<String,String> kv : notifList) {
                builder.append(kv.first).append(",").append(kv.second).append(":");
            }

            settings.edit().putString("NotifList", builder.toString()).apply();
        }
    }
}
