/*
 * Handles a scheduled broadcast by posting a notification built from its "title" and "event"
 * extras, then scheduling the next event through EventsManager. The notification opens the
 * PrayTimes screen when tapped and carries a share action with the same text.
 */
package com.garlelor.praytimes;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.garlelor.praytimes.utils.EventsManager;

import java.util.Calendar;

public class EventsReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        Bundle extras = intent.getExtras();

        if (extras != null) {

            String title = (String) extras.get("title");
            String event = (String) extras.get("event");
            showNotification(context, title, event);
        }

        // Runs even when the intent carries no extras, so the chain of scheduled events continues.
        EventsManager.setNextEvent(Calendar.getInstance(), context, true);
    }

    private void showNotification(Context context, String title, String event) {

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // A channel's sound cannot change once the channel exists, so a new id per notification
        // lets the sound currently chosen in settings apply. As a result, each call creates
        // another channel.
        String channelId = "pray_time_events_" + System.currentTimeMillis();

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
        builder.setTicker(event);
        builder.setSmallIcon(R.drawable.ic_stat_event);
        builder.setContentTitle(title);
        builder.setContentText(event);
        builder.setAutoCancel(true);

        // On Android O and later, sound comes from the channel; older versions take sound and
        // vibration from the builder instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager != null) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    channelId,
                    "Today Events",
                    NotificationManager.IMPORTANCE_DEFAULT);

            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();

            notificationChannel.setSound(MyApp.getUserSettings().getEventsNotificationsSound(), audioAttributes);

            notificationManager.createNotificationChannel(notificationChannel);
        } else {
            // Vibration follows the azanVibrat setting; otherwise a pattern of a single zero delay
            // gives no vibration.
            if (MyApp.getUserSettings().azanVibrat())
                builder.setDefaults(Notification.DEFAULT_VIBRATE);
            else
                builder.setVibrate(new long[]{0L});

            builder.setSound(MyApp.getUserSettings().getEventsNotificationsSound(), AudioManager.STREAM_NOTIFICATION);
        }

        // Add intent
        Intent mIntent = new Intent(context, PrayTimes.class);

        PendingIntent pending = PendingIntent.getActivity(context, 0, mIntent, 0);
        builder.setContentIntent(pending);

        // share
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TITLE, context.getString(R.string.app_name));
        shareIntent.putExtra(Intent.EXTRA_TEXT, title + "\n" + event + "\n\n@example_handle");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "");
        // Wrapped in a chooser so the user picks the app to share with. FLAG_UPDATE_CURRENT
        // refreshes the extras of an existing matching PendingIntent with this call's text.
        PendingIntent sharePendingIntent = PendingIntent.getActivity(context, 0,
                Intent.createChooser(shareIntent, context.getString(R.string.share)),
                PendingIntent.FLAG_UPDATE_CURRENT);
        builder.addAction(R.drawable.ic_menu_share, context.getString(R.string.share), sharePendingIntent);

        // A fixed id means each new event notification replaces the previous one rather than
        // stacking.
        if (notificationManager != null)
            notificationManager.notify(R.id.event_cell, builder.build());
    }
}
