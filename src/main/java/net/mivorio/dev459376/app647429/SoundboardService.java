/*
 * Adapts the AudioService base class into a service driven by intent actions under the soundboard
 * prefix. onStartCommand routes each recognised action to its playback call, and the get...Action
 * methods return those same strings. The hooks for URLs, media events and playback position are
 * left empty. It fixes the source type at 1 and repeat mode at REPEAT_NEXT, requests audio focus
 * while unfocused, and marks playback as playing once the player is prepared.
 */
package net.mivorio.dev459376.app647429;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {
    
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    final int getSourceType() {
        return 1;
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is skipped, and an action matching none of the strings below is ignored.
        if (intent != null) {
            final String action = intent.getAction();
            
            // User wants to play
            if ("net.mivorio.dev459376.app647429.soundboard.action.PLAY".equals(action)) {
                play(intent);
            }
            // User wants to pause
            else if ("net.mivorio.dev459376.app647429.soundboard.action.PAUSE".equals(action)) {
                pause(true);
            }
            // User wants to skip to next track
            else if ("net.mivorio.dev459376.app647429.soundboard.action.SKIP".equals(action)) {
                skip();
            }
            // User wants to stop
            else if("net.mivorio.dev459376.app647429.soundboard.action.STOP".equals(action)) {
                stop();
            }
            // User wants to rewind
            else if ("net.mivorio.dev459376.app647429.soundboard.action.REWIND".equals(action)) {
                rewind();
            }
            else if ("net.mivorio.dev459376.app647429.soundboard.action.URL".equals(action)) {
                onUrlIntent(intent);
            }
            // Pause if already playing
            else if ("net.mivorio.dev459376.app647429.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            }
            // Play if the service is paused
            else if ("net.mivorio.dev459376.app647429.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }
        
        // With START_NOT_STICKY, a killed service is not recreated until another start request
        // arrives.
        return START_NOT_STICKY;
    }

    @Override protected final void onUrl(String url) { }
    @Override protected final void onMediaEvent() { }
    @Override protected final void onMediaStop() { }
    @Override protected final void onMediaReset() { }
    @Override protected final void onMediaError() { }
    @Override protected final void onPlaybackPosition(String url, long position) { }

    @Override
    final int getRepeatMode() {
    	return REPEAT_NEXT;
    }
    
    @Override
    final void updateFocusState() {
    	// A refused request leaves focusState unchanged, so the next call retries; with no
    	// audioFocus nothing is requested.
    	if (focusState != AudioFocus.Focused && audioFocus != null) {
    		if (audioFocus.requestFocus(AudioManager.STREAM_MUSIC)) {
                focusState = AudioFocus.Focused;
            }
    	}
    }
       
    @Override
    public void onPrepared(MediaPlayer mp)  {
    	setPlaybackState(PlaybackState.Playing);
        // The text is the track name followed by the playing string in parentheses, for example
        // "Rain (Playing)" if that string reads "Playing".
        setNotificationText(getTrackName() + " (" + getString(R.string.audio_notification_playing) + ")");
    	refreshNotification();
    }
    
    @Override
    public final String getPlayAction() {
    	return "net.mivorio.dev459376.app647429.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
    	return "net.mivorio.dev459376.app647429.soundboard.action.PAUSE";
    }
    
    @Override
    public final String getStopAction() {
    	return "net.mivorio.dev459376.app647429.soundboard.action.STOP";
    }
    
    @Override
    public final String getSkipAction() {
    	return "net.mivorio.dev459376.app647429.soundboard.action.SKIP";
    }
    
    @Override
    public final String getRewindAction() {
    	return "net.mivorio.dev459376.app647429.soundboard.action.REWIND";
    }
    
    @Override
    final void play(Intent intent) {   	
    	// If a track is already playing, adConfig exists and AdUnits answers true for SEEK_TO,
    	// adConfig is sought to 0 before the base class handles the new play request.
    	if (playbackState == PlaybackState.Playing && adConfig != null) {
    		if (adConfig.AdUnits(AdConfig.Action.SEEK_TO))
    			adConfig.seekTo(0);
    	}
    	
    	super.play(intent);
    }
}
