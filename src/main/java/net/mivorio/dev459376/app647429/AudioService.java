package net.mivorio.dev459376.app647429;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;

import java.io.File;

/**
 * The player. It plays the items of a Playlist (or one URL) with a MediaPlayer, shows a playback
 * notification while it has media, and tells the screens what it does through broadcasts.
 *
 * Intents: ACTION_PREFIX + START, PLAY (extras TRACK_INDEX, PLAYER_TYPE, SEEK_TO), PAUSE, STOP,
 * SKIP, REWIND, URL (extra URL or the intent's data), PAUSE_IF_PLAYING, PLAY_IF_PAUSED.
 * Broadcasts, all sent from the on... hooks that SoundboardService silences: STATE_CHANGED
 * (onMediaEvent, onMediaStop), TRACK_CHANGED (onMediaReset), NOW_PLAYING_TEXT_CHANGED (onUrl),
 * ERROR (onMediaError), POSITION_CHANGED (onPlaybackPosition, once a second while playing).
 */
public class AudioService extends Service {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    static final String ACTION_PREFIX = "net.mivorio.dev459376.app647429.audio.action.";
    static final String BROADCAST_PREFIX = "net.mivorio.dev459376.app647429.broadcast.";
    static final String EXTRA_PREFIX = "net.mivorio.dev459376.app647429.extra.";

    /** getRepeatMode: when a track ends, stop. */
    static final int REPEAT_OFF = 0;
    /** getRepeatMode: when a track ends, play it again. */
    static final int REPEAT_TRACK = 1;
    /** getRepeatMode: when a track ends, play the next one; after the last one, stop. */
    static final int REPEAT_NEXT = 2;

    private static final int NOTIFICATION_ID = 4711;
    private static final String CHANNEL_ID = "net.mivorio.dev459376.app647429.playback";
    private static final long POSITION_INTERVAL_MS = 1000L;

    public int playerType;
    public PlaybackState playbackState = PlaybackState.Stopped;
    public int currentTrackIndex = -1;

    AudioFocus focusState = AudioFocus.NoFocusNoDuck;
    AudioFocusHelper audioFocus;
    AdConfig adConfig;

