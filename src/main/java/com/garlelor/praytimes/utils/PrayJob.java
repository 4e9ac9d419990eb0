/*
 * Posts a prayer-time notification from background work. enqueueWork queues an intent, and
 * onHandleWork applies the user's language to the resources and holds a partial wake lock while it
 * runs. It then builds the title and body for the prayer index in the intent and hands them to
 * showNotification. showNotification picks the sound and vibration from the intent or the user
 * settings. On Android O and later it replaces all existing channels with a new one, records that
 * channel's id in the settings, and posts the notification.
 */
package com.garlelor.praytimes.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;
import android.support.v4.app.NotificationCompat;
import android.util.DisplayMetrics;

import com.garlelor.praytimes.MyApp;
import com.garlelor.praytimes.PrayTimes;
import com.garlelor.praytimes.R;

import java.util.Locale;

public class PrayJob extends JobIntentService {
    private static String TAG_NAME = "PrayJobTag";


    public static void enqueueWork(@NonNull Context context, @NonNull Intent work) {
        // JobIntentService requires every piece of work for one service class to use the same job
        // id, so 1000 must stay constant.
        JobIntentService.enqueueWork(context, PrayJob.class, 1000, work);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        Resources resources = getResources();
        DisplayMetrics displayMetrics =resources.getDisplayMetrics();
        Configuration configuration = resources.getConfiguration();
        // The locale is changed before any string is read, so the title and body come out in the
        // user's chosen language.
        configuration.locale= new Locale(MyApp.getUserSettings().getLanguage());
        resources.updateConfiguration(configuration,displayMetrics);

        //Acquire the wakelock
        PowerManager powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = null;
        if (powerManager != null) {
            // Released at the end of this method; the 10-minute timeout is only a backstop.
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG_NAME);
            wakeLock.acquire(10 * 60 * 1000L /*10 minutes*/);
        }

        int id =0;
        String body;
        Uri uri = null;
        String title;
        // An intent without extras posts nothing, but the wake lock is still released below.
        if(intent.getExtras() != null){
            id = intent.getIntExtra("prayer",0);
            // An index of -1 is treated as 0, so it gets the same title, message and sound as
            // index 0.
            if(id ==-1) id =0;
            title = resources.getString(Utils.getSalatMsgid(id));
            body = Utils.getTimeMessage(resources,id);
            // An explicit "sound" extra takes priority, and otherwise showNotification falls back
            // to the per-prayer setting.
            if(intent.getExtras().containsKey("sound"))
                uri = Uri.parse(intent.getStringExtra("sound"));
            showNotification(getBaseContext(),title,body,id,uri);
        }
        if (wakeLock != null) wakeLock.release();
    }



    private void showNotification(Context context, String channelName, String message, int prayId, Uri uri) {



        // The timestamp suffix gives each call a new channel id. A channel's sound and vibration
        // cannot be changed once it is created, so a new channel picks up the current settings.
        String channelPrayId = "prayer_time_" + System.currentTimeMillis();

        // Set up the Notification
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(NOTIFICATION_SERVICE);
        if(uri==null)
            uri = MyApp.getUserSettings().getAzanSound(prayId);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, channelPrayId)
                .setTicker(message)
                .setSmallIcon(R.drawable.ic_stat_prayer)
                .setContentTitle(channelName)
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(uri)
                .setContentIntent(PendingIntent.getActivity(context,0,new Intent(context,PrayTimes.class),PendingIntent.FLAG_CANCEL_CURRENT));

        // Before Android O, a pattern of a single zero produces no vibration.
        if(MyApp.getUserSettings().azanVibrat())
        notificationBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
        else
            notificationBuilder.setVibrate(new long[]{0L});

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager != null) {

            NotificationChannel mChannel = new NotificationChannel(
                    channelPrayId,// The id of the channel.
                    "Prayer Times",// The user-visible name of the channel.
                    NotificationManager.IMPORTANCE_DEFAULT);// The importance of the channel.



            mChannel.setSound(uri, new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).setUsage(MyApp.getUserSettings().getAzanSoundUsage()).build());
            mChannel.enableVibration(MyApp.getUserSettings().azanVibrat());
            // Old channels are removed first, so only the newest channel, whose id is stored next,
            // remains.
            Utils.deleteAllChannels(notificationManager);

            MyApp.getUserSettings().setChannelId(channelPrayId);
            notificationManager.createNotificationChannel(mChannel);


        }
        // The fixed notification id means each new notification replaces the previous one rather
        // than stacking up.
        if(notificationManager !=null)
            notificationManager.notify(R.id.timerow, notificationBuilder.build());
    }
}
