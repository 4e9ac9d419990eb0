/*
 * Plays one sound as a started service. Each start stops any current playback, takes the sound URI
 * from the intent extra or, for a null intent, from user settings, registers a volume-change
 * receiver and builds a MediaPlayer that prepares asynchronously and starts in onPrepared.
 * stopAthan releases the player and unregisters the receiver. It runs on a volume change, on
 * completion (which also stops the service), on destroy and on a setup IOException. mAudioPlayer
 * and mReceiverRegistered guard against a second player or a second registration, and
 * onAudioFocusChange pauses, ducks, resumes or releases the same player.
 */
package com.garlelor.praytimes.utils;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import com.garlelor.praytimes.MyApp;

import java.io.IOException;

public class AthanService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener,
        AudioManager.OnAudioFocusChangeListener {

    private static final String TAG = "AthanService";

    /**
     * Intent extra key whose value is a URI string, parsed with Uri.parse in onStartCommand.
     */
    public static final String EXTRA_SOUND = "com.garlelor.praytimes.PRAYER_SOUND";

    private MediaPlayer mAudioPlayer = null;
    private Uri mSound;

    private BroadcastReceiver mVolumeChangeReceiver = null;
    private boolean mReceiverRegistered = false;

    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service: returning null means clients cannot bind to it.
        return null;
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");
        // Stopping first makes a repeated start replace the running playback instead of leaving
        // the old player playing, and it unregisters the receiver so the registration below starts
        // fresh.
        stopAthan();
        if (intent !=  null) {
            // use provided sound
            mSound = Uri.parse(intent.getStringExtra(EXTRA_SOUND));
        }
        else {
            // or use default from settings
            mSound = Uri.parse(MyApp.getUserSettings().getAzanSound());
        }

        registerVolumeChangeReceiver();

        initMediaPlayer();

        // With START_NOT_STICKY the system does not recreate the service after its process is
        // killed, so playback is not resumed later.
        return Service.START_NOT_STICKY;
    }


    /**
     * The mReceiverRegistered flag makes repeated calls register only once; stopAthan undoes this
     * through unregisterVolumeChangeReceiver.
     */
    private void registerVolumeChangeReceiver() {
        if (mReceiverRegistered) {
            return;
        }
        // pressing a volume key stops the athan
        mVolumeChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                stopAthan();
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        // Any volume change broadcast, from the keys or elsewhere, reaches onReceive and ends
        // playback.
        intentFilter.addAction("android.media.VOLUME_CHANGED_ACTION");

        registerReceiver(mVolumeChangeReceiver, intentFilter);
        mReceiverRegistered = true;
    }


    private void unregisterVolumeChangeReceiver() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so the flag check lets stopAthan run any number of times.
        if (!mReceiverRegistered) {
            return;
        }
        unregisterReceiver(mVolumeChangeReceiver);
        mReceiverRegistered = false;
    }

    /**
     * Builds the player from mSound, so mSound must be set first, as onStartCommand does.
     */
    private void initMediaPlayer() {

        // already created? don't create another player
        if (mAudioPlayer != null)
            return;

        mAudioPlayer = new MediaPlayer();

        mAudioPlayer.setLooping(false);
        // The settings value is passed straight through as the AudioManager stream type the sound
        // plays on.
        mAudioPlayer.setAudioStreamType(MyApp.getUserSettings().getAzanLevel());

        try {

            mAudioPlayer.setDataSource(this, mSound);
            mAudioPlayer.setOnPreparedListener(this);
            mAudioPlayer.setOnErrorListener(this);
            mAudioPlayer.setOnCompletionListener(this);
            // Holds a partial wake lock while playing so the CPU keeps running with the screen
            // off.
            mAudioPlayer.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
            // Playback begins in onPrepared once preparation finishes; preparation errors arrive
            // in onError.
            mAudioPlayer.prepareAsync(); // prepare async to not block main thread

            Log.d(TAG, "Audio player prepared asynchronously!");

        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, e.getMessage(), e);
            // Releases the half-built player and unregisters the receiver.
            stopAthan();

        }
    }


    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        //Start the player when ready
        mAudioPlayer.start();
        Log.i(TAG, "Audio started playing!");

        // Checked right after start() so a player that failed to start leaves a warning in the
        // log.
        if (!mAudioPlayer.isPlaying()) {
            Log.w(TAG, "Problem in playing audio");
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e(TAG, "what=" + what + " extra=" + extra);
        // Returning false makes MediaPlayer call onCompletion next, which stops the athan and the
        // service.
        return false;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {

        switch (focusChange) {

            // focus gained
            case AudioManager.AUDIOFOCUS_GAIN:
                // resume playback or recreate player
                if (mAudioPlayer == null) initMediaPlayer();
                else if (!mAudioPlayer.isPlaying()) mAudioPlayer.start();
                // Restores full volume after a duck to 10%.
                mAudioPlayer.setVolume(1.0f, 1.0f);
                break;

            // focus lost for a short time, pause playback
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                if (mAudioPlayer.isPlaying()) mAudioPlayer.pause();
                break;

            // focus lost for a short time but we may keep playing quietly, lowering the volume to 10%
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                if (mAudioPlayer.isPlaying()) mAudioPlayer.setVolume(0.1f, 0.1f);
                break;

            // focus lost for good, stop and release the player
            case AudioManager.AUDIOFOCUS_LOSS:
                if (mAudioPlayer.isPlaying()) mAudioPlayer.stop();
                mAudioPlayer.release();
                mAudioPlayer = null;
                break;
        }

    }


    /**
     * Stop the playing of audio and release it from memory.
     */
    private void stopAthan() {
        // The null check makes repeat calls do nothing to the player; nulling the field lets
        // initMediaPlayer build a new one later.
        if (mAudioPlayer != null) {
            Log.d(TAG, "Stopping Athan");
            if (mAudioPlayer.isPlaying()) mAudioPlayer.stop();
            mAudioPlayer.release();
            mAudioPlayer = null;
        }
        unregisterVolumeChangeReceiver();
    }


    /**
     * Stop the playing of audio.
     */
    public void onPause() {
        if (mAudioPlayer.isPlaying()) mAudioPlayer.stop();
    }


    /**
     * Release media player when destroying.
     */
    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        stopAthan();
    }


    /**
     * Stop the playing of audio when audio is completed.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // stopSelf leads to onDestroy, whose second stopAthan call then finds nothing left to
        // release.
        stopAthan();
        stopSelf();
    }
}
