/*
 * Registers a load-complete listener that plays each newly loaded sample once, without looping, at
 * the ratio-scaled music volume, unless the activity is finishing.
 */
package com.norvanex.write;

import android.app.Activity;
import android.media.SoundPool;

public abstract class SoundControllerHelper {
    public static void setPlayOnLoad(final Activity activity,
                                     final float volumeRatio,
                                     final SoundPool soundPool) {
        // This replaces any listener already set on the pool.
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            public void onLoadComplete(SoundPool sp, int sampleId, int status) {
                if (!activity.isFinishing()) {
                    float volume = SoundController.getVolume(activity, volumeRatio);
                    sp.play(sampleId, volume, volume, 1, 0, 1.0f);
                }
            }
        });
    }
}
