/*
 * Shows one podcast episode from a playlist, with play, pause, seek, download, delete and share
 * controls. It keeps that screen in step with two bound services: an audio service that holds the
 * playing playlist, its state and its position, and a cache service that tracks downloaded files,
 * their status and saved positions. onStart binds both services and registers three broadcast
 * receivers, and onStop saves the cache and undoes all of that, so the service references are
 * cleared whenever the screen stops. loadTrack fills the views for trackIndex within playlist,
 * while syncWithService, the once-a-second progressUpdater and the receivers move the seekbar,
 * time labels, status line, play/pause buttons and menu items as broadcasts arrive. Playback
 * commands reach the audio service as started-service intents tagged with player type 2, and most
 * cache operations use direct calls when the cache is bound and intents otherwise.
 */
package net.mivorio.dev459376.app647429;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * The fields below are read and written by lifecycle methods, ServiceConnection callbacks and
 * broadcast receivers, which Android runs on the main thread when registered as they are here;
 * moving any of them to another thread would need synchronization of these fields.
 */
public class Podcast24226_Episode extends MivorioActivity {

    /**
     * Static, so one checker serves every instance of this screen; only isParentReachable uses it.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Position of this screen's class in R.array.activity_000_classes, found once in onCreate. It
     * stays -1 when no entry matches, and loadTrack hands it to TitleResolver.
     */
    int activityIndex = -1;
    /**
     * Static switch checked before download entries are offered, in both onCreateContextMenu and
     * onPrepareOptionsMenu; when false, onPrepareOptionsMenu hides the download, cancel and delete
     * items together.
     */
    private static boolean downloadEnabled = true;

    /**
     * Created with the activity, so it posts to the main thread's looper; the DELETED handler in
     * AudioCacheServiceReceiver uses it to restore the status text 4.5 seconds later.
     */
    private final Handler handler = new Handler();

    // Widgets
    private SeekBar seekBar;
    /**
     * Found lazily by showStatus and showCacheState and set back to null in onStop, so the next
     * call looks the view up again.
     */
    private TextView statusText;
    /**
     * The menu item fields stay null until onCreateOptionsMenu runs, which is why updateGotoMenu,
     * updateDownloadMenu and onPrepareOptionsMenu check each one before use.
     */
    private MenuItem gotoTrackItem;
    /**
     * Looked up on first use by the download receivers; it is visible only while a PROGRESS
     * broadcast reports fewer kilobytes than the total, and hidden on completion, cancel or error.
     */
    private ProgressBar downloadProgress;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    // State
    private Playlist playlist;
    /**
     * Index of the shown episode in playlist; -1 means none is loaded. loadTrack sets it only
     * after playlist.getItem returns an item, and onSaveInstanceState stores it under the key
     * "Track".
     */
    private int trackIndex = -1;
    /**
     * When true, onCreateOptionsMenu pins the share item to the toolbar with an icon; when false
     * it removes the item.
     */
    private boolean showShareAction = true;
    /**
     * Mode used by the play button and the context menu's Play entry; onStart replaces the STREAM
     * default with the preference value each time the screen starts.
     */
    private PlaybackMode playbackMode = PlaybackMode.STREAM;

    // Services
    private AudioService audioService;
    /**
     * serviceBound becomes true in onServiceConnected; serviceBinding is set when bindService is
     * called and stays true until onStop, so onStart does not bind twice and onStop unbinds even
     * when the connection has not arrived yet.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Same pattern for the cache service: audioCacheBound from onServiceConnected,
     * audioCacheBinding from the bindService call in onStart until onStop.
     */
    private AudioCacheService audioCache;
    private boolean audioCacheBound = false;
    private boolean audioCacheBinding = false;

    // Broadcast receivers
    private Podcast24226_Episode.AudioServiceReceiver audioReceiver;
    /**
     * Each receiver field is non-null exactly while its receiver is registered: onStart creates
     * and registers it when null, and onStop unregisters it and sets it back to null.
     */
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;

    // Colors
    private int accentColor = 0xDFFFFFFF;
    /**
     * Last title color from onToolbarSwatchReady, painted on the controls and header backgrounds.
     */
    private int toolbarColor;

    // Player controls
    private ImageButton playButton;
    /**
     * The buttons are found lazily in onCreate and updatePlayControls; updatePlayControls shows
     * exactly one of the two.
     */
    private ImageButton pauseButton;
    /**
     * The container around the buttons; updatePlayControls swaps its click listener between pause
     * and play, so a tap anywhere on it does what the visible button would.
     */
    private View buttonsView;
    /**
     * One listener instance of each kind is shared by its button and by the container; they route
     * to startPlayback with playbackMode or to pausePlayback.
     */
    private Podcast24226_Episode.PlayClickListener playClickListener = new PlayClickListener();
    private Podcast24226_Episode.PauseClickListener pauseClickListener = new PauseClickListener();
    /**
     * Found by showCurrentTime on first use; until then the blink task and stopBlink leave the
     * label alone.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Decides what the next blink tick shows: it starts false, so the first tick hides the time
     * label and flips it to true, and the second tick shows the label again.
     */
    private boolean blinkVisible;

