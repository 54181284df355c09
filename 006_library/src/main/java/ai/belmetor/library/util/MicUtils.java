/*
 * Reads and changes the device microphone mute state through AudioManager, and checks the
 * RECORD_AUDIO permission against the activity reported by the tracking delegate. Each of the
 * three mute-related methods first sets the audio mode to MODE_NORMAL, so even the query method
 * changes the audio mode as a side effect.
 */
package ai.belmetor.library.util;

import ai.belmetor.library.tracking.BelmetorInternalTrackingDelegate;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;

import androidx.core.content.ContextCompat;

public class MicUtils {

    public static void muteMic(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setMode(AudioManager.MODE_NORMAL);

        // Mute is only written when the current state differs, so calling this on an already muted
        // microphone only resets the mode.
        if (!audioManager.isMicrophoneMute()) {
            audioManager.setMicrophoneMute(true);
        }
    }

    public static void unmuteMic(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setMode(AudioManager.MODE_NORMAL);

        if (audioManager.isMicrophoneMute()) {
            audioManager.setMicrophoneMute(false);
        }
    }


    public static boolean isMicrophoneMute(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setMode(AudioManager.MODE_NORMAL);
        return audioManager.isMicrophoneMute();
    }

    public static boolean isAudioPermissionGranted() {
        Activity activity = BelmetorInternalTrackingDelegate.getInstance().getCurrentActivity();
        // With no current activity the result is false without any permission check, so a granted
        // permission can still read as not granted.
        return activity != null &&
                ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }
}