    private Playlist playlist;
    /** The item of a URL intent, played outside the playlist; null when the playlist plays. */
    private AudioItem urlItem;
    private MediaPlayer player;
    private boolean streaming;
    private boolean playingFromCache;
    /** True while the user wants sound: set by play, cleared by a user pause and by stop. */
    private boolean requestPlay;
    private int pendingSeek;
    private String notificationText = "";
    private Handler handler;
    private AudioCacheService audioCache;
    private boolean audioCacheBound;

    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (player != null && playbackState == PlaybackState.Playing) {
                onPlaybackPosition(getCurrentItem().fileUri, player.getCurrentPosition());
                handler.postDelayed(this, POSITION_INTERVAL_MS);
            }
        }
    };

    private final ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            if (binder instanceof ServiceBinder) {
                Object service = ((ServiceBinder<?>) binder).serviceReference.get();
                if (service instanceof AudioCacheService) {
                    audioCache = (AudioCacheService) service;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCache = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        audioFocus = new AudioFocusHelper(this, this);
        adConfig = new AdConfig();
        // Podcast items may have been downloaded: the cache service knows where they are.
        if (getSourceType() == 0) {
            audioCacheBound = bindService(new Intent("net.mivorio.dev459376.app647429.AudioCache.action.START",
                    null, this, AudioCacheService.class), audioCacheConnection, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent != null ? intent.getAction() : null;
        if (action == null) {
            return START_NOT_STICKY;
        }
        if (action.equals(ACTION_PREFIX + "START")) {
            playerType = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
        } else if (action.equals(getPlayAction())) {
            play(intent);
        } else if (action.equals(getPauseAction())) {
            pause(true);
        } else if (action.equals(getStopAction())) {
            stop();
        } else if (action.equals(getSkipAction())) {
            skip();
        } else if (action.equals(getRewindAction())) {
            rewind();
        } else if (action.equals(ACTION_PREFIX + "URL")) {
            onUrlIntent(intent);
        } else if (action.equals(ACTION_PREFIX + "PAUSE_IF_PLAYING")) {
            pauseIfPlaying();
        } else if (action.equals(ACTION_PREFIX + "PLAY_IF_PAUSED")) {
            playIfPaused(intent);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        handler.removeCallbacks(positionUpdater);
        abandonFocus();
        stopForeground(true);
        if (audioCacheBound) {
            unbindService(audioCacheConnection);
            audioCacheBound = false;
        }
        super.onDestroy();
    }

    // ---------------------------------------------------------------- state read by the screens

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Another instance of the same playlist takes over the player's place in it. A different
     * playlist stops what plays: the track index refers to the new list from now on.
     */
    public void setPlaylist(Playlist newPlaylist) {
        if (newPlaylist == playlist) {
            return;
        }
        if (playlist != null && newPlaylist != null && urlItem == null && playlist.isSamePlaylist(newPlaylist)) {
            newPlaylist.setCurrentIndex(playlist.getCurrentIndex());
            newPlaylist.playbackState = playlist.playbackState;
        } else {
            halt();
            urlItem = null;
            currentTrackIndex = -1;
        }
        playlist = newPlaylist;
    }

    public int getPlayerType() {
        return playerType;
    }

    /** The item playing or last played; an empty item when there is none. */
    public AudioItem getCurrentItem() {
        if (urlItem != null) {
            return urlItem;
        }
        AudioItem item = playlist != null ? playlist.getItem(currentTrackIndex) : null;
        return item != null ? item : new AudioItem();
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    /** Whether the player has a source from the network (not from the cache or a local file). */
    public boolean isStreaming() {
        return player != null && streaming;
    }

    /** Whether the player plays the cache's downloaded copy of a podcast item. */
    public boolean isPlayingFromCache() {
        return player != null && playingFromCache;
    }

    /** Whether prepared media is there (playing or paused), so duration and position are known. */
    public boolean hasMedia() {
        return player != null && (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused);
    }

    public int getDuration() {
        return hasMedia() ? player.getDuration() : 0;
    }

    public int getPosition() {
        return hasMedia() ? player.getCurrentPosition() : 0;
    }

    /** Seeks the media; while it is being prepared, the seek waits until it is ready. */
    public void seekTo(int ms) {
        if (hasMedia()) {
            player.seekTo(ms);
            onPlaybackPosition(getCurrentItem().fileUri, ms);
        } else if (playbackState == PlaybackState.Preparing) {
            pendingSeek = ms;
        }
    }

    public void setRequestPlay(boolean requestPlay) {
        this.requestPlay = requestPlay;
    }

    // ---------------------------------------------------------------- what subclasses change

    /** 0: podcast items, looked up in the audio cache; the soundboard answers 1. */
    int getSourceType() {
        return 0;
    }

    /** What a track that ends leads to: REPEAT_OFF, REPEAT_TRACK or REPEAT_NEXT. */
    int getRepeatMode() {
        return REPEAT_NEXT;
    }

    /** Asks for audio focus unless it is held; a refusal leaves focusState as it was. */
    void updateFocusState() {
        if (focusState != AudioFocus.Focused && audioFocus != null
                && audioFocus.requestFocus(AudioManager.STREAM_MUSIC)) {
            focusState = AudioFocus.Focused;
        }
    }

    public String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    public String getSkipAction() {
        return ACTION_PREFIX + "SKIP";
    }

    public String getRewindAction() {
        return ACTION_PREFIX + "REWIND";
    }

    // ---------------------------------------------------------------- broadcasting hooks

    /** A new source is opened: its text is now playing. */
    protected void onUrl(String url) {
        Intent intent = new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "FILE", url);
        intent.putExtra(EXTRA_PREFIX + "TEXT", getTrackName());
        broadcast(intent);
    }

    /** The playback state changed (to anything but Stopped). */
    protected void onMediaEvent() {
        broadcastState();
    }

    /** The playback stopped. */
    protected void onMediaStop() {
        broadcastState();
    }

    /** The player was reset to another track of the playlist. */
    protected void onMediaReset() {
        Intent intent = new Intent(BROADCAST_PREFIX + "TRACK_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "TRACK_INDEX", currentTrackIndex);
        broadcast(intent);
    }

    /** The media could not be opened or played. */
    protected void onMediaError() {
        Intent intent = new Intent(BROADCAST_PREFIX + "ERROR");
        intent.putExtra(EXTRA_PREFIX + "FILE", getCurrentItem().fileUri);
        intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
        broadcast(intent);
    }

    protected void onPlaybackPosition(String url, long position) {
        Intent intent = new Intent(BROADCAST_PREFIX + "POSITION_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "FILE", url);
        intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", (int) position);
        broadcast(intent);
    }

    private void broadcastState() {
        Intent intent = new Intent(BROADCAST_PREFIX + "STATE_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "STATE", playbackState.name());
        intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
        intent.putExtra(EXTRA_PREFIX + "CURRENT_ITEM", getCurrentItem());
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    // ---------------------------------------------------------------- playback

    /** Sets the state, keeps the playlist and the cache in step, runs the position updates while playing. */
    void setPlaybackState(PlaybackState state) {
        playbackState = state;
        if (playlist != null && urlItem == null) {
            playlist.playbackState = state;
        }
        storeCacheStatus(state);
        handler.removeCallbacks(positionUpdater);
        if (state == PlaybackState.Playing) {
            handler.post(positionUpdater);
        }
        if (state == PlaybackState.Stopped) {
            onMediaStop();
        } else {
            onMediaEvent();
        }
    }

    void setNotificationText(String text) {
        notificationText = text;
    }

    /** The title of the current item, or its file when it has none. */
    String getTrackName() {
        AudioItem item = getCurrentItem();
        return item.title != null && item.title.length() > 0 ? item.title : item.fileUri;
    }

    /** Called once the media is ready and is to play: starts it. */
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setPlaybackState(PlaybackState.Playing);
        setNotificationText(getTrackName() + " (" + getString(R.string.audio_notification_playing) + ")");
        refreshNotification();
    }

    /**
     * PLAY: plays the TRACK_INDEX item of the playlist from SEEK_TO (ms). The track that is
     * already loaded resumes where it is (or at SEEK_TO); without TRACK_INDEX the current track.
     */
    void play(Intent intent) {
        playerType = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
        int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
        int seek = intent.getIntExtra(EXTRA_PREFIX + "SEEK_TO", -1);
        requestPlay = true;
        boolean loaded = index < 0 || (urlItem == null && index == currentTrackIndex);
        if (loaded && player != null && playbackState != PlaybackState.Stopped) {
            if (seek >= 0) {
                seekTo(seek);
            }
            if (playbackState == PlaybackState.Paused) {
                startPrepared(player);
            }
            return;
        }
        if (index < 0) {
            index = Math.max(currentTrackIndex, 0);
        }
        if (playlist != null && playlist.isValidIndex(index)) {
            openTrack(index, Math.max(seek, 0));
        }
    }

    /** pause(true) is the user's pause: the player then waits for PLAY, even after focus returns. */
    void pause(boolean byUser) {
        if (byUser) {
            requestPlay = false;
        }
        if (playbackState == PlaybackState.Playing && player != null) {
            player.pause();
            onPlaybackPosition(getCurrentItem().fileUri, player.getCurrentPosition());
            setPlaybackState(PlaybackState.Paused);
            setNotificationText(getTrackName() + " (" + getString(R.string.audio_notification_paused) + ")");
            refreshNotification();
        }
    }

    /** Plays the next track of the playlist; after the last one, the first. */
    void skip() {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        requestPlay = true;
        int next = urlItem == null ? currentTrackIndex + 1 : 0;
        openTrack(playlist.isValidIndex(next) ? next : 0, 0);
    }

    /** Ends playback, the notification and, unless something is bound, the service. */
    void stop() {
        requestPlay = false;
        halt();
        abandonFocus();
        stopSelf();
    }

    /** Back to the start of the current track. */
    void rewind() {
        seekTo(0);
    }

    /** URL: plays the URL of the intent (extra URL, else its data) outside the playlist. */
    void onUrlIntent(Intent intent) {
        String url = intent.getStringExtra(EXTRA_PREFIX + "URL");
        if (url == null) {
            url = intent.getDataString();
        }
        if (url == null || url.length() == 0) {
            return;
        }
        requestPlay = true;
        halt();
        if (playlist != null) {
            playlist.setCurrentIndex(-1);
        }
        currentTrackIndex = -1;
        urlItem = new AudioItem(url, "", "", url.startsWith("http") ? AudioItem.TYPE_STREAM : AudioItem.TYPE_LOCAL);
        openSource(urlItem, 0);
    }

    void pauseIfPlaying() {
        if (playbackState == PlaybackState.Playing) {
            pause(true);
        }
    }

    void playIfPaused(Intent intent) {
        if (playbackState == PlaybackState.Paused) {
            play(intent);
        }
    }

    /** Shows the playback notification for the current state; none when stopped. */
    void refreshNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (playbackState == PlaybackState.Stopped) {
            stopForeground(true);
            manager.cancel(NOTIFICATION_ID);
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(CHANNEL_ID) == null) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        boolean playing = playbackState != PlaybackState.Paused;
        String title = playlist != null && playlist.title != null && playlist.title.length() > 0
                ? playlist.title : getString(R.string.app_name);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(playing ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause)
                .setContentTitle(title)
                .setContentText(notificationText)
                .setOngoing(playing)
                .setOnlyAlertOnce(true)
                .addAction(android.R.drawable.ic_media_previous, getString(R.string.audio_notification_rewind),
                        serviceIntent(getRewindAction()))
                .addAction(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                        getString(playing ? R.string.audio_notification_pause : R.string.audio_notification_play),
                        serviceIntent(playing ? getPauseAction() : getPlayAction()))
                .addAction(android.R.drawable.ic_media_next, getString(R.string.audio_notification_skip),
                        serviceIntent(getSkipAction()))
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.audio_notification_stop),
                        serviceIntent(getStopAction()));
        if (playlist != null && playlist.activityClassName != null && urlItem == null) {
            Intent open = new Intent().setClassName(this, playlist.activityClassName)
                    .putExtra("TRACK_INDEX", currentTrackIndex)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, pendingFlags()));
        }
        Notification notification = builder.build();
        if (playing) {
            startForeground(NOTIFICATION_ID, notification);
        } else {
            stopForeground(false);
            manager.notify(NOTIFICATION_ID, notification);
        }
    }

    /** The audio focus changed (AudioFocusHelper): duck, pause, or play on as the user wanted. */
    void onFocusChanged(AudioFocus focus) {
        focusState = focus;
        if (player == null || playbackState == PlaybackState.Preparing || playbackState == PlaybackState.Stopped) {
            return;
        }
        player.setVolume(focus == AudioFocus.NoFocusCanDuck ? 0.2f : 1f, focus == AudioFocus.NoFocusCanDuck ? 0.2f : 1f);
        if (focus == AudioFocus.NoFocusNoDuck) {
            pause(false);
        } else if (focus == AudioFocus.Focused && playbackState == PlaybackState.Paused && requestPlay) {
            startPrepared(player);
        }
    }

    private PendingIntent serviceIntent(String action) {
        return PendingIntent.getService(this, action.hashCode(),
                new Intent(action, null, this, getClass()), pendingFlags());
    }

    private static int pendingFlags() {
        return PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
    }

    /** Loads a track of the playlist into a new player. */
    private void openTrack(int index, int seekTo) {
        boolean changed = index != currentTrackIndex || urlItem != null;
        releasePlayer();
        if (changed && playbackState != PlaybackState.Stopped) {
            storeCacheStatus(PlaybackState.Stopped);
        }
        urlItem = null;
        currentTrackIndex = index;
        playlist.setCurrentIndex(index);
        if (changed) {
            onMediaReset();
        }
        openSource(playlist.getItem(index), seekTo);
    }

    /**
     * Opens the item in a new player and prepares it: a podcast item the cache holds from the
     * downloaded file, anything else from its URI.
     */
    private void openSource(AudioItem item, int seekTo) {
        releasePlayer();
        pendingSeek = seekTo;
        String source = item.fileUri;
        playingFromCache = getSourceType() == 0 && item.isRemote() && isCachedLocally(item.fileUri);
        streaming = !playingFromCache && (item.isRemote() || item.isStream());
        if (playingFromCache) {
            source = audioCache.getFilePath(item.fileUri);
        } else if (item.isLocal() && source.startsWith("file:")) {
            source = Uri.parse(source).getPath();
        }
        onUrl(item.fileUri);
        player = new MediaPlayer();
        player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
        player.setOnPreparedListener(this::onMediaPrepared);
        player.setOnCompletionListener(this::onMediaCompletion);
        player.setOnErrorListener((mp, what, extra) -> {
            onPlaybackError();
            return true;
        });
        try {
            if (item.isMissing()) {
                throw new IllegalArgumentException("no file");
            }
            player.setDataSource(source);
            player.prepareAsync();
        } catch (Exception e) {
            onPlaybackError();
            return;
        }
        setPlaybackState(PlaybackState.Preparing);
        setNotificationText(getTrackName() + " (" + getString(R.string.audio_notification_preparing) + ")");
        refreshNotification();
    }

    /**
     * Stores the state of the playlist's podcast item in the audio cache, where the episode screen
     * reads it: STREAMING or PLAYING, PAUSED with the position, STOPPED. Nothing while preparing.
     */
    private void storeCacheStatus(PlaybackState state) {
        AudioItem item = playlist != null && urlItem == null ? playlist.getItem(currentTrackIndex) : null;
        if (audioCache == null || item == null || !item.isRemote()) {
            return;
        }
        if (state == PlaybackState.Playing) {
            audioCache.setStatus(item.fileUri, streaming ? CacheItem.Status.STREAMING : CacheItem.Status.PLAYING);
        } else if (state == PlaybackState.Paused) {
            audioCache.setStatusAt(item.fileUri, getPosition(), CacheItem.Status.PAUSED);
        } else if (state == PlaybackState.Stopped) {
            audioCache.setStatus(item.fileUri, CacheItem.Status.STOPPED);
        }
    }

    private boolean isCachedLocally(String uri) {
        if (audioCache == null || !audioCache.isCached(uri)) {
            return false;
        }
        String path = audioCache.getFilePath(uri);
        return path != null && path.length() > 0 && new File(path).exists();
    }

    private void onMediaPrepared(MediaPlayer mp) {
        if (pendingSeek > 0) {
            mp.seekTo(pendingSeek);
        }
        pendingSeek = 0;
        if (requestPlay) {
            startPrepared(mp);
        } else {
            // Paused while it was being prepared: it waits for PLAY.
            setPlaybackState(PlaybackState.Paused);
            setNotificationText(getTrackName() + " (" + getString(R.string.audio_notification_paused) + ")");
            refreshNotification();
        }
    }

    /** Plays prepared media once focus is there; without focus it waits, paused, for the focus. */
    private void startPrepared(MediaPlayer mp) {
        updateFocusState();
        if (focusState != AudioFocus.Focused) {
            if (playbackState != PlaybackState.Paused) {
                setPlaybackState(PlaybackState.Paused);
            }
            return;
        }
        onPrepared(mp);
        // A subclass's onPrepared may only set the state (the soundboard's does): start it here.
        if (playbackState == PlaybackState.Playing && !mp.isPlaying()) {
            mp.start();
        }
    }

    private void onMediaCompletion(MediaPlayer mp) {
        int repeatMode = getRepeatMode();
        int next = currentTrackIndex + 1;
        if (repeatMode == REPEAT_TRACK) {
            mp.seekTo(0);
            mp.start();
        } else if (repeatMode == REPEAT_NEXT && urlItem == null && playlist != null && playlist.isValidIndex(next)) {
            openTrack(next, 0);
        } else {
            halt();
        }
    }

    /** The player failed: playback stops, then the error is told. */
    private void onPlaybackError() {
        requestPlay = false;
        halt();
        onMediaError();
    }

    /** Releases the player and goes to Stopped, without the notification. */
    private void halt() {
        releasePlayer();
        if (playbackState != PlaybackState.Stopped) {
            setPlaybackState(PlaybackState.Stopped);
        }
        refreshNotification();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        handler.removeCallbacks(positionUpdater);
        streaming = false;
        playingFromCache = false;
    }

    private void abandonFocus() {
        if (focusState != AudioFocus.NoFocusNoDuck && audioFocus != null) {
            audioFocus.abandonFocus();
        }
        focusState = AudioFocus.NoFocusNoDuck;
    }
}
