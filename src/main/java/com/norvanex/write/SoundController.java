/*
 * Loads audio clips into a SoundPool on the music stream and plays or stops them at a volume
 * scaled to the current music volume. load stores each sample id under a string key: the resource
 * id as text, or "workbook/key" for assets. play looks up that key and records the stream id it
 * returns, and stop uses the most recent stream id recorded for that key. On Froyo or later, when
 * the sound setting is on (it defaults to true), each sample also plays once as soon as it
 * finishes loading.
 */
package com.norvanex.write;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.util.Log;

import com.norvanex.common.Constants;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Loads sounds into a SoundPool and plays them at a volume relative to the
 * current music stream volume.
 */
public class SoundController {

    private Map<String, Integer> mSoundIds = new HashMap<String, Integer>();
    /**
     * Keeps only the latest stream id per key, so if a key is played twice, only the last playback
     * can be stopped.
     */
    private Map<String, Integer> mStreamIds = new HashMap<String, Integer>();

    private SoundPool mPool;

    private Activity mActivity;

    /**
     * The maxStreams parameter determines the maximum number of sound
     * streams that will be played at the same time.
     */
    public SoundController(Activity activity, int maxStreams) {
        mActivity = activity;
        // Hardware volume keys then adjust the same stream the pool plays on.
        mActivity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        mPool = new SoundPool(maxStreams, AudioManager.STREAM_MUSIC, 0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            boolean enabled = activity.getSharedPreferences(Constants.SETTINGS_FILE, Context.MODE_PRIVATE)
                                      .getBoolean(Constants.FIELD_SOUND_ENABLED, true);
            if (enabled) {
                SoundControllerHelper.setPlayOnLoad(activity, 1.0f, mPool);
            }
        }
    }

    /**
     * Load the given sound (res should be a resource ID).
     */
    public void load(int res) {
        int id = mPool.load(mActivity, res, 1);
        // The key is the resource id as text, so resource 42 is played with play("42", ...).
        mSoundIds.put(String.valueOf(res), id);
    }

    public void load(Context context, String workbook, String key) {
        try {
            AssetManager am = context.getAssets();
            // Only key picks the asset file; workbook affects only the map key.
            AssetFileDescriptor sound = am.openFd("pronunciations/" + key + ".ogg");
            int id = mPool.load(sound, 1);
            sound.close();
            mSoundIds.put(workbook + "/" + key, id);
        } catch (IOException e) {
            Log.e(Constants.TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * Call this to play a sound that was previously loaded with
     * load().
     */
    public void play(String key, float loudnessRatio, int loop) {
        // Nothing plays once the activity is finishing.
        if (!mActivity.isFinishing()) {
            if (mSoundIds.containsKey(key)) {
                int id = mSoundIds.get(key);
                float volume = getVolume(mActivity, loudnessRatio);
                int streamId = mPool.play(id, volume, volume, 1, loop, 1.0f);
                mStreamIds.put(key, streamId);
            }
        }
    }

    public void stop(String key) {
        if (mStreamIds.containsKey(key)) {
            int streamId = mStreamIds.get(key);
            mPool.stop(streamId);
        }
    }

    public static float getVolume(Context context, float loudnessRatio) {
        AudioManager audioManager =
            (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        float currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        float maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // With the music volume at 5 of 15 and a ratio of 0.9, this gives 5 * 0.9 / 15 = 0.3.
        float volume = currentVolume * loudnessRatio / maxVolume;
        return volume;
    }
}
