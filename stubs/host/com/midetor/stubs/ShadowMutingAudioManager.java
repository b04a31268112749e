package com.midetor.stubs;

import android.media.AudioManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;

/**
 * Stand-in for the phone's audio service where Robolectric's has none: the suggested stream's
 * mute toggles.
 */
@Implements(AudioManager.class)
public class ShadowMutingAudioManager extends ShadowAudioManager {

    @Implementation
    protected void adjustSuggestedStreamVolume(int direction, int suggestedStreamType, int flags) {
        // Only toggling mute acts; Android's also raises, lowers, mutes and unmutes.
        if (direction == AudioManager.ADJUST_TOGGLE_MUTE) {
            setIsStreamMute(suggestedStreamType, !isStreamMute(suggestedStreamType));
        }
    }
}
