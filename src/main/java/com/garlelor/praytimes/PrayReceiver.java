/*
 * Handles the broadcast for a prayer time. It applies the user's chosen language to the app
 * resources, posts a notification for the prayer index carried in the intent, and then schedules
 * the next prayer notification. On Android O and later, each notification gets a fresh channel
 * with no channel sound, the previous channel is deleted, and the athan is played through
 * AthanService. Dismissing that notification broadcasts to StopReceiver, which stops the service.
 * On older versions, sound and vibration are set on the notification itself.
 */
package com.garlelor.praytimes;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.util.DisplayMetrics;

import com.garlelor.praytimes.utils.AthanService;
import com.garlelor.praytimes.utils.TimesScheduler;
import com.garlelor.praytimes.utils.Utils;

import java.util.Locale;

public class PrayReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        //activate current language
        Resources resources = context.getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        Configuration config = resources.getConfiguration();
        // The locale comes from user settings so that the getString calls below return text in the
        // chosen language.
        config.locale = new Locale(MyApp.getUserSettings().getLanguage());
        resources.updateConfiguration(config, dm);

        int pos = 0;
        // Without extras no notification is shown. A missing "prayer" extra and an index of -1
        // both become 0.
        if (intent.getExtras() != null) {
            pos = intent.getIntExtra("prayer", 0);
            if (pos == -1)
                pos = 0;
            showNotification(context, resources.getString(Utils.getSalatMsgid(pos)),
                    Utils.getTimeMessage(resources, pos), pos,
                    intent.getExtras().containsKey("sound") ? Uri.parse(intent.getStringExtra("sound")) : null);
        }
        // This runs on every broadcast, so the chain of scheduled notifications continues even
        // when nothing was shown.
        TimesScheduler.schedulePrayerNotification(context);
    }

    private static void playSound(@NonNull Context app, Uri soundUri) {
        if (soundUri == null) return; // alert only: nothing to play
        Intent serviceIntent = new Intent(app, AthanService.class);
        serviceIntent.putExtra(AthanService.EXTRA_SOUND, soundUri.toString());
        app.startService(serviceIntent);
    }

    private static void stopSound(@NonNull Context app) {
        Intent serviceIntent = new Intent(app, AthanService.class);
        app.stopService(serviceIntent);
    }

    private void showNotification(Context context, String title, String message, int index, Uri soundUri) {
        NotificationManager mgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The timestamp makes every channel id unique. A new channel therefore picks up the
        // current vibration setting, since a channel's settings are fixed once it is created.
        String channelId = "prayer_time_" + System.currentTimeMillis();

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
        builder.setTicker(message);
        builder.setSmallIcon(R.drawable.ic_stat_prayer);
        builder.setContentTitle(title);
        builder.setContentText(message);
        builder.setAutoCancel(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && mgr != null) {
            NotificationChannel channel = new NotificationChannel(channelId,
                    "Prayer Times",
                    NotificationManager.IMPORTANCE_DEFAULT);
            // the sound is played by AthanService, not by the channel
            channel.setSound(null, null);
            channel.enableVibration(MyApp.getUserSettings().azanVibrat());
            // The previous prayer's channel goes, so channels don't pile up.
            if (MyApp.getUserSettings().getLastChannelId() != null)
                mgr.deleteNotificationChannel(MyApp.getUserSettings().getLastChannelId());
            // The new id is stored so that the next notification can delete this channel.
            MyApp.getUserSettings().setChannelId(channelId);
            mgr.createNotificationChannel(channel);
        } else {
            if (MyApp.getUserSettings().azanVibrat())
                builder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
            else
                builder.setVibrate(new long[]{0});

            // A null sound falls back to the user's athan sound for this prayer index.
            if (soundUri == null)
                soundUri = MyApp.getUserSettings().getAzanSound(index);

            builder.setSound(soundUri);
        }
        builder.setContentIntent(
                PendingIntent.getActivity(
                        context, 0, new Intent(context, PrayTimes.class),
                        PendingIntent.FLAG_CANCEL_CURRENT
                )
        );

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && mgr != null) {
            // On O and later the else branch did not run, so soundUri is still the intent's value
            // here. The same per-prayer fallback is applied before the service starts.
            playSound(context, soundUri == null ? MyApp.getUserSettings().getAzanSound(index) : soundUri);
            // Dismissing the notification fires StopReceiver, which stops AthanService and with it
            // the athan.
            builder.setDeleteIntent(PendingIntent.getBroadcast(context, 0,
                    new Intent(context, StopReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT));
        }

        // The fixed id means each new notification replaces the previous one instead of adding
        // another.
        if (mgr != null) mgr.notify(R.id.timerow, builder.build());
    }

    public static class StopReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            stopSound(context);
        }
    }
}
