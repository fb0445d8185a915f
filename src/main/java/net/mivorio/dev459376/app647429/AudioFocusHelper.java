package net.mivorio.dev459376.app647429;

import android.content.Context;
import android.media.AudioManager;

/**
 * Asks AudioManager for audio focus on behalf of an AudioService and tells the service when the
 * focus changes.
 */
public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
    private final AudioManager audioManager;
    private final AudioService service;

    public AudioFocusHelper(Context context, AudioService service) {
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.service = service;
    }

    /** Requests lasting focus for the stream; answers whether AudioManager granted it. */
    public boolean requestFocus(int streamType) {
        return audioManager != null && audioManager.requestAudioFocus(this, streamType,
                AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /** Gives the focus back; answers whether AudioManager accepted that. */
    public boolean abandonFocus() {
        return audioManager != null
                && audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            service.onFocusChanged(AudioFocus.Focused);
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            service.onFocusChanged(AudioFocus.NoFocusCanDuck);
        } else {
            service.onFocusChanged(AudioFocus.NoFocusNoDuck);
        }
    }
}
