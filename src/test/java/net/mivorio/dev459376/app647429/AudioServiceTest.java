/*
 * Robolectric tests for the playback services, using ShadowMediaPlayer in place of real media.
 * Each fake URL is registered with a duration and a 500 ms preparation delay, and a receiver
 * records five of the service's broadcasts into got. A test binds the service with a two-track
 * playlist, sends start commands, and moves the main looper's clock with idle(ms) so that
 * preparation, position updates, track ends and scheduled errors happen. The checks cover states,
 * positions, notifications, cache status and audio focus.
 */
package net.mivorio.dev459376.app647429;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Looper;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    static final String P = "net.mivorio.dev459376.app647429.";
    static final String URL0 = "http://127.0.0.1/ep0.mp3", URL1 = "http://127.0.0.1/ep1.mp3";
    final List<Intent> got = new ArrayList<>();
    Application app;
    ServiceController<? extends AudioService> sc;
    AudioService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // MediaInfo takes duration then preparation delay: 10000 ms and 8000 ms tracks, each ready
        // 500 ms after prepare; an unregistered source cannot be opened.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL0), new MediaInfo(10000, 500));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL1), new MediaInfo(8000, 500));
        IntentFilter filter = new IntentFilter();
        // Broadcasts outside these five actions are not recorded.
        for (String b : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR", "NOW_PLAYING_TEXT_CHANGED"}) {
            filter.addAction(P + "broadcast." + b);
        }
        app.registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) { got.add(i); }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    /** Binds the service the way the episode screen does and hands it a two-track playlist. */
    void start(Class<? extends AudioService> type) {
        // Binds with the START action and player type 2, then gives the service tracks URL0 and
        // URL1 with their titles; playerType is set on the field as well.
        sc = Robolectric.buildService(type, new Intent(P + "audio.action.START").putExtra(P + "extra.PLAYER_TYPE", 2)).create().bind();
        service = sc.get();
        service.setPlaylist(new Playlist.Builder("pl", "Podcast24226").addTracks(new String[] {URL0, URL1},
                new String[] {"Episode one", "Episode two"}, null, null).build());
        service.playerType = 2;
    }

    /**
     * A negative index leaves out TRACK_INDEX and PLAYER_TYPE, and a negative seekTo leaves out
     * SEEK_TO; idle(0) then runs what the command posted without moving the clock.
     */
    void send(String action, int index, int seekTo) {
        Intent i = new Intent(action);
        if (index >= 0) i.putExtra(P + "extra.TRACK_INDEX", index).putExtra(P + "extra.PLAYER_TYPE", 2);
        if (seekTo >= 0) i.putExtra(P + "extra.SEEK_TO", seekTo);
        sc.withIntent(i).startCommand(0, 1);
        idle(0);
    }

    /**
     * First runs tasks due within ms of clock time, then anything already runnable.
     */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        shadowOf(Looper.getMainLooper()).idle();
    }

    List<String> sent(String name, String extra) {
        List<String> out = new ArrayList<>();
        // Values go through String.valueOf, so a broadcast without the extra adds "null".
        for (Intent i : got) if (i.getAction().equals(P + "broadcast." + name)) out.add(String.valueOf(i.getExtras().get(P + "extra." + extra)));
        return out;
    }

    Notification shown() {
        List<Notification> all = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // The first posted notification, or null when none is shown.
        return all.isEmpty() ? null : all.get(0);
    }

    @Test
    public void playTrackBroadcastsStatesPositionAndShowsNotification() {
        start(AudioService.class);
        send(P + "audio.action.PLAY", 0, 0);
        // 600 ms covers the 500 ms preparation; the next 2000 ms of playback must show in
        // getPosition.
        idle(600);
        idle(2000);
        assertEquals("[Preparing, Playing]", sent("STATE_CHANGED", "STATE").toString());
        Intent playing = null;
        for (Intent i : got) if (i.getAction().endsWith("STATE_CHANGED")) playing = i;
        AudioItem item = playing.getParcelableExtra(P + "extra.CURRENT_ITEM");
        assertEquals(URL0, item.fileUri);
        assertTrue(service.getPosition() >= 2000);
        assertTrue(sent("POSITION_CHANGED", "FILE").contains(URL0));
        assertTrue(service.isStreaming());
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaylist().playbackState);
        assertTrue(shown().extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("Episode one"));
    }

    @Test
    public void pauseResumeSeekAndStop() {
        start(AudioService.class);
        send(P + "audio.action.PLAY", 0, -1);
        idle(1500);
        send(P + "audio.action.PAUSE", -1, -1);
        // Pausing freezes the position across 3000 ms, and PLAY with the same index resumes there
        // instead of restarting.
        int paused = service.getPosition();
        idle(3000);
        assertEquals(paused, service.getPosition());
        assertTrue(service.isPaused());
        send(P + "audio.action.PLAY", 0, -1);
        assertTrue(service.isPlaying());
        assertEquals(paused, service.getPosition());
        // Switches to track 1 and seeks 3000 ms into it once prepared.
        send(P + "audio.action.PLAY", 1, 3000);
        idle(600);
        assertTrue(service.getPosition() >= 3000);
        send(P + "audio.action.STOP", -1, -1);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals("Stopped", sent("STATE_CHANGED", "STATE").get(sent("STATE_CHANGED", "STATE").size() - 1));
        assertNull(shown());
    }

    @Test
    public void endedTrackMovesToNextAndLastOneStops() {
        start(AudioService.class);
        // Starting 9000 ms into the 10000 ms track: after preparation and 1500 ms more, track 0
        // has ended and TRACK_CHANGED reports index 0 then 1.
        send(P + "audio.action.PLAY", 0, 9000);
        idle(600);
        idle(1500);
        assertEquals("[0, 1]", sent("TRACK_CHANGED", "TRACK_INDEX").toString());
        idle(600);
        assertTrue(service.isPlaying());
        assertEquals(URL1, service.getCurrentItem().fileUri);
        // 9000 ms is past track 1's 8000 ms; with no next track, playback stops and the
        // notification goes.
        idle(9000);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertNull(shown());
    }

    @Test
    public void mediaErrorsAreBroadcast() {
        // Arguments are offset, what and extra: an error 1000 ms into URL0's playback.
        ShadowMediaPlayer.getMediaInfo(DataSource.toDataSource(URL0)).scheduleErrorAtOffset(1000, 1, 0);
        start(AudioService.class);
        send(P + "audio.action.PLAY", 0, 0);
        idle(600);
        idle(1500);
        assertEquals("[" + URL0 + "]", sent("ERROR", "FILE").toString());
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        // A source the player cannot open at all
        service.getPlaylist().getItem(1).fileUri = "http://127.0.0.1/unknown.mp3";
        send(P + "audio.action.PLAY", 1, 0);
        assertEquals(2, sent("ERROR", "FILE").size());
        assertNull(shown());
    }

    @Test
    public void soundboardActsSilentlyAndReallyPlays() {
        start(SoundboardService.class);
        String s = P + "soundboard.action.";
        send(s + "PLAY", 0, -1);
        // 500 ms of the 1500 go to preparation, leaving about 1000 ms of playback.
        idle(1500);
        assertTrue(service.isPlaying());
        assertTrue(service.getPosition() >= 900);
        send(s + "PAUSE_IF_PLAYING", -1, -1);
        assertTrue(service.isPaused());
        send(s + "PLAY_IF_PAUSED", -1, -1);
        assertTrue(service.isPlaying());
        send(s + "REWIND", -1, -1);
        assertTrue(service.getPosition() < 100);
        send(s + "SKIP", -1, -1);
        idle(600);
        assertEquals(1, service.currentTrackIndex);
        assertTrue(service.isPlaying());
        send(s + "PAUSE", -1, -1);
        assertTrue(service.isPaused());
        // A null intent, an unknown soundboard action and the generic audio PLAY action all leave
        // the paused player paused.
        sc.get().onStartCommand(null, 0, 2);
        send(s + "UNKNOWN", -1, -1);
        send(P + "audio.action.PLAY", 0, -1);
        assertTrue(service.isPaused());
        send(s + "STOP", -1, -1);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        // The soundboard service sends none of the five recorded broadcasts.
        assertTrue(got.isEmpty());
    }

    @Test
    public void downloadedEpisodePlaysFromCacheOthersStream() throws Exception {
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        File file = File.createTempFile("ep0", ".mp3");
        cache.setFilePath(URL0, file.getPath());
        cache.setDownloaded(URL0, true);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new MediaInfo(5000, 10));
        // Binding the cache's START intent returns a binder wrapping this cache instance; idle(0)
        // after start lets the connection arrive.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), new ServiceBinder<>(cache));
        start(AudioService.class);
        idle(0);
        // The cached file lasts 5000 ms and prepares in 10 ms, so seeking to 4900 ends it about
        // 100 ms into playback.
        send(P + "audio.action.PLAY", 0, 4900);
        idle(50);
        assertTrue(service.isPlayingFromCache() && service.isPlaying() && !service.isStreaming());
        assertEquals(CacheItem.Status.PLAYING, cache.getStatus(URL0));
        // The cached track ends: it is stopped in the cache and the next one streams.
        idle(600);
        assertTrue(service.isPlaying() && service.isStreaming() && !service.isPlayingFromCache());
        assertEquals(CacheItem.Status.STOPPED, cache.getStatus(URL0));
        assertEquals(CacheItem.Status.STREAMING, cache.getStatus(URL1));
    }

    @Test
    public void pauseWhilePreparingWaitsAndRefusedFocusDoesNotPlay() {
        start(AudioService.class);
        send(P + "audio.action.PLAY", 0, 0);
        // A pause sent during preparation must leave the player paused at 0 once preparation ends.
        send(P + "audio.action.PAUSE", -1, -1);
        idle(1500);
        assertTrue(service.isPaused());
        assertEquals(0, service.getPosition());
        // Only the next focus request is refused, so PLAY of track 1 must not start playback.
        shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        send(P + "audio.action.STOP", -1, -1);
        send(P + "audio.action.PLAY", 1, 0);
        idle(1500);
        assertFalse(service.isPlaying());
        assertEquals(0, service.getPosition());
    }

    @Test
    public void lostFocusPausesAndReturningFocusResumesUnlessUserPaused() {
        start(AudioService.class);
        send(P + "audio.action.PLAY", 0, 0);
        idle(600);
        // The listener the service gave with its last focus request stands in for the system's
        // focus changes.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(service.isPaused());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPlaying());
        send(P + "audio.action.PAUSE", -1, -1);
        // After a user pause, regaining focus must not resume playback.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPaused());
    }
}
