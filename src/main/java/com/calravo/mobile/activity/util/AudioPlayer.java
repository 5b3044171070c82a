/*
 * Plays the device's default ringtone for incoming calls and plays audio files from external
 * storage, through one MediaPlayer held in a static field. getInstance creates the single
 * instance; ringtone playback and the playSound task both use that shared player. stopRingtone and
 * stopSound release the player and set it to null, so the next playRingtone or playSound builds a
 * fresh one. Calls need this order: stop one use of the player before starting the other, because
 * the player is shared.
 */
package com.calravo.mobile.activity.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AudioPlayer {
    private static String TAG = "AUDIO_PLAYER";
    public static AudioPlayer _apInstance;
    private static MediaPlayer mp;
    private static AudioManager am;
    /**
     * Set by getInstance before the constructor runs, because the constructor reads it to reach
     * the audio service.
     */
    private static Context mContext;

    /**
     * Root of external storage, joined to song entries with no separator, so each entry must start
     * with a path separator.
     */
    private final static String MEDIA_PATH = new String(Environment.getExternalStorageDirectory().getPath());
    private List<String> songs = new ArrayList<String>();
    private int currentPosition = 0;

    private AudioPlayer() {
        // Only above Honeycomb is the AudioManager fetched; otherwise am stays null and
        // playRingtone skips setting the ring mode and volume.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            am = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
        }
        mp = new MediaPlayer();
    }

    public static AudioPlayer getInstance(Context c) {
        if(_apInstance == null) {
            // The context is kept only on the first call; later calls return the existing instance
            // and ignore their argument.
            mContext = c;
            _apInstance = new AudioPlayer();
        }
        return _apInstance;
    }

    public void playRingtone() {
        // Rebuilds the player after stopRingtone or stopSound has released it and set it to null.
        if(mp == null) {
            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
                am = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
            }
            mp = new MediaPlayer();
        }

        if (am != null) {
            am.setMode(AudioManager.MODE_RINGTONE);
            int currentVolume = am.getStreamVolume(AudioManager.STREAM_RING);
            System.out.println("Incoming Current Volume: "+currentVolume);
            mp.setVolume(currentVolume, currentVolume);
        }

        // Any failure while loading or starting the ringtone is only printed, so the isPlaying
        // check below is the only sign of success.
        try {
            mp.setDataSource(mContext.getApplicationContext(),Settings.System.DEFAULT_RINGTONE_URI);
            mp.prepare();
            mp.start();
        } catch (Exception e) {
            System.out.println("AudioManager Play: "+e.getLocalizedMessage());
        }

        if(mp.isPlaying()) {
            System.out.println("Ringtone Playing");
        }
    }

    public void stopRingtone() {
        try {
            // Stopped only while playing; released and nulled in any case, so the next ring
            // builds a new player.
            if(mp.isPlaying()) {
                mp.stop();
            }
            mp.reset();
            mp.release();
            mp = null;
        } catch (Exception e) {
            System.out.println("AudioManager Stop: "+e.getLocalizedMessage());
        }
    }

    public void nextSound() {
        // When the index passes the last song it goes back to 0 and nothing is played on that
        // call; only the following call starts a song.
        if(++currentPosition >= songs.size())
            currentPosition = 0;
        else
            new playSound().execute(MEDIA_PATH+songs.get(currentPosition));
    }

    /**
     * Unlike stopRingtone, this calls stop without first checking isPlaying.
     */
    public void stopSound() {
        mp.stop();
        mp.release();
        mp = null;
    }

    /**
     * Runs on a background thread and uses the outer class's static player, creating one if it was
     * released.
     */
    public static class playSound extends AsyncTask<String, Void, String> {
        @Override
        protected void onPostExecute(String result) {

        }

        @Override
        protected String doInBackground(String... url) {
            try {
                if(mp == null)
                    mp = new MediaPlayer();
                
                mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mp.setDataSource(url[0]);
                mp.prepare();
                mp.start();
            } catch (IOException e) {
                // Only IOException is caught here.
                Log.d(TAG,e.getLocalizedMessage());
            }
            return null;
        }
    }
}