    // Toggles the current time display while paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each run toggles the label once; startBlink posts the task only when blinkTimer.running
        // is false, and stopBlink removes pending posts and forces the label visible, so the label
        // is left showing whenever blinking stops.
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reconciles this screen's playlist with the one the service already holds, then refreshes the
     * UI; onServiceDisconnected only clears the reference and serviceBound, leaving serviceBinding
     * set until onStop.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                IBinder serviceBinder) {

            //get service
            audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceReference.get();
            // The service reference can come back null; then nothing below runs and serviceBound
            // stays false, so the next startAndBind binds again.
            if (audioService != null) {
                serviceBound = true;
                // Synced first so the seekbar and buttons reflect the service even when the
                // playlist decisions below change nothing.
                syncWithService();
                if (playlist != null) {
                    // Service already running, but with another playlist?
                    Playlist currentPlaylist = audioService.getPlaylist();
                    if (currentPlaylist == null || currentPlaylist.size() == 0) {
                        // Not yet loaded, so load it from this one
                        audioService.setPlaylist(playlist);
                        // Player type 2 is set with each setPlaylist call here and sent as the
                        // PLAYER_TYPE extra in each PLAY intent; AudioServiceReceiver acts on
                        // STATE_CHANGED only when that extra is 2, so these values must agree.
                        audioService.playerType = 2;
                    } else {
                        // Always use the service's current playlist if the detail is from the same one.
                        if (playlist.isSamePlaylist(currentPlaylist)) {
                            // Adopting the service's own instance makes getCurrentIndex and
                            // getCurrentItem report the service's live position, which the goto
                            // menu and the blink check below depend on.
                            playlist = currentPlaylist;
                        } else {
                            AudioService.PlaybackState currentState = currentPlaylist.playbackState;
                            // A different playlist that is preparing, playing or paused is left in
                            // place so opening this screen does not take over playback; in any
                            // other state, such as stopped, this screen's playlist replaces it.
                            if (currentState == AudioService.PlaybackState.Preparing ||
                                    currentState == AudioService.PlaybackState.Playing ||
                                    currentState == AudioService.PlaybackState.Paused) {
                                // Ignore this new playlist
                            } else {
                                // Service has stale playlist loaded, update it to this one
                                audioService.setPlaylist(playlist);
                                audioService.playerType = 2;
                            }
                        }
                    }
                    // The goto item's visibility depends on audioService and the playlist, both of
                    // which may have just changed.
                    supportInvalidateOptionsMenu();

                    // If paused, start blinking
                    if (audioService != null && playlist.getCurrentIndex() == trackIndex) {
                        // The time label blinks only when the service is paused on this very
                        // episode: the playlist's current index must equal trackIndex and its item
                        // must match the service's current item.
                        if (audioService.playbackState == AudioService.PlaybackState.Paused) {
                            AudioItem currentItem = playlist.getCurrentItem();
                            if (currentItem != null && currentItem.isSameItem(audioService.getCurrentItem())) {
                                startBlink();
                            }
                        }
                    }
                } else {
                    // No current playlist
                    Playlist currentPlaylist = audioService.getPlaylist();
                    // With no playlist of its own, the screen adopts the service's playlist only
                    // if it is non-empty, the service's player type is 2, and this class equals
                    // activityClassName or contains classNameHint; it then shows the service's
                    // current track.
                    if (currentPlaylist != null && currentPlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                        String currentActivityName = Podcast24226_Episode.this.getClass().getName();
                        if (currentActivityName.equals(currentPlaylist.activityClassName) ||
                                currentActivityName.contains(currentPlaylist.classNameHint)) {
                            playlist = currentPlaylist;
                            loadTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
            audioService = null;
        }
    };

    /**
     * Loads the saved cache file, then refreshes the status line, seekbar and download menu for
     * the shown episode, since none of those could be resolved before the cache service was
     * available.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                IBinder serviceBinder) {
            audioCache = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceReference.get();
            audioCacheBound = true;
            if (audioCache != null) {
                // The same file name is written by saveCache in onStop and matched in the LOADED
                // broadcast handler, so all three must use the same string.
                audioCache.loadCache("Podcast24226_cache.dat");
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateCacheState(item.fileUri);
                        // If no service yet, or if this playlist isn't being played by the service,
                        // update the position seekbar here.
                        if (audioService != null) {
                            // The saved position is applied only when the service is not on this
                            // exact track; otherwise the live position set by syncWithService
                            // would be overwritten by the stored one.
                            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                            boolean sameTrack = samePlaylist && audioService.currentTrackIndex == trackIndex;
                            if (!sameTrack) {
                                updateProgress(item.fileUri);
                            }
                        } else {
                            updateProgress(item.fileUri);
                        }
                    }
                    // The download, cancel and delete items depend on isCached, which has an
                    // answer only now.
                    updateDownloadMenu();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCacheBound = false;
            audioCache = null;
        }
    };

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The same array is searched in onCreate to find activityIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the static checker shared by every instance.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Podcast24226_activity_title);
        // The play and pause buttons and their container each get a click listener and are
        // registered for the context menu, so a long press on any of them opens the menu built in
        // onCreateContextMenu.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // Runs only while activityIndex is unset. The labelled break leaves both loops at the
        // first match; for example, with package name net.mivorio.dev459376.app647429, an entry
        // "Podcast24226" forms the compared name and sets index to its position. With no match,
        // activityIndex stays -1.
        if (activityIndex == -1) {
            // Find this activity's position in the activity class list
            int[] classArrays = {R.array.activity_000_classes};
            int index = -1;
            search:
            for (int arrayId : classArrays) {
                String[] classNames = getResources().getStringArray(arrayId);
                String prefix = getPackageName() + ".";
                for (int position = 0; position < classNames.length; position++) {
                    if ("net.mivorio.dev459376.app647429.Podcast24226".equals(prefix + classNames[position])) {
                        index = position;
                        break search;
                    }
                }
            }
            activityIndex = index;
        }

        // After recreation, trackIndex comes from the saved bundle, and Bundle.getInt returns 0 if
        // the key is absent. The track is loaded here only if playlist is already set; otherwise
        // onStart loads it after fetching the cached playlist.
        if (savedInstanceState != null) {
            // Get passed track from savedInstanceState
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }
        // The intent's track is used only when a playlist exists and no track was restored; the
        // playlist is then replaced by the manager's cached one before loading, and loadTrack
        // ignores an index for which getItem returns no item.
        if (playlist != null && trackIndex == -1) {
            // Get passed track from intent
            Intent intent = getIntent();
            if (intent != null) {
                int track = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast24226_PlaylistManager.getCachedPlaylist();
                loadTrack(track);
            }
        }
        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdLoader.load(this, contentAdLayout);

        // Volume keys on this screen then adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Applies the theme-derived accent right away; if onToolbarSwatchReady is called later,
        // its colors replace it.
        applyToolbarColor(-1);
    }

    @Override
    protected void onToolbarSwatchReady(int titleColor, int bodyColor) {
        // -1 marks a missing title color and leaves both backgrounds unchanged; bodyColor is
        // passed on as is, where -1 likewise means fall back to the theme.
        if (titleColor != -1) {
            toolbarColor = titleColor;
            LinearLayout controlsLayout = findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
            LinearLayout headerLayout = findViewById(R.id.episode_header);
            if (headerLayout != null) {
                headerLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(bodyColor);
    }

    private void applyToolbarColor(int bodyColor) {
        if (bodyColor == -1) {
            // No swatch color given, so fall back to the toolbar theme's color.
            int resourceId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            // If the toolbar_theme attribute resolves to resource id 0, accentColor keeps its
            // previous value, which on the first call is the field's initial value.
            if (resourceId != 0) {
                int themeColor = ThemeUtils.getColor(this, resourceId);
                accentColor = ThemeUtils.getContrastingColor(themeColor);
            }
        } else {
            accentColor = bodyColor;
        }

        // SRC_IN keeps each icon's shape and alpha but replaces its color with accentColor, so the
        // icons match the text labels below.
        ImageView play = findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeCurrent = findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(accentColor);
        }
        TextView status = findViewById(R.id.status_text);
        if (status != null) {
            status.setTextColor(accentColor);
        }
        TextView timeTotal = findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(accentColor);
        }

        TextView trackText = findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(accentColor);
        }
        TextView dateText = findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(accentColor);
        }
    }

    /**
     * Uses the preference-driven playbackMode; the context menu's Stream entry is the path that
     * forces STREAM.
     */
    private class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            startPlayback(playbackMode);
        }
    }

    /**
     * pausePlayback checks that the service is on this track, so a tap while another track plays
     * does nothing.
     */
    private class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Entries depend on the cache service, so without a bound cache or a playlist the menu
        // holds only its title. Each id added here must match a case in onContextItemSelected.
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu != null) {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        } else {
            return;
        }
        // Remote episodes not yet in the cache get download, cancel and stream entries alongside
        // pause and stop; cached or non-remote items go to the branches below, which offer Play,
        // Pause and Stop.
        if (audioCache != null && playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null && item.isRemote() && !audioCache.isCached(getCurrentFile())) {
                // Download Sub-menu
                String currentFile = getCurrentFile();
                // Download and download-and-play need both the static switch and canStartDownload;
                // for example, a QUEUED file shows neither but gets Cancel through isQueued.
                if (downloadEnabled && canStartDownload(currentFile)) {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }
                if (isQueued(currentFile)) {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }
                // Stream
                if (audioCache != null) {
                    CacheItem.Status status = audioCache.getStatus(currentFile);
                    // Stream is offered only when the file is not already streaming, downloading,
                    // downloaded, playing or paused; for example, NONE or CANCELLED offers it,
                    // while DOWNLOADING hides it.
                    if (status != CacheItem.Status.STREAMING &&
                            status != CacheItem.Status.DOWNLOADING &&
                            status != CacheItem.Status.DOWNLOADED &&
                            status != CacheItem.Status.PLAYING &&
                            status != CacheItem.Status.PAUSED) {
                        addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                    }
                }
                // Pause
                if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                    // isCurrentTrackPlaying only means the service is on this track, so the
                    // service's own isPlaying and isPaused decide between Pause and Stop.
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                // Stop
                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            } else if (audioService != null) {
                // Play (if not current track playing)
                if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                    // Play appears unless this track is the one actually playing, so a paused or
                    // stopped copy of this track still offers it.
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
                // Pause
                if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                // Stop
                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            } else {
                // With no audio service bound, isCurrentTrackPlaying is false, so the condition
                // short-circuits before audioService is used and Play is added.
                if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
            }
            // Rewind needs a seekbar position above zero, whether it came from the service or from
            // the saved cache position.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }
            // Delete
            if (audioCache.isCached(getCurrentFile())) {
                // Delete depends only on the cached state of the current file, whichever branch
                // ran above.
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Skips an id already present, so an entry is never listed twice; all entries use order 0 and
     * appear in the order they were added.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int titleResId) {
        if (menu.findItem(itemId) == null) {
            menu.add(ContextMenu.NONE, itemId, 0, titleResId);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Ids 11 to 19 are the ones added in onCreateContextMenu; any other id goes to the
        // superclass.
        int id = item.getItemId();
        switch (id) {
            case 11: {  // Download file and play
                // With the cache bound, the download is requested directly; otherwise the DOWNLOAD
                // intent carries the same file and an AUTOPLAY flag matching the third argument,
                // true here and false for id 12. The DOWNLOADED handler starts playback when that
                // broadcast carries AUTOPLAY true.
                if (audioCache != null) {
                    audioCache.download(getCurrentFile(), false, true);
                } else {
                    Intent intent = new Intent("net.mivorio.dev459376.app647429.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("net.mivorio.dev459376.app647429.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("net.mivorio.dev459376.app647429.extra.AUTOPLAY", true);
                    startService(intent);
                }
                return true;
            }
            case 12: {  // Download file
                if (audioCache != null) {
                    audioCache.download(getCurrentFile(), false, false);
                } else {
                    Intent intent = new Intent("net.mivorio.dev459376.app647429.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("net.mivorio.dev459376.app647429.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("net.mivorio.dev459376.app647429.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            }
            case 13: {  // Cancel download
                // Cancel has no intent fallback, so it does nothing while the cache service is
                // unbound.
                if (audioCache != null) {
                    audioCache.cancelDownload(getCurrentFile());
                }
                return true;
            }
            case 14: {  // Stream
                // Forces streaming for this one request, whatever the playbackMode preference
                // says.
                startPlayback(PlaybackMode.STREAM);
                return true;
            }
            case 15: {  // Play
                startPlayback(playbackMode);
                return true;
            }
            case 16: {  // Pause
                // Pause applies only when the service is on this track; pausePlayback repeats that
                // check.
                if (isCurrentTrackPlaying()) {
                    pausePlayback();
                }
                return true;
            }
            case 17: {  // Stop
                // Stop is sent whenever the service holds this playlist, even if it is on another
                // track of it.
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent("net.mivorio.dev459376.app647429.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            }
            case 18: {  // Rewind
                // Rewind works on the service's current track, which may differ from the shown
                // one. With track 3 shown and track 5 of the same playlist playing, track 5 seeks
                // to 0 and its saved position becomes 0, but the on-screen seekbar is left as is.
                if (isCurrentPlaylistPlaying()) {
                    audioService.seekTo(0);
                    if (audioCache != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCache.savePosition(currentItem.fileUri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        showCurrentTime("0:00");
                    }
                }
                return true;
            }
            case 19: {  // Delete file
                // The DELETED broadcast handler updates the status and menu when the cache reports
                // the deletion.
                if (audioCache != null) {
                    audioCache.deleteFile(getCurrentFile());
                } else {
                    Intent intent = new Intent("net.mivorio.dev459376.app647429.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("net.mivorio.dev459376.app647429.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Keeps references to the goto, download, cancel and delete items so later code can toggle
        // their visibility without the menu; the superclass overload receives the inflater and
        // true as extra arguments.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoTrackItem != null) {
            // Goto is visible only when the service holds this playlist, that playlist has a
            // current index, and it differs from the shown track; for example, current 4 with
            // track 2 shown makes it visible, and current 2 hides it.
            if (playlist != null && audioService != null) {
                boolean isBoundToSameList = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentPlaylistIndex = playlist.getCurrentIndex();
                boolean enableItem = isBoundToSameList &&
                        currentPlaylistIndex != -1 &&
                        currentPlaylistIndex != trackIndex;
                gotoTrackItem.setVisible(enableItem);
            } else {
                gotoTrackItem.setVisible(false);
            }
        }
        // Download Submenu
        if (downloadEnabled && audioCache != null && playlist != null) {
            // Download shows when canStartDownload allows it, and cancel when the file is QUEUED
            // or DOWNLOADING; both hide once the file is cached or when the item is not remote.
            String currentFile = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            boolean isPodcast = item != null && item.isRemote();
            if (isPodcast && !audioCache.isCached(currentFile)) {
                if (downloadItem != null) {
                    downloadItem.setVisible(canStartDownload(currentFile));
                }
                if (cancelDownloadItem != null) {
                    cancelDownloadItem.setVisible(isQueued(currentFile));
                }
            } else {
                if (downloadItem != null) {
                    downloadItem.setVisible(false);
                }
                if (cancelDownloadItem != null) {
                    cancelDownloadItem.setVisible(false);
                }
            }
            // Delete is limited to remote items that are cached.
            if (deleteItem != null) {
                deleteItem.setVisible(isPodcast && audioCache.isCached(getCurrentFile()));
            }
        } else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Several cases repeat context menu actions with the same guards: stop (17), download
        // (12), cancel (13), rewind (18) and delete (19).
        int id = item.getItemId();
        switch (id) {
            case R.id.preferences:
                // Opens the preferences screen; onStart reads the chosen play mode again when this
                // screen returns.
                Intent i = new Intent(this, PodcastPreferences.class);
                startActivity(i);
                return true;
            case R.id.stop: {
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent("net.mivorio.dev459376.app647429.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            }
            case R.id.download: {
                if (audioCache != null) {
                    audioCache.download(getCurrentFile(), false, false);
                } else {
                    Intent intent = new Intent("net.mivorio.dev459376.app647429.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("net.mivorio.dev459376.app647429.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("net.mivorio.dev459376.app647429.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            }
            case R.id.cancel_download: {
                if (audioCache != null) {
                    audioCache.cancelDownload(getCurrentFile());
                }
                return true;
            }
            case R.id.rewind: {
                if (isCurrentPlaylistPlaying()) {
                    audioService.seekTo(0);
                    if (audioCache != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCache.savePosition(currentItem.fileUri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        showCurrentTime("0:00");
                    }
                }
                return true;
            }
            case R.id.goto_current_track: {
                // Jumps the screen to the playlist's current track, or shows a toast explaining
                // why it cannot.
                if (playlist != null) {
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        loadTrack(index);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            }
            case R.id.share: {
                // The share text is the title, then an optional parenthesised part joined by ", "
                // from artist, album and an abbreviated date, then a space and the file URI. For
                // example, title Ep, artist A, no album and a parseable date give "Ep (A, <date>)
                // uri"; a date that DateParser cannot parse is left out.
                String text = "";
                String title = getTitle().toString();
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        text = audioItem.title;
                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String pubDate = audioItem.pubDate;
                        boolean includeArtist = artist != null && artist.length() > 0;
                        boolean includeAlbum = album != null && album.length() > 0;
                        boolean includeDate = pubDate != null && pubDate.length() > 0;
                        if (includeArtist || includeAlbum || includeDate) {
                            text += " (";
                            if (includeArtist) {
                                text += artist;
                                if (includeAlbum) {
                                    text += ", " + album;
                                }
                                if (includeDate) {
                                    Date date = DateParser.parse(pubDate);
                                    if (date != null) {
                                        text += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (includeAlbum) {
                                text += album;
                                if (includeDate) {
                                    Date date = DateParser.parse(pubDate);
                                    if (date != null) {
                                        text += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (includeDate) {
                                Date date = DateParser.parse(pubDate);
                                if (date != null) {
                                    text += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            text += ")";
                        }
                        text += " ";
                        text += audioItem.fileUri;
                    }
                } else {
                    // Without a playlist the activity title alone is shared; with a playlist but
                    // no item at trackIndex, the text stays empty.
                    text = title;
                }
                // The text is placed in the listening_to format string and sent as a plain-text
                // ACTION_SEND, so any app that accepts shared text can receive it.
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, text));
                startActivity(sendIntent);
                return true;
            }
            case R.id.delete: {
                if (audioCache != null) {
                    audioCache.deleteFile(getCurrentFile());
                } else {
                    Intent intent = new Intent("net.mivorio.dev459376.app647429.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("net.mivorio.dev459376.app647429.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Only trackIndex is saved; onStart gets the playlist back from
        // Podcast24226_PlaylistManager's cache when the field is null.
        savedInstanceState.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }
    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            // Replacing the stored intent makes the TRACK_INDEX that onStart reads through
            // getIntent refer to this new request.
            setIntent(intent);
            // Get passed track from intent
            Playlist cached = Podcast24226_PlaylistManager.getCachedPlaylist();
            // The cached playlist replaces the current one only when one exists; a missing
            // TRACK_INDEX leaves the shown track unchanged.
            if (cached != null) {
                playlist = cached;
            }
            int track = intent.getIntExtra("TRACK_INDEX", -1);
            if (track != -1) {
                loadTrack(track);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Called when the Activity becomes visible.
     */
    @Override
    protected void onStart() {
        // The playlist and track are restored first so that the service callbacks, which compare
        // against playlist and trackIndex, see the right values once the bindings complete.
        super.onStart();
        // Update the view so that it reflects the current track
        if (playlist == null) {
            playlist = Podcast24226_PlaylistManager.getCachedPlaylist();
        }
        if (playlist != null) {
            // trackIndex survives onStop, so the same episode is reloaded when the screen comes
            // back; the intent's TRACK_INDEX is used only when no track was loaded.
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) {
                        loadTrack(index);
                    }
                }
            }
        }
        // Read on every start, so a mode chosen in PodcastPreferences applies on return.
        this.playbackMode = PodcastPreferences.getDefaultPlayMode(this);
        if (!serviceBound && !serviceBinding) {
            // serviceBinding is set before bindService is called, and the START intent carries
            // player type 2; BIND_AUTO_CREATE creates the service if it is not running.
            serviceBinding = true;
            Intent intent = new Intent("net.mivorio.dev459376.app647429.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            intent.putExtra("net.mivorio.dev459376.app647429.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!audioCacheBound && !audioCacheBinding) {
            audioCacheBinding = true;
            Intent intent = new Intent("net.mivorio.dev459376.app647429.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            bindService(intent, audioCacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers are registered only while the screen is started, so broadcasts sent while it
        // is stopped are missed, and loadTrack and syncWithService rebuild the state on return.
        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("net.mivorio.dev459376.app647429.broadcast.STATE_CHANGED");
            audioFilter.addAction("net.mivorio.dev459376.app647429.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("net.mivorio.dev459376.app647429.broadcast.POSITION_CHANGED");
            audioFilter.addAction("net.mivorio.dev459376.app647429.broadcast.TRACK_CHANGED");
            audioFilter.addAction("net.mivorio.dev459376.app647429.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, audioFilter);
            }
        }
        if (fileDownloaderReceiver == null) {
            IntentFilter downloadFilter = new IntentFilter("net.mivorio.dev459376.app647429.FileDownloader.broadcast.DOWNLOADED");
            downloadFilter.addAction("net.mivorio.dev459376.app647429.FileDownloader.broadcast.PROGRESS");
            downloadFilter.addAction("net.mivorio.dev459376.app647429.FileDownloader.broadcast.CANCELLED");
            downloadFilter.addAction("net.mivorio.dev459376.app647429.FileDownloader.broadcast.ERROR");
            downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                registerReceiver(fileDownloaderReceiver, downloadFilter);
            }
        }
        if (audioCacheReceiver == null) {
            IntentFilter audioCacheFilter = new IntentFilter("net.mivorio.dev459376.app647429.AudioCache.broadcast.DOWNLOADED");
            audioCacheFilter.addAction("net.mivorio.dev459376.app647429.AudioCache.broadcast.STATUS_CHANGE");
            audioCacheFilter.addAction("net.mivorio.dev459376.app647429.AudioCache.broadcast.ALREADY_IN_CACHE");
            audioCacheFilter.addAction("net.mivorio.dev459376.app647429.AudioCache.broadcast.DELETED");
            audioCacheFilter.addAction("net.mivorio.dev459376.app647429.AudioCache.broadcast.CANCELLED");
            audioCacheFilter.addAction("net.mivorio.dev459376.app647429.AudioCache.broadcast.ERROR");
            audioCacheFilter.addAction("net.mivorio.dev459376.app647429.AudioCache.broadcast.LOADED");
            audioCacheFilter.addAction("net.mivorio.dev459376.app647429.AudioCache.broadcast.DOWNLOADING");
            audioCacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                registerReceiver(audioCacheReceiver, audioCacheFilter);
            }
        }
        // Refreshes the seekbar against any service already referenced; the connection callback
        // calls syncWithService again once a binding completes.
        syncWithService();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Called when the Activity is no longer visible.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // The cache is saved on every stop, directly when bound or through a SAVE_CACHE intent
        // carrying the same file name that onServiceConnected loads.
        if (audioCache != null) {
            audioCache.saveCache("Podcast24226_cache.dat");
        } else {
            Intent intent = new Intent("net.mivorio.dev459376.app647429.AudioCache.action.SAVE_CACHE", null,
                    getApplicationContext(), AudioCacheService.class);
            intent.putExtra("net.mivorio.dev459376.app647429.extra.FILENAME", "Podcast24226_cache.dat");
            startService(intent);
        }

        // Unbind from any services, also from one whose connection has not arrived yet
        if (serviceBound || serviceBinding) {
            // Each flag pair is cleared together with its reference, so the next onStart binds
            // again and later handlers see no service.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
            audioService = null;
        }
        if (audioCacheBound || audioCacheBinding) {
            unbindService(audioCacheConnection);
            audioCacheBound = false;
            audioCacheBinding = false;
            audioCache = null;
        }

        // Clean up receivers
        if (audioReceiver != null) {
            // Matches the registration in onStart; unregisterReceiver throws
            // IllegalArgumentException for a receiver that is not registered, which the null
            // checks and resets prevent.
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (audioCacheReceiver != null) {
            unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        // Dropping seekBar also ends the progressUpdater loop, which stops reposting when seekBar
        // is null; both views are found again on next use.
        statusText = null;
        seekBar = null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Starts playback of the current track in the given mode.
     */
    private void startPlayback(PlaybackMode mode) {
        // Set and/or start playback
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            // Does nothing unless trackIndex is valid in playlist. A bound service first gets this
            // playlist and a play request, then one path runs: stream or local items play
            // directly, cached remote items play from the cache, uncached remote items stream in
            // STREAM mode, and in any other mode they are downloaded with autoplay if
            // canStartDownload allows it.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setRequestPlay(true);
            }

            AudioItem play = playlist.getItem(trackIndex);
            if (play != null) {
                if (play.isStream() || play.isLocal()) {
                    // Can't be cached, so stream it
                    Intent intent = new Intent("net.mivorio.dev459376.app647429.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);
                    intent.putExtra("net.mivorio.dev459376.app647429.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("net.mivorio.dev459376.app647429.extra.PLAYER_TYPE", 2);

                    // The start position comes from the seekbar and is saved to the cache first
                    // once it is bound, so the position the cache reports matches the SEEK_TO the
                    // service receives.
                    int seekTo = getSeekPosition();
                    // Seekbar progress is in milliseconds, since loadTrack sets its max to
                    // durationSeconds * 1000 and syncWithService to the service duration, so it
                    // goes into SEEK_TO directly; it is 0 when no seekbar is found.
                    intent.putExtra("net.mivorio.dev459376.app647429.extra.SEEK_TO", seekTo);
                    if (audioCache != null) {
                        audioCache.savePosition(play.fileUri, seekTo);
                    }
                    // The status is set before the service answers; a later STATE_CHANGED
                    // broadcast replaces it.
                    showCacheState(CacheItem.Status.PLAYING);
                    startAndBind(intent);
                } else if (play.isMissing() || !play.isRemote()) {
                    // Nothing to play
                } else if (play.isRemote() && audioCache != null) {
                    // A cached remote episode is labelled STREAMING only when the service is
                    // already streaming this same file, and PLAYING otherwise.
                    if (audioCache.isCached(play.fileUri)) {
                        // Is cached podcast
                        Intent intent = new Intent("net.mivorio.dev459376.app647429.audio.action.PLAY", null,
                                getApplicationContext(), AudioService.class);
                        intent.putExtra("net.mivorio.dev459376.app647429.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("net.mivorio.dev459376.app647429.extra.PLAYER_TYPE", 2);

                        int seekTo = getSeekPosition();
                        intent.putExtra("net.mivorio.dev459376.app647429.extra.SEEK_TO", seekTo);
                        audioCache.savePosition(play.fileUri, seekTo);
                        if (audioService != null && isCurrentFile(audioService.getCurrentItem().fileUri) && audioService.isStreaming()) {
                            showCacheState(CacheItem.Status.STREAMING);
                        } else {
                            showCacheState(CacheItem.Status.PLAYING);
                        }
                        startAndBind(intent);
                    } else if (mode == PlaybackMode.STREAM) {
                        // Not cached
                        Intent intent = new Intent("net.mivorio.dev459376.app647429.audio.action.PLAY", null,
                                getApplicationContext(), AudioService.class);
                        // Uncached in STREAM mode, the episode is labelled PLAYING only when the
                        // service is already playing this file from the cache, and STREAMING
                        // otherwise.
                        intent.putExtra("net.mivorio.dev459376.app647429.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("net.mivorio.dev459376.app647429.extra.PLAYER_TYPE", 2);

                        int seekTo = getSeekPosition();
                        intent.putExtra("net.mivorio.dev459376.app647429.extra.SEEK_TO", seekTo);
                        audioCache.savePosition(play.fileUri, seekTo);

                        if (audioService != null && isCurrentFile(audioService.getCurrentItem().fileUri) && audioService.isPlayingFromCache()) {
                            showCacheState(CacheItem.Status.PLAYING);
                        } else {
                            showCacheState(CacheItem.Status.STREAMING);
                        }
                        startAndBind(intent);
                    } else if (canStartDownload(play.fileUri)) {
                        // A file that is already queued, downloading, downloaded or playing fails
                        // canStartDownload and gets no request and no message. The seek position
                        // is saved before the download is requested with autoplay.
                        String filename = play.fileUri;
                        if (filename != null && filename.length() > 0) {
                            boolean mounted = StorageUtils.isExternalStorageAvailable();
                            if (mounted) {
                                // Not cached, so download
                                audioCache.savePosition(play.fileUri, getSeekPosition());
                                // download returns false when it could not start, and the user is
                                // told by toast.
                                boolean started = audioCache.download(filename, false, true);
                                if (!started) {
                                    Toast.makeText(Podcast24226_Episode.this,
                                            R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(Podcast24226_Episode.this,
                                        R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                } else {
                    // A remote item with no bound cache cannot be checked for a local copy, so
                    // playback is refused with a message.
                    Toast.makeText(Podcast24226_Episode.this,
                            R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    private void startAndBind(Intent intent) {
        // startService keeps the service running on its own and delivers the intent's action. A
        // binding is added only when none is bound yet, and an existing binding gets an immediate
        // syncWithService because onServiceConnected will not run again.
        startService(intent);
        if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            syncWithService();
        }
    }

    private void resolveCacheStateAndShow(String filename) {
        // Callers must ensure audioCache is non-null; its caller, updateCacheState, checks that
        // first.
        CacheItem.Status status = audioCache.getStatus(filename);
        showCacheState(status);
    }

    private CacheItem.Status resolveCacheState(String filename, CacheItem.Status defaultStatus)  {
        // Prefers the cache's status and uses defaultStatus when the cache is unbound or reports
        // NONE; for example, NONE with default PLAYING gives PLAYING, while DOWNLOADED stays
        // DOWNLOADED.
        CacheItem.Status status = audioCache != null ? audioCache.getStatus(filename) : CacheItem.Status.NONE;
        if (status == CacheItem.Status.NONE) {
            status = defaultStatus;
        }
        return status;
    }

    private void updatePlayControls(boolean isPlaying) {
        // isPlaying true shows pause and routes taps on the container to pause; false shows play
        // and routes those taps to play.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    private void startBlink() {
        if (blinkTimer != null) {
            // The running flag keeps repeated calls from queueing the task more than once.
            if (!blinkTimer.running) {
                blinkTimer.handler.postDelayed(blinkTimer.task, blinkTimer.delayMillis);
                blinkTimer.running = true;
            }
        }
    }

    private void stopBlink() {
        // If the time label has not been looked up yet, neither the posted task nor the flag is
        // touched.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.handler.removeCallbacks(blinkTimer.task);
            blinkTimer.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Syncs the play and pause states and seekbar thumb position
     */
    private void syncWithService() {
        // Re-finds the seekbar on each call, since onStop clears the field. When the service has
        // media for this playlist and track, the seekbar takes the service's duration and position
        // in milliseconds, and progressUpdater is scheduled if playing; otherwise it shows the
        // position saved in the cache, or 0.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar == null || audioService == null) {
            return;
        }
        boolean isBoundToSameList = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
        boolean sameTrack = isBoundToSameList && audioService.currentTrackIndex == trackIndex;
        if (audioService.hasMedia() && sameTrack) {
            seekBar.setMax(audioService.getDuration());
            int position = audioService.getPosition();
            // A position of 0 or below shows as "0:00"; any positive value goes through
            // FormatHelper.formatMillis.
            if (position > 0) {
                seekBar.setProgress(position);
                showCurrentTime(FormatHelper.formatMillis(position));
            } else {
                seekBar.setProgress(0);
                showCurrentTime("0:00");
            }
            int duration = audioService.getDuration();
            if (duration > 0) {
                showTotalTime(FormatHelper.formatMillis(duration));
            } else {
                showTotalTime("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        } else {
            // Set play time to cached position.
            AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
            // Without a cache or item, only the bar resets, and the time label keeps its previous
            // text.
            if (audioCache != null && item != null) {
                int position = audioCache.getSavedPosition(item.fileUri);
                if (position > 0) {
                    seekBar.setProgress(position);
                    showCurrentTime(FormatHelper.formatMillis(position));
                } else {
                    seekBar.setProgress(0);
                    showCurrentTime("0:00");
                }
            } else {
                seekBar.setProgress(0);
            }
        }

        // Listen for user changes to the seek bar
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // fromUser filters out the setProgress calls made by the updaters and receivers,
                // so only drags are handled. A drag updates the label and the saved cache
                // position, but seeks the service only when it is on this same track, so a drag on
                // another episode just sets where startPlayback will begin.
                if (fromUser && audioService != null) {
                    // User has manually changed the seekbar. Update service
                    boolean isBoundToSameList = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean sameTrack = isBoundToSameList && audioService.currentTrackIndex == trackIndex;
                    if (sameTrack) {
                        audioService.seekTo(progress);
                    }
                    showCurrentTime(FormatHelper.formatMillis(progress));
                    if (audioCache != null) {
                        audioCache.savePosition(getCurrentFile(), progress);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // The pause button is shown only when the service is playing this exact track.
        updatePlayControls(audioService.isPlaying() && sameTrack);
    }

    /**
     * Does nothing when playlist is null or getItem returns no item for index, leaving the screen
     * as it was. Otherwise trackIndex is set first, since the helpers called below read it through
     * getCurrentFile.
     */
    private void loadTrack(int index) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                trackIndex = index;
                String titleText = item.title;
                String descriptionText = item.description;

                String dateLine = "";
                if (item.pubDate != null && item.pubDate.length() > 0) {
                    // A parseable publication date becomes a phrase relative to now, with minute
                    // resolution and abbreviated units and months; an unparseable one is shown as
                    // the raw text.
                    Date parsedDate = DateParser.parse(item.pubDate);
                    Date currentDate = new Date();
                    if (parsedDate != null) {
                        CharSequence formattedDate =  DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
                        dateLine = formattedDate.toString();
                    } else {
                        dateLine = item.pubDate;
                    }
                }

                TextView titleTextView = findViewById(R.id.title_text);
                if (titleTextView != null) {
                    titleTextView.setText(titleText);
                }
                TextView trackTextView = findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null) {
                    // The position is shown 1-based: trackIndex 0 in a playlist of 12 passes 1 and
                    // 12 to the x_of_y format.
                    String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (trackTextView != null) {
                        trackTextView.setText(trackText);
                        trackTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackTextView != null) {
                        trackTextView.setVisibility(View.GONE);
                    }
                }
                TextView dateTextView = findViewById(R.id.date_text);
                if (dateLine != null && dateLine.length() > 0) {
                    if (dateTextView != null) {
                        dateTextView.setText(dateLine);
                        dateTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dateTextView != null) {
                        dateTextView.setVisibility(View.GONE);
                    }
                }
                TextView descriptionTextView = findViewById(R.id.description_text);
                if (descriptionTextView != null) {
                    if (descriptionText != null) {
                        descriptionTextView.setText(descriptionText);
                    } else {
                        descriptionTextView.setText(getString(R.string.no_description));
                    }
                }
                TextView artistHeadingText = findViewById(R.id.artist_heading);
                View line = findViewById(R.id.artist_line);
                TextView artistText = findViewById(R.id.artist_text);
                String artist = "";
                if (artist.length() > 0) {
                    if (artistHeadingText != null) {
                        artistHeadingText.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(artist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingText != null) {
                        artistHeadingText.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                // Cache status and saved position are applied before the duration; the seekbar max
                // is set in milliseconds, for example 1800 seconds gives 1800000, matching the
                // positions the service and cache report.
                updateCacheState(item.fileUri);
                updateProgress(item.fileUri);
                if (item.durationSeconds > 0) {
                    showTotalTime(FormatHelper.formatSeconds(item.durationSeconds));
                    if (getSeekBar() != null) {
                        seekBar.setMax(item.durationSeconds * 1000);
                    }
                }
                // The menus are refreshed after trackIndex changes, since goto, download and
                // delete visibility all depend on it.
                updateGotoMenu();
                updateDownloadMenu();
                if (audioService != null) {
                    // Mirrors the service's current state with the same steps as the STATE_CHANGED
                    // handler, so opening a track while audio is active shows matching controls
                    // and status.
                    boolean isPlaying = audioService.isPlaying();
                    updatePlayControls(isPlaying);
                    AudioService.PlaybackState state = audioService.getPlaybackState();
                    if (state == AudioService.PlaybackState.Playing) {
                        syncWithService();
                        stopBlink();
                        showCacheState(resolveCacheState(getCurrentFile(), CacheItem.Status.PLAYING));
                    } else if (state == AudioService.PlaybackState.Paused) {
                        startBlink();
                        showCacheState(CacheItem.Status.PAUSED);
                    } else if (state == AudioService.PlaybackState.Stopped) {
                        resetProgress();
                        stopBlink();
                        showCacheState(resolveCacheState(getCurrentFile(), CacheItem.Status.STOPPED));
                    } else if (state == AudioService.PlaybackState.Preparing) {
                        stopBlink();
                        if (playlist != null) {
                            AudioItem playItem = playlist.getItem(trackIndex);
                            // Buffering text appears only for remote episodes without a cached
                            // copy; other items in Preparing leave the status as it was.
                            if (playItem != null && playItem.isRemote() && (audioCache == null || !audioCache.isCached(playItem.fileUri))) {
                                showStatus(getString(R.string.buffering));
                            }
                        }
                    }
                }
                new StringBuilder("Podcast (").append(TitleResolver.resolve(this, activityIndex)).append(")");
            }
        }
    }

    private SeekBar getSeekBar() {
        // Lazy lookup used by most seekbar callers; onStop resets the field and syncWithService
        // reassigns it.
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    private void showCurrentTime(String duration) {
        // The view is cached on first use; the blink task reads the same field.
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(duration);
        }
    }

    private void showTotalTime(String duration) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(duration);
        }
    }

    private void showStatus(String text) {
        if (statusText == null) {
            statusText = findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(text);
        }
    }

    private void showCacheState(CacheItem.Status status) {
        // STOPPED and READY clear the line; every other status shows its getDisplayText.
        if (statusText == null) {
            statusText = findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (status == CacheItem.Status.STOPPED || status == CacheItem.Status.READY) {
                statusText.setText("");
            } else {
                statusText.setText(status.getDisplayText(this));
            }
        }
    }

    private void updateProgress(String fileUri) {
        // Moves the seekbar only when a positive saved position exists, so a saved 0 or a missing
        // entry leaves it unchanged.
        if (audioCache != null) {
            int position = audioCache.getSavedPosition(fileUri);
            if (position > 0 && getSeekBar() != null) {
                seekBar.setProgress(position);
                showCurrentTime(FormatHelper.formatMillis(position));
            }
        }
    }
    private void updateCacheState(String filename) {
        // Does nothing while the cache service is unbound; the cache connection callback calls
        // this again once the service arrives.
        if (audioCache != null) {
            resolveCacheStateAndShow(filename);
        }
    }

    /**
     * Returns an empty string when there is no playlist or no track loaded.
     */
    private String getCurrentFile() {
        // The isValidIndex check keeps getItem from being called with an out-of-range index;
        // callers compare the result with broadcast file extras only after requiring those to be
        // non-empty.
        return playlist != null && playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex).fileUri : "";
    }

    private boolean isCurrentFile(String filename) {
        // Null and empty names never match, so with no track loaded nothing counts as the current
        // file.
        return filename != null && filename.length() > 0 && filename.equals(getCurrentFile());
    }

    private boolean isQueued(String filename) {
        // Returns false without a cache; QUEUED and DOWNLOADING both count, so the cancel entry
        // covers both.
        if (audioCache != null) {
            CacheItem.Status status = audioCache.getStatus(filename);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                return true;
            }
        }
        return false;
    }

    private boolean canStartDownload(String filename) {
        // Any status other than QUEUED, DOWNLOADING, DOWNLOADED or PLAYING allows a new download,
        // for example NONE, CANCELLED or ERROR; without a bound cache the answer is false.
        if (audioCache != null) {
            CacheItem.Status status = audioCache.getStatus(filename);
            return status != CacheItem.Status.QUEUED &&
                    status != CacheItem.Status.DOWNLOADING &&
                    status != CacheItem.Status.DOWNLOADED &&
                    status != CacheItem.Status.PLAYING;
        }
        return false;
    }

    private boolean isCurrentTrackPlaying() {
        // True whenever the service holds this playlist at this track index, whether it is
        // playing, paused or stopped; callers check isPlaying or isPaused separately when that
        // matters.
        return (audioService != null && playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.currentTrackIndex == trackIndex;
    }

    private boolean isCurrentPlaylistPlaying() {
        // Looser than isCurrentTrackPlaying: any track of this playlist counts, which is the check
        // stop and rewind use.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void pausePlayback() {
        // The cache entry is marked PAUSED before the PAUSE intent goes out.
        if (audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex)) {
            if (audioCache != null) {
                String filename = this.getCurrentFile();
                audioCache.setStatus(filename, CacheItem.Status.PAUSED);
            }
            Intent intent = new Intent("net.mivorio.dev459376.app647429.audio.action.PAUSE", null,
                    getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    private int getSeekPosition() {
        // Returns milliseconds from the seekbar, or 0 when the layout has no seekbar.
        return getSeekBar() != null ? seekBar.getProgress() : 0;
    }

    private void updateDownloadMenu() {
        // Uses the same visibility rules as onPrepareOptionsMenu but applies them straight to the
        // stored items, invalidating the menu only when a visibility actually changed, so frequent
        // progress broadcasts do not rebuild it each time. Here cancel shows only for DOWNLOADING;
        // onPrepareOptionsMenu uses isQueued when the menu is next prepared.
        boolean updateMenu = false;
        if (audioCache != null && playlist != null) {
            String currentFile = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            boolean isPodcast = item != null && item.isRemote();
            if (isPodcast && !audioCache.isCached(currentFile)) {
                if (downloadItem != null) {
                    boolean visible = downloadItem.isVisible();
                    boolean newVisible = canStartDownload(currentFile);
                    if (visible != newVisible) {
                        downloadItem.setVisible(newVisible);
                        updateMenu = true;
                    }
                }
                if (cancelDownloadItem != null) {
                    boolean visible = cancelDownloadItem.isVisible();
                    boolean newVisible = audioCache != null && audioCache.getStatus(currentFile) == CacheItem.Status.DOWNLOADING;
                    if (visible != newVisible) {
                        cancelDownloadItem.setVisible(newVisible);
                        updateMenu = true;
                    }
                }
            } else {
                if (downloadItem != null && downloadItem.isVisible()) {
                    downloadItem.setVisible(false);
                    updateMenu = true;
                }
                if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                    cancelDownloadItem.setVisible(false);
                    updateMenu = true;
                }
            }
            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                boolean newVisible = isPodcast && audioCache.isCached(getCurrentFile());
                if (visible != newVisible) {
                    deleteItem.setVisible(newVisible);
                    updateMenu = true;
                }
            }
        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                updateMenu = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                updateMenu = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                updateMenu = true;
            }
        }
        if (updateMenu) {
            supportInvalidateOptionsMenu();
        }
    }

    private void updateGotoMenu() {
        // Visible when a service holds this playlist, a track is shown, and the playlist's current
        // index is another track; for example, track 1 shown with current 3 makes it visible.
        if (gotoTrackItem != null) {
            boolean visible = gotoTrackItem.isVisible();
            boolean newVisible = audioService != null &&
                    trackIndex != -1 &&
                    isCurrentPlaylistPlaying() &&
                    !(playlist != null && playlist.getCurrentIndex() == trackIndex);
            if (visible != newVisible) {
                gotoTrackItem.setVisible(newVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Keeps the seekbar in sync with the current position while playing
     */
    private Runnable progressUpdater = new Runnable(){
        // Each run copies the service position into the seekbar when the service is on this track,
        // then reposts itself after one second only while playing. A pause gives one last update
        // and ends the loop, and a null seekBar or service ends it at once.
        @Override
        public void run() {
            if (seekBar != null && audioService != null) {
                if (audioService.isPlaying() || audioService.isPaused()) {
                    boolean isBoundToSameList = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean sameTrack = isBoundToSameList && audioService.currentTrackIndex == trackIndex;
                    if (sameTrack) {
                        // Get the current play time and update the seekbar to match
                        int currentTrackPosition = audioService.getPosition();
                        if (currentTrackPosition > 0) {
                            seekBar.setProgress(currentTrackPosition);
                            showCurrentTime(FormatHelper.formatMillis(currentTrackPosition));
                        } else {
                            seekBar.setProgress(0);
                            showCurrentTime("0:00");
                        }
                    }
                    if (audioService.isPlaying()) {
                        // Repeat once each second
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Resets the seekbar and the current time display
     */
    private void resetProgress() {
        // Used when playback stops or another track takes over; the seekbar max is left as it was.
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        showCurrentTime("0:00");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    // ********************************************************************
    // Inner receiver class
    // ********************************************************************
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Handles the five actions registered in onStart. STATE_CHANGED acts only for player type
         * 2 when the playlist's current index is the shown track and its item matches the
         * broadcast's item; anything else resets progress, shows play and stops blinking, for
         * example when the service moves to another episode.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev459376.app647429.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("net.mivorio.dev459376.app647429.extra.STATE");
                int playerType = intent.getIntExtra("net.mivorio.dev459376.app647429.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("net.mivorio.dev459376.app647429.extra.CURRENT_ITEM");
                if (playerType == 2 &&
                        playlist != null &&
                        currentItem != null &&
                        playlist.getCurrentIndex() == trackIndex &&
                        currentItem.isSameItem(playlist.getCurrentItem())) {
                    // Enum.valueOf throws if the STATE extra is missing or not a PlaybackState
                    // name, so the service must send one of those names.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                    updatePlayControls(playbackState == AudioService.PlaybackState.Playing);
                    if (playbackState == AudioService.PlaybackState.Playing) {
                        syncWithService();
                        stopBlink();
                        showCacheState(resolveCacheState(getCurrentFile(), CacheItem.Status.PLAYING));
                    } else if (playbackState == AudioService.PlaybackState.Paused) {
                        startBlink();
                        showCacheState(CacheItem.Status.PAUSED);
                    } else if (playbackState == AudioService.PlaybackState.Stopped) {
                        resetProgress();
                        stopBlink();
                        showCacheState(resolveCacheState(getCurrentFile(), CacheItem.Status.STOPPED));
                    } else if (playbackState == AudioService.PlaybackState.Preparing) {
                        stopBlink();
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null && item.isRemote() && (audioCache == null || !audioCache.isCached(item.fileUri))) {
                                showStatus(getString(R.string.buffering));
                            }
                        }
                    }
                    if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                        updateGotoMenu();
                    }
                } else {
                    resetProgress();
                    updatePlayControls(false);
                    stopBlink();
                }
            } else if ("net.mivorio.dev459376.app647429.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates apply only to the shown file; the position is also saved to the
                // cache, where updateProgress and syncWithService read it back.
                String filename = intent.getStringExtra("net.mivorio.dev459376.app647429.extra.FILE");
                if (isCurrentFile(filename)) {
                    int position = intent.getIntExtra("net.mivorio.dev459376.app647429.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        showCurrentTime(FormatHelper.formatMillis(position));
                    }
                    if (audioCache != null) {
                        audioCache.savePosition(filename, position);
                    }
                }
            } else if ("net.mivorio.dev459376.app647429.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Now-playing text is not shown on this screen
            } else if ("net.mivorio.dev459376.app647429.broadcast.TRACK_CHANGED".equals(action)) {
                // Any index different from the shown one is loaded; a missing extra gives -1,
                // which loadTrack ignores when the playlist has no item there.
                int newTrackIndex = intent.getIntExtra("net.mivorio.dev459376.app647429.extra.TRACK_INDEX", -1);
                if (newTrackIndex != trackIndex) {
                    loadTrack(newTrackIndex);
                }
            } else if ("net.mivorio.dev459376.app647429.broadcast.ERROR".equals(action)){
                // Errors are shown only while the audio service is bound.
                if (audioService != null) {
                    showCacheState(CacheItem.Status.ERROR);
                }
            }
        }
    }

    // ********************************************************************
    // Inner receiver class
    // ********************************************************************
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        /**
         * Reacts only to broadcasts about the shown file, matched against getCurrentFile, except
         * LOADED, which is matched against the cache file name.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev459376.app647429.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("net.mivorio.dev459376.app647429.extra.FILENAME");
                if (filename != null && filename.equals("Podcast24226_cache.dat")) {
                    updateDownloadMenu();
                }
            } else if ("net.mivorio.dev459376.app647429.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String filename = intent.getStringExtra("net.mivorio.dev459376.app647429.extra.FROM_URI");
                if (filename != null && filename.length() > 0) {
                    if (filename.equals(getCurrentFile())) {
                        updateDownloadMenu();
                    }
                }
            } else if ("net.mivorio.dev459376.app647429.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "net.mivorio.dev459376.app647429.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // A finished or already present file hides the progress bar and updates the menu.
                // With AUTOPLAY, the bound service is handed this playlist, the entry is marked
                // PLAYING and a PLAY intent for trackIndex is started; without it, the entry is
                // marked DOWNLOADED.
                String filename = intent.getStringExtra("net.mivorio.dev459376.app647429.extra.FROM_URI");
                if (filename != null && filename.length() > 0) {
                    if (filename.equals(getCurrentFile())) {
                        if (downloadProgress == null) {
                            downloadProgress = findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setVisibility(View.GONE);
                        }
                        updateDownloadMenu();
                        boolean play = intent.getBooleanExtra("net.mivorio.dev459376.app647429.extra.AUTOPLAY", false);
                        if (play) {
                            Intent playIntent = new Intent("net.mivorio.dev459376.app647429.audio.action.PLAY", null,
                                    getApplicationContext(), AudioService.class);
                            // As in startPlayback, the TRACK_INDEX extra refers to this screen's
                            // playlist, so the service is handed that playlist first.
                            if (audioService != null) {
                                audioService.setPlaylist(playlist);
                                audioService.playerType = 2;
                            }
                            showCacheState(CacheItem.Status.PLAYING);
                            if (filename != null && audioCache != null && playlist != null) {
                                // -1 stands for no bound service, in which case setStatus is used
                                // instead of setStatusAt with the service position.
                                int position = audioService != null ? audioService.getPosition() : -1;
                                if (position != -1) {
                                    audioCache.setStatusAt(filename, position, CacheItem.Status.PLAYING);
                                } else {
                                    audioCache.setStatus(filename, CacheItem.Status.PLAYING);
                                }
                            }
                            playIntent.putExtra("net.mivorio.dev459376.app647429.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("net.mivorio.dev459376.app647429.extra.PLAYER_TYPE", 2);
                            startAndBind(playIntent);
                        } else {
                            // Update ready/downloaded
                            showCacheState(CacheItem.Status.DOWNLOADED);
                            if (filename != null && audioCache != null && playlist != null) {
                                int position = audioService != null ? audioService.getPosition() : -1;
                                if (position != -1) {
                                    audioCache.setStatusAt(filename, position, CacheItem.Status.DOWNLOADED);
                                } else {
                                    audioCache.setStatus(filename, CacheItem.Status.DOWNLOADED);
                                }
                            }
                        }
                    }
                }

            } else if ("net.mivorio.dev459376.app647429.AudioCache.broadcast.DELETED".equals(action)) {
                String filename = intent.getStringExtra("net.mivorio.dev459376.app647429.extra.FROM_URI");
                if (filename != null && filename.length() > 0) {
                    if (filename.equals(getCurrentFile())) {
                        showStatus(context.getString(R.string.status_deleted));
                        // The deleted message stays for 4500 ms, then the status reverts to the
                        // service's playing or paused state or, failing that, to the cache status,
                        // and the menu is refreshed.
                        if (handler != null) handler.postDelayed(new Runnable() {
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        showCacheState(CacheItem.Status.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        showCacheState(CacheItem.Status.PAUSED);
                                    } else if (audioCache != null) {
                                        showCacheState(audioCache.getStatus(getCurrentFile()));
                                    }
                                } else if (audioCache != null) {
                                    showCacheState(audioCache.getStatus(getCurrentFile()));
                                }

                                updateDownloadMenu();
                            }
                        }, 4500);
                        Toast.makeText(Podcast24226_Episode.this,
                                context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("net.mivorio.dev459376.app647429.AudioCache.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("net.mivorio.dev459376.app647429.extra.FROM_URI");
                if (filename != null && filename.length() > 0) {
                    if (filename.equals(getCurrentFile())) {
                        // A cancelled download of the shown file updates the status line and lets
                        // updateDownloadMenu bring back the download item.
                        showCacheState(CacheItem.Status.CANCELLED);
                        updateDownloadMenu();
                    }
                }
            } else if ("net.mivorio.dev459376.app647429.AudioCache.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("net.mivorio.dev459376.app647429.extra.FROM_URI");
                if (filename != null && filename.length() > 0) {
                    if (filename.equals(getCurrentFile())) {
                        // A non-empty error message is shown through the error_message format;
                        // otherwise the generic ERROR status text is used.
                        String message = intent.getStringExtra("net.mivorio.dev459376.app647429.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            showStatus(context.getString(R.string.error_message, message));
                        } else {
                            showCacheState(CacheItem.Status.ERROR);
                        }
                        updateDownloadMenu();
                    }
                }
            } else if ("net.mivorio.dev459376.app647429.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // STATUS_CHANGE carries the file under FILE rather than FROM_URI, and
                // CacheItem.Status.valueOf throws on a name that is not a Status.
                String filename = intent.getStringExtra("net.mivorio.dev459376.app647429.extra.FILE");
                if (filename != null && filename.length() > 0) {
                    if (filename.equals(getCurrentFile())) {
                        String statusText = intent.getStringExtra("net.mivorio.dev459376.app647429.extra.STATUS");
                        if (statusText != null) {
                            CacheItem.Status status = CacheItem.Status.valueOf(statusText);
                            showCacheState(status);
                            updateDownloadMenu();
                        }
                    }
                }
            }
        }
    }

    // ********************************************************************
    // Inner receiver class
    // ********************************************************************
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Tracks progress, cancellation and errors of downloads, acting only for the shown
            // file.
            String action = intent.getAction();
            if ("net.mivorio.dev459376.app647429.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String filename = intent.getStringExtra("net.mivorio.dev459376.app647429.extra.FROM_URI");
                if (filename != null && filename.length() > 0) {
                    if (filename.equals(getCurrentFile())) {
                        long progress = intent.getLongExtra("net.mivorio.dev459376.app647429.extra.PROGRESS_BYTES", 0L);
                        long total = intent.getLongExtra("net.mivorio.dev459376.app647429.extra.TOTAL_BYTES", 0L);
                        // With a known total, the status shows bytes of total and the bar counts
                        // in kilobytes, hiding once progressKb reaches totalKb; with a total of 0
                        // only the bytes downloaded so far are shown.
                        if (total > 0) {
                            String progressString = FormatHelper.formatBytesProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize));
                            showStatus(progressString);
                            int progressKb = FormatHelper.toKilobytes(progress);
                            int totalKb = FormatHelper.toKilobytes(total);
                            if (downloadProgress == null) {
                                downloadProgress = findViewById(R.id.download_progress);
                            }
                            if (downloadProgress != null) {
                                downloadProgress.setMax(totalKb);
                                downloadProgress.setProgress(progressKb);
                                downloadProgress.setVisibility(progressKb < totalKb ? View.VISIBLE : View.GONE);
                            }
                        } else {
                            String progressString = FormatHelper.formatBytes(context, progress, context.getString(R.string.downloading_x_bytesize));
                            showStatus(progressString);
                        }
                        updateDownloadMenu();
                    }
                }
            } else if ("net.mivorio.dev459376.app647429.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("net.mivorio.dev459376.app647429.extra.FROM_URI");
                if (filename != null && filename.length() > 0) {
                    if (filename.equals(getCurrentFile())) {
                        // Cancel hides the progress bar so a partial bar is not left showing.
                        showCacheState(CacheItem.Status.CANCELLED);
                        if (downloadProgress == null) {
                            downloadProgress = findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setVisibility(View.GONE);
                        }
                        updateDownloadMenu();
                    }
                }
            } else if ("net.mivorio.dev459376.app647429.FileDownloader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("net.mivorio.dev459376.app647429.extra.FROM_URI");
                if (filename != null && filename.length() > 0) {
                    if (filename.equals(getCurrentFile())) {
                        String message = intent.getStringExtra("net.mivorio.dev459376.app647429.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            showStatus(context.getString(R.string.error_message, message));
                        } else {
                            showCacheState(CacheItem.Status.ERROR);
                        }
                        if (downloadProgress == null) {
                            downloadProgress = findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setVisibility(View.GONE);
                        }
                        updateDownloadMenu();
                    }
                }
            }
        }
    }

}
