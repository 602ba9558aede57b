/*
 * A lazily created single instance around the AudioManager, fetched once through the application
 * context so that no activity is held.
 */
package com.uzmap.pkg.device;

import android.content.Context;
import android.media.AudioManager;

/**
 * Plays the system click sound.
 */
public final class ClickFeedback {
    private static ClickFeedback instance;
    private final AudioManager audioManager;

    private ClickFeedback(Context context) {
        audioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
    }

    public static synchronized ClickFeedback getInstance(Context context) {
        if (instance == null) {
            instance = new ClickFeedback(context);
        }
        return instance;
    }

    public void playEffect() {
        // The system may not return the service; playEffect then does nothing.
        if (audioManager != null) {
            audioManager.playSoundEffect(AudioManager.FX_KEY_CLICK);
        }
    }
}
