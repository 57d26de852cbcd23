package com.evrazo.mustafa.ceceli;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evrazo.mustafa.ceceli.Playlist.AdvanceTrigger;
import com.evrazo.mustafa.ceceli.Playlist.RepeatMode;
import com.evrazo.mustafa.ceceli.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as its own click listener for the control buttons and as the row-click and context-menu
 * listener that PlaylistAdapter calls back. The playlist field and the two service references are
 * the shared state that nearly every method reads, so most methods check them for null before use.
 */
public class Audio618854 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
		public void onReceive(Context context, Intent intent) {
        }
    }
    /**
     * Registered in onStart through LocalBroadcastManager, so onReceive runs on the main thread
     * and may touch views directly. Each branch keys on the broadcast action string sent by the
     * audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
		public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // One guard covers every action below: while the service is unbound, or is playing
            // some other playlist, isPlayingThisPlaylist returns false and the broadcast is
            // dropped, so another screen's playback never moves this screen's seek bar or title.
            if (!isPlayingThisPlaylist()) return;
            if ("com.example.ceceli.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.example.ceceli.extra.STATE");
                intent.getIntExtra("com.example.ceceli.extra.PLAYER_TYPE", 0);
                // The state travels as the enum constant's name. Enum.valueOf throws
                // IllegalArgumentException on an unknown name and NullPointerException when the
                // extra is missing, so the sender must always supply a constant name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                // A new track is being prepared: show its title, switch to the pause button, stop
                // any pause blinking and zero the seek bar and elapsed time, because the duration
                // and position of the new track are not known yet.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getTitle());
                    }
                    updatePlayPauseButtons(true);
                    resetBlink();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;
                // On stop the seek bar and elapsed time go back to zero and the play button
                // returns. The title is blanked unless it already shows the no_track text, so that
                // message survives a stop.
                case Stopped:
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    resetBlink();
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                // refreshPlaybackUi re-reads duration and position from the service and restarts
                // progressUpdater, which posts itself once a second while the service reports it
                // is playing.
                case Playing:
                    refreshPlaybackUi();
                    updatePlayPauseButtons(true);
                    resetBlink();
                    break;
                // Paused keeps the pause position on screen and starts the blink timer, which
                // toggles the elapsed-time label until resetBlink runs on the next state change.
                case Paused:
                    updatePlayPauseButtons(false);
                    startBlink();
                    break;
                default:
                    break;
                }
                // The list is redrawn after every state change so rows can reflect the new
                // playback state; recyclerView is used without a null check, which holds because
                // onCreate always assigns it before receivers are registered in onStart.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else if ("com.example.ceceli.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra is in the same units the seek bar's max was set from
                // (audioService.getDuration in refreshPlaybackUi), so it is written straight to
                // the bar and formatted for the elapsed-time label. A missing extra reads as 0.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.example.ceceli.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.example.ceceli.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty or missing text becomes the no_track string. When the service is already
                // stopped, any other incoming text is replaced by an empty title unless the title
                // currently shows no_track; for example, a stopped service sending a station name
                // while the title shows an error yields a blank title.
                String newStatus = intent.getStringExtra("com.example.ceceli.extra.NOW_PLAYING_TEXT");
                if (newStatus == null || newStatus.length() == 0) {
                    newStatus = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        newStatus = "";
                    }
                }
                setTrackTitle(newStatus);
            }
            else if ("com.example.ceceli.broadcast.ERROR".equals(action)) {
                // Error text replaces the title; a broadcast without a message leaves the current
                // title untouched.
                String errorMessage = intent.getStringExtra("com.example.ceceli.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
    /**
     * Receives the results of the background load, expand and save requests this activity sends to
     * Audio618854_PlaylistManager; the finished playlist is not in the intent but is read from the
     * manager's shared playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evrazo.mustafa.ceceli.Audio618854.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                Playlist currentAudioPlaylist = null;
                if (audioService != null) {
                    currentAudioPlaylist = audioService.getPlaylist();
                }
                // Computed before the playlist field is replaced, because afterwards matches would
                // compare against the new object. It counts as playing when the service is bound
                // and either holds no playlist or holds one matching the old playlist.
                boolean playlistIsPlaying = (audioService != null && (currentAudioPlaylist == null || currentAudioPlaylist.matches(playlist)));
                // The loaded playlist's own modes are overwritten with the current ones, which
                // getShuffleMode and getRepeatMode take from the mode preferences first, so a
                // reload never changes what the user chose.
                ShuffleMode oldShuffleMode = getShuffleMode();
                RepeatMode oldRepeatMode = getRepeatMode();
                Playlist newPlaylist = Audio618854_PlaylistManager.getSharedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.shuffleMode = oldShuffleMode;
                    playlist.repeatMode = oldRepeatMode;
                    // mergeServicePlaylist keeps the service's current track selected in the new
                    // playlist and hands it to the bound service; the lines after it then rebuild
                    // the list, refresh the indicators and write the merged playlist back to disk.
                    mergeServicePlaylist(playlist);
                    refreshPlaylistView();
                    refreshModeIndicators();
                    savePlaylist();
                    // Only when the old playlist was the one playing does the service get the new
                    // object again with startIndex reset, so playback of an unrelated playlist is
                    // left alone.
                    if (playlistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();
                    // Re-checked against the new playlist: a paused service should resume the
                    // blinking elapsed-time label that refreshPlaybackUi does not start.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        AudioService.PlaybackState state = audioService.getPlaybackState();
                        if (state == AudioService.PlaybackState.Paused) {
                            startBlink();
                        }
                    }
                }
            }
            else if ("com.evrazo.mustafa.ceceli.Audio618854.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so the playlist is rebuilt from resource
                // arrays instead; expandPlaylist also shows the refresh spinner until
                // PLAYLIST_EXPANDED or an expansion error arrives.
                expandPlaylist();
            }
            else if ("com.evrazo.mustafa.ceceli.Audio618854.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same replacement as PLAYLIST_LOADED except that nothing is saved here, because
                // the expand request already asked the manager to save afterwards, and the spinner
                // is hidden even when the shared playlist came back null.
                Playlist currentAudioPlaylist = null;
                if (audioService != null) {
                    currentAudioPlaylist = audioService.getPlaylist();
                }
                boolean playlistIsPlaying = (audioService != null && (currentAudioPlaylist == null || currentAudioPlaylist.matches(playlist)));
                ShuffleMode oldShuffleMode = getShuffleMode();
                RepeatMode oldRepeatMode = getRepeatMode();
                Playlist newPlaylist = Audio618854_PlaylistManager.getSharedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.shuffleMode = oldShuffleMode;
                    playlist.repeatMode = oldRepeatMode;
                    mergeServicePlaylist(playlist);
                    refreshPlaylistView();
                    refreshModeIndicators();
                    if (playlistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideProgressIndicator();
            }
            else if ("com.evrazo.mustafa.ceceli.Audio618854.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status is carried as an enum name; only ERROR_EXPANDING hides the spinner,
                // so other error statuses leave the progress display as it was.
                String statusStr = intent.getStringExtra("com.evrazo.mustafa.ceceli.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistManagerStatus status = PlaylistManagerStatus.valueOf(statusStr);
                    switch (status) {
                    case ERROR_EXPANDING:
                        hideProgressIndicator();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.example.ceceli.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.example.ceceli.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
    /**
     * Position of this class in the activity_000_classes array, found once in onCreate; it stays
     * -1 when the class is not listed. ActivityTitles.getTitle uses it for the fallback share
     * text.
     */
    int parentClassIndex = -1;
    /**
     * Brings cache records in line with the files on disk and with the audio service's state, on a
     * background thread. It is created and executed each time the cache service connects and
     * cancelled in onStop; the Boolean result tells onPostExecute whether the list must be
     * redrawn.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute, as cacheServiceConnection does; every field the task
         * reads goes through this reference.
         */
        Audio618854 activity;
        @Override
        protected final void onCancelled() {
        }
        @Override
        protected final Object doInBackground(Object[] args) {
            boolean listViewNeedsRefresh = false;
            // Without a playlist or a bound cache service there is nothing to reconcile and the
            // result stays false.
            if (activity.playlist != null && activity.cacheService != null) {
            	boolean playlistIsPlaying;
                String storageState = Environment.getExternalStorageState();
                // Read-only media still counts as available, since the task only checks whether
                // files exist. When neither state holds, every file check below reports a missing
                // file.
                boolean haveExternalStorage = (Environment.MEDIA_MOUNTED.equals(storageState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState));
                // Network availability only gates starting queued downloads; the file checks run
                // without it.
                boolean haveInternet = NetworkUtils.canAutoDownload();
                if (activity.audioService != null) { 
                    // The playing-item checks below only apply when the service holds a playlist
                    // matching this one; otherwise AudioItem.none() stands for the played item.
                    playlistIsPlaying = (activity.playlist.matches(activity.audioService.getPlaylist()));
                    AudioItem playingItem = null;
                    if (playlistIsPlaying) {
                        playingItem = activity.audioService.getCurrentItem();
                    }
                    else {
                        playingItem = AudioItem.none();
                    }
                    int count = activity.playlist.size();
                    // The loop stops early when the task is cancelled, so onStop can end a long
                    // reconciliation between items.
                    for (int listIndex = 0; listIndex < count && !isCancelled(); listIndex++) {
                        AudioItem item = activity.playlist.getItem(listIndex);
                        if (item == null) continue;
                        String uri = item.uri;
                        // Two items are the same track when their normalized URIs match ignoring
                        // case; a null URI on either side means no match. For example, two URIs
                        // differing only in letter case match.
                        boolean isPlayingItem = (playingItem != null && item.uri != null && playingItem.uri != null && AudioItem.normalizeUri(item.uri).equalsIgnoreCase(AudioItem.normalizeUri(playingItem.uri)));
                        if (activity.cacheService.isCached(uri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            // A record marked downloaded whose file cannot be confirmed loses the
                            // flag. The file counts as missing when storage is unavailable, when
                            // the record has no path, or when the file at getPath is gone.
                            if (cacheItem.downloaded) {
                                boolean fileExists = false;
                                if (haveExternalStorage && activity.cacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0) {
                                    String filePath = activity.cacheService.getPath(uri);
                                    File file = new File(filePath);
                                    fileExists = file.exists();
                                }
                                if (!fileExists) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    listViewNeedsRefresh = true;
                                }
                            }
                            else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                // A DOWNLOADED status without the downloaded flag is settled
                                // either way: an existing file sets the flag, a missing one resets
                                // the status to NONE. Both outcomes redraw the list.
                                boolean fileExists = false;
                                if (haveExternalStorage && activity.cacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0) {
                                    String filePath = activity.cacheService.getPath(uri);
                                    File file = new File(filePath);
                                    fileExists = file.exists();
                                }
                                if (fileExists) {
                                    activity.cacheService.setDownloaded(uri, true);
                                }
                                else {
                                    activity.cacheService.setStatus(uri, CacheItem.Status.NONE);
                                }
                                listViewNeedsRefresh = true;
                            }
                            CacheItem.Status state = cacheItem.status;
                            // Queued entries start downloading when the network allows it, but
                            // only for remote items whose source is not live, since a live stream
                            // has no finished file to cache.
                            if (haveInternet && state == CacheItem.Status.QUEUED) {
                                if (item.isRemote() && !item.source.isLive()) {
                                    activity.cacheService.download(item.uri);
                                }
                            }
                            else if (state == CacheItem.Status.PLAYING || state == CacheItem.Status.STREAMING) {
                                // A PLAYING or STREAMING status on an item the service is not
                                // playing is left over from earlier playback and becomes STOPPED.
                                if (!playlistIsPlaying || !isPlayingItem) {
                                    activity.cacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                    listViewNeedsRefresh = true;
                                }
                            }
                        }
                        // The item the service is playing mirrors the service state: STREAMING or
                        // PLAYING while it plays, PAUSED while it is paused. Any other service
                        // state leaves the status unchanged.
                        if (playlistIsPlaying && isPlayingItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(uri, CacheItem.Status.STREAMING);
                                }
                                else {
                                    activity.cacheService.setStatus(uri, CacheItem.Status.PLAYING);
                                }
                                listViewNeedsRefresh = true;
                            }
                            else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(uri, CacheItem.Status.PAUSED);
                                listViewNeedsRefresh = true;
                            }
                        }
                    }
                }
                else {
                    // With no audio service bound only the file checks run; statuses tied to
                    // playback and queued downloads are not touched, because there is no playback
                    // state to compare against.
                    int count = activity.playlist.size();
                    for (int listIndex = 0; listIndex < count && !isCancelled(); listIndex++) {
                        AudioItem item = activity.playlist.getItem(listIndex);
                        if (item == null) continue;
                        String uri = item.uri;
                        if (activity.cacheService.isCached(uri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            if (cacheItem.downloaded) {
                                boolean fileExists = false;
                                if (haveExternalStorage && activity.cacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0) {
                                    String filePath = activity.cacheService.getPath(uri);
                                    File file = new File(filePath);
                                    fileExists = file.exists();
                                }
                                if (!fileExists) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    listViewNeedsRefresh = true;
                                }
                            }
                            else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                boolean fileExists = false;
                                if (haveExternalStorage && activity.cacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0) {
                                    String filePath = activity.cacheService.getPath(uri);
                                    File file = new File(filePath);
                                    fileExists = file.exists();
                                }
                                if (fileExists) {
                                    activity.cacheService.setDownloaded(uri, true);
                                }
                                else {
                                    activity.cacheService.setStatus(uri, CacheItem.Status.NONE);
                                }
                                listViewNeedsRefresh = true;
                            }
                        }
                    }
                }
            }
            // Autoboxed because the task is declared with raw Object types; onPostExecute casts it
            // back to Boolean.
            return listViewNeedsRefresh;
        }
        @Override
        protected final void onPostExecute(Object result) {
            Boolean listViewNeedsRefresh = (Boolean) result;
            // A cancelled task skips the redraw; adapter may be null before refreshPlaylistView
            // has run.
            if (!isCancelled() && listViewNeedsRefresh) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
        }
    }
    private static boolean featureEnabled = true;
    /**
     * One helper shared by every instance of this class, used by isParentReachable.
     */
    private static AndromoActivity.ParentHelper sharedHelper = new AndromoActivity.ParentHelper();
	private int toolbarColor;
	/**
	 * Last text passed to setTrackTitle, even when no title view exists. Several methods compare
	 * it with the no_track string to decide whether to overwrite it, and it is saved and restored
	 * with the instance state.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Scroll offset of the track-info dialog's scroll view; captured in onSaveInstanceState while
     * the dialog shows and reapplied in onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist,
        trackInfoYear, trackInfoShoutcast, trackInfoDescription; 
    AudioItem trackInfoItem;
    /**
     * The metadata load currently running for the progress dialog, or null; cancelled when that
     * dialog is cancelled and in onDestroy, and cleared by showTrackInfoDialog.
     */
    BaseLoadTask trackInfoTask;
    /**
     * Compared with a live item's URI before fetching metadata; an equal URI skips the fetch and
     * shows the dialog with empty metadata. Saved and restored under the LastBad7Html key.
     */
    volatile String lastBadUri;
    /**
     * True when a saved playlist exists; it turns on saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once both the service and the playlist are ready; cleared by
     * whichever of onServiceConnected or refreshPlaylistView acts on it.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
	/**
	 * Request code for the system write-settings screen, checked in onActivityResult.
	 */
	private static final int REQUEST_CHANGE_SETTINGS = 50;
    /**
     * The next three values serve both as storage-permission request codes and as stored
     * permissionRequestCode values, so onRequestPermissionsResult can tell which kind of sound to
     * set.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;
    private static final String PLAYLIST_FILENAME = "Audio618854_playlist.json";
    private static final String CACHE_FILENAME = "audio_cache.dat";
    /**
     * Refresh menu item whose action view shows the spinner; null until onCreateOptionsMenu runs
     * or when the refresh item was removed.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a spinner request made before refreshItem existed; onCreateOptionsMenu acts on it
     * and both spinner methods clear it once handled.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set when a saved playlist exists
     * and kept across recreation.
     */
    private boolean needRefresh;
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheApi cacheCallback;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The next two fields hold a ringtone request while the user visits the settings screen or a
     * permission dialog; -1 in both means nothing is pending, and each path resets them once the
     * request ends.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused so that quick mode changes replace the message instead of queueing
     * several.
     */
    private Toast toast = null;
    /**
     * Both colors start at the same value and are recalculated by applyThemeColors; the indicators
     * use activeColor for an enabled mode and inactiveColor otherwise.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * bindRequested is set as soon as bindService is called and serviceBound only once the
     * connection arrives; onStop unbinds when either is set, so a bind still in progress is also
     * undone.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Ids for the managed dialogs handled by onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * These flags decide which context-menu entries onBuildContextMenu adds, whether the matching
     * selections act, and whether the share action stays in the options menu.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Visibility to apply on the next blink tick; flipped after each tick so the elapsed time
     * alternates between shown and hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so it posts to the main thread; dialog changes requested from
     * load callbacks and from onPrepareDialog are posted through it.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when absent; it is consumed
     * once, by whichever runs first of onServiceConnected and refreshPlaylistView.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection to AudioService. On connect it takes the service instance from the LocalBinder,
     * shows its state, reconciles playlists and runs any pending auto-play; disconnect only clears
     * serviceBound.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
            LocalBinder binder = (LocalBinder)service;
            audioService = (AudioService) binder.service.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null && isPlayingThisPlaylist()) {
                AudioService.PlaybackState state = audioService.getPlaybackState();
                if (state == AudioService.PlaybackState.Paused) {
                    startBlink();
                }
            }
            // A service holding no playlist, or an empty one, adopts this activity's playlist
            // without starting playback.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.matches(servicePlaylist)) {
                    // When the service already holds a matching playlist, the activity takes over
                    // the service's object so both see the same current index and player state,
                    // and the adapter is pointed at it.
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Auto-play waits for the service; an explicit track index wins over the generic
                // pending flag, and both are cleared so a later reconnect does not replay.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // Run again after connecting because getShuffleMode and getRepeatMode can fall back to
            // the service's defaults.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }
        @Override
		public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * Connection to AudioCacheService. On connect it makes sure the service's active index is
     * CACHE_FILENAME, asks AudioCacheLoader to merge the per-activity cache file into it, and then
     * starts a CacheSyncTask.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
            LocalBinder binder = (LocalBinder)service;
            cacheService = (AudioCacheService) binder.service.get();
            cacheBound = true;
            String fileName = CACHE_FILENAME;
            if (fileName.length() > 0) {
                // The service has no index loaded yet, so it is simply pointed at this file.
                if (cacheService.cacheMap == null) {
                    cacheService.switchCache(fileName, false);
                }
                else if (!fileName.equals(cacheService.currentFilename)) {
                    // An index loaded without a file name is handed to the new file. This is the
                    // only call here that passes true to switchCache.
                    if (cacheService.currentFilename == null || cacheService.currentFilename.length() <= 0) {
                        cacheService.switchCache(fileName, true);
                    }
                    else {
                        // Another named index is active: it is registered under its own name and
                        // reloaded before switching, so the two files keep separate indexes.
                        AudioCacheService.registerCacheMap(cacheService.currentFilename, cacheService.cacheMap);
                        cacheService.loadCache(cacheService.currentFilename);
                        cacheService.switchCache(fileName, false);
                    }
                }
            }
            String cacheFile = "Audio618854_cache.dat";
            if (cacheFile.length() > 0) {
                // The per-activity cache file is merged into the shared one and deleted
                // afterwards, unless the service reports it as not found or it is already the
                // active file.
                if (!AudioCacheService.isNotFound(cacheService, cacheFile)) {
                    if (!cacheFile.equals(cacheService.currentFilename)) {
                        Intent loadIntent = new Intent(cacheService, AudioCacheLoader.class);
                        loadIntent.putExtra("com.example.ceceli.extra.FILENAME", cacheFile);
                        loadIntent.putExtra("com.example.ceceli.extra.MERGE_AND_DELETE", true);
                        cacheService.startService(loadIntent);
                    }
                }
            }
            // A new task is created on every connect, since an AsyncTask can run only once.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio618854.this;
            cacheSyncTask.execute();
        }
        @Override
		public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheCallback = null;
        }
    };
    // Toggles the visibility of the current time while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Moves the seek bar and elapsed time once a second from the service's position. It reposts
     * itself only while the service is playing, so the loop ends by itself on pause or stop and is
     * restarted by refreshPlaybackUi.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
		public final void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                // A position of -1 means the service has no position; the label then reads 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio618854_activity_title);
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    /**
     * The parent screen counts as reachable when the shared helper reports it for the material
     * style.
     */
    @Override
    protected boolean isParentReachable() {
        return sharedHelper.isReachable(this, "material");
    }
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    /**
     * Returning from the write-settings screen resumes the stored ringtone request if writing is
     * now allowed; otherwise the request is forgotten. Other request codes go only to the
     * superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CHANGE_SETTINGS) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    requestRingtonePermission(permissionRequestCode, pendingTrackIndex);
                }
            }
            else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Play hands the whole playlist to the service and starts it at the playlist's
                // current index, or at 0 when there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.example.ceceli.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.example.ceceli.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                // Pause and stop only send the matching action intent; the service answers with a
                // STATE_CHANGED broadcast that updates the buttons.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // While this playlist plays, previous goes to the service as a rewind action;
                // otherwise only the activity's own cursor moves back and the list is redrawn.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                // Next follows the same split: a skip action for the service, or a manual advance
                // of the local cursor, which the playlist may resolve differently under shuffle or
                // repeat.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                    	playlist.advance(AdvanceTrigger.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // The button toggles between exactly two modes and announces the new one in a
                // toast.
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Each tap cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }
        }
    }
    /**
     * The menu item's id is the playlist position of the long-pressed row and its group id selects
     * the action. Groups 1 to 4 and 6 come from onBuildContextMenu, groups 11 to 19 are also
     * handled, and id -1 or an unknown group goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        int id = menuItem.getItemId();
        if (id == -1) {
            return super.onContextItemSelected(menuItem);
        }
        if (menuItem.getGroupId() == 6) {
            // Group 6 only stores the item and opens the progress dialog; onPrepareDialog starts
            // the metadata load for that item.
            if (playlist != null) {
                AudioItem item = playlist.getItem(id);
                if (item != null) {
                    trackInfoItem = item;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
        }
        else {
            switch (menuItem.getGroupId()) {
            case 1:
                // Each sound type needs write-settings access before the storage permission step;
                // without it the user is first sent to the system settings screen.
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(REQUEST_SET_RINGTONE, id);
                    }
                    else {
                        requestWriteSettingsPermission(REQUEST_SET_RINGTONE, id);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(REQUEST_SET_NOTIFICATION_SOUND, id);
                    }
                    else {
                        requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, id);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(REQUEST_SET_ALARM_SOUND, id);
                    }
                    else {
                        requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, id);
                    }
                }
                break;
            case 4:
                // Shares a text description of the row's track; when the text comes out empty, the
                // activity title stands in.
                if (shareMenuEnabled) { 
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(id);
                        if (item != null) {
                            String text = buildListeningText(item);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, ActivityTitles.getTitle(this, parentClassIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 11:
                // Download then play, for remote items that are not live. A play intent for this
                // track carries the playlist id, the manager prefix, the title and a pending
                // reload of the saved playlist; wrapped in a PendingIntent, it travels with the
                // download request.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(id);
                    if (item != null && item.isRemote() && !item.source.isLive()) {
                        // Fresh request codes keep the two PendingIntents distinct, since
                        // PendingIntent matching ignores extras and an equal intent with an equal
                        // code would return an existing one.
                        int requestCode = IdGenerator.nextId();
                        String fileTitle = item.title;
                        final Intent playIntent = new Intent("com.example.ceceli.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.example.ceceli.extra.TRACK_INDEX", id);
                        playIntent.putExtra("com.example.ceceli.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.example.ceceli.extra.PLAYLIST_ID", playlist.playlistId);
                        }
                        playIntent.putExtra("com.example.ceceli.extra.PLAYLIST_MANAGER_PREFIX", Audio618854_PlaylistManager.getPrefix());
                        if (fileTitle != null && !fileTitle.isEmpty()) {
                            playIntent.putExtra("com.example.ceceli.extra.TITLE", fileTitle);
                        }
                        Intent loadIntent = Audio618854_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        PendingIntent pendingLoadIntent = PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, PendingIntent.FLAG_IMMUTABLE);
                        playIntent.putExtra("com.example.ceceli.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
                        // Without a bound cache service the same request is sent as a DOWNLOAD
                        // intent with AUTOPLAY true and the play intent attached.
                        if (pendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(item.uri, false, true, pendingIntent);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.example.ceceli.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.example.ceceli.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.example.ceceli.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.example.ceceli.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // Group 12 downloads without playing, for the same remote, non-live items.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(id);
                    if (item != null && item.isRemote() && !item.source.isLive()) {
                        if (cacheService != null) {
                            cacheService.download(item.uri);
                        }
                        else {
                            Intent intent = new Intent("com.example.ceceli.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.example.ceceli.extra.FROM_URI", item.uri);
                            intent.putExtra("com.example.ceceli.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13:
                // Group 13 asks FileDownloader to cancel the transfer, passing the active cache
                // file name so the right index is updated.
                if (playlist != null && cacheService != null) {
                    AudioItem item = playlist.getItem(id);
                    if (item != null) {
                        AudioCacheService service = cacheService;
                        String uri = item.uri;
                        if (service.cacheMap != null && uri != null && uri.length() > 0) {
                            CacheItem.Status state = service.cacheMap.getState(uri);
                            // Only queued or running downloads can be cancelled
                            if (state == CacheItem.Status.QUEUED || state == CacheItem.Status.DOWNLOADING) {
                                Intent cancelIntent = new Intent("com.example.ceceli.FileDownloader.action.CANCEL", null, service.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.example.ceceli.extra.FROM_URI", uri);
                                cancelIntent.putExtra("com.example.ceceli.extra.TIMESTAMP", System.currentTimeMillis());
                                cancelIntent.putExtra("com.example.ceceli.extra.AUDIO_CACHE_FILENAME", service.currentFilename);
                                service.startService(cancelIntent);
                            }
                        }
                    }
                }
                break;
            case 14:
            case 15:
                // Groups 14 and 15 both start the row's track.
                playTrackAt(id);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause acts only when the service is bound, holds a playlist matching this one
                // and the row's index is playable; otherwise nothing happens.
                boolean canPause = true;
                if (audioService == null) {
                    canPause = false;
                }
                else {
                    if (playlist == null) {
                        canPause = false;
                    }
                    else {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean playingThisPlaylist = playlist.matches(servicePlaylist);
                        boolean validIndex = playingThisPlaylist && playlist.isPlayableIndex(id);
                        if (!playingThisPlaylist || !validIndex) {
                            canPause = false;
                        }
                    }
                }
                if (canPause) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                // Stop uses the same guard as pause.
                boolean canStop = true;
                if (audioService == null) {
                    canStop = false;
                }
                else {
                    if (playlist == null) {
                        canStop = false;
                    }
                    else {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean playingThisPlaylist = playlist.matches(servicePlaylist);
                        boolean validIndex = playingThisPlaylist && playlist.isPlayableIndex(id);
                        if (!playingThisPlaylist || !validIndex) {
                            canStop = false;
                        }
                    }
                }
                if (canStop) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18:
                // Rewinds a track to its start. For the track set of the playing playlist the
                // service seeks to 0 and the cached position is cleared; for any other playlist
                // only the cached position is cleared. The list is redrawn when either changed.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isPlayableIndex(id)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setPosition(playlist.getUri(id), 0);
                        }
                        changed = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setPosition(playlist.getUri(id), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;
            case 19:
                // Deletes the cached copy directly through the bound service, or by a DELETE
                // intent when it is not bound.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(id);
                    if (item != null) {
                        if (cacheService != null) {
                            cacheService.delete(item.uri);
                        }
                        else {
                            Intent intent = new Intent("com.example.ceceli.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.example.ceceli.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
            }
        }
        // Every handled group reports true, even when a guard stopped the action.
        return true;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set when the instance state shows the track-info dialog was showing or its metadata was
        // being fetched; it forces the playlist reload below to skip the age limit.
        boolean restoringTrackInfo = false;
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio618854_activity_title);
        // The control bar is inflated from a stub; NO_ID lets the inflated view keep the id from
        // its own layout.
        ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View view = musicControlsStub.inflate();
            if (view == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // recyclerView is required here; later code uses it without a null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Finds this class in activity_000_classes by prefixing each entry with the package name
        // and a dot. For example, an entry Audio618854 matches when the package name is
        // com.evrazo.mustafa.ceceli and no entry matches if the names differ.
        if (parentClassIndex == -1) {
            String[] parentClassNames = getResources().getStringArray(R.array.activity_000_classes);
            int classIndex = -1;
            String className = getClass().getName();
            String namespace = getPackageName() + ".";
            int count = parentClassNames.length;
            for (int index = 0; index < count; index++) {
                String parentClassName = namespace + parentClassNames[index];
                if (className.equals(parentClassName)) {
                    classIndex = index;
                    break;
                }
            }
            parentClassIndex = classIndex;
        }
        // Restores the track-info fields, the last title and the menu flags kept by
        // onSaveInstanceState; a restored title is shown at once.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;
            lastBadUri = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            restoringTrackInfo |= trackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // While the playlist manager is idle, a saved playlist is loaded in the background (a
        // result arrives as a broadcast), and without one the playlist is built here from the four
        // resource arrays.
        if (!Audio618854_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.hasSaved(this);
            if (playlistExpandable) {
                needRefresh = true;
                // Force a full reload while track info is shown or being fetched
                long maxAgeMs = (!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
                // A one-day maximum age normally, 0 when track info is involved, which makes the
                // manager reload regardless of age.
                loadPlaylist(maxAgeMs);
            }
            else {
                Playlist.Builder builder = new Playlist.Builder(this);
                // The same id expandPlaylist gives its playlist, so a rebuilt and an expanded
                // playlist carry equal playlistId values.
                builder.id = "Audio618854/playlist_0";
                builder.loadSource = Playlist.Builder.LoadSource.RESOURCES; 
                Resources resources = getResources();
                String[] fileNames = resources.getStringArray(R.array.Audio618854_track_files);
                String[] titles = resources.getStringArray(R.array.Audio618854_track_titles);
                String[] descriptions = resources.getStringArray(R.array.Audio618854_track_descriptions);
                String[] trackTypes = resources.getStringArray(R.array.Audio618854_track_types);
                builder.addTracks(fileNames, titles, descriptions, trackTypes);
                builder.sourceType = Playlist.SourceType.AUTOMATIC; 
                builder.shuffleMode = getShuffleMode(); 
                builder.repeatMode = getRepeatMode(); 
                builder.className = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        }
        else {
            // The manager is busy and its broadcast will deliver the playlist. Only a fresh start
            // recalculates whether a saved playlist exists; a recreated activity keeps the
            // restored flags. The spinner shows only for expansion.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.hasSaved(this);
                needRefresh = playlistExpandable;
            }
            if (Audio618854_PlaylistManager.isExpanding(this)) {
                showProgressIndicator();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout contentLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentLayout);
        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 makes applyThemeColors take the colors from the toolbar theme until
        // onToolbarSwatchReady supplies a text color.
        applyThemeColors(-1);
    }
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case DIALOG_TRACK_INFO: {
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.track_info_dialog_title);
            dialog = builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
				public final void onClick(DialogInterface dialog, int which) {
                    showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
				public final void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                }
            }).create();
            break;
        }
        case DIALOG_GETTING_TRACK_INFO: {
        	final ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the progress dialog cancels the metadata load and removes the dialog, so
            // the next showDialog builds it again.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        trackInfoItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            });
            dialog = progressDialog;
            break;
        }
        default:
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean haveActionItems = false;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is moved to the toolbar when room allows; when sharing is disabled it is
        // removed.
        if (shareActionEnabled) { 
          MenuItem item = menu.findItem(R.id.share);
          if (item != null) {
              item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
              if (item != null) {
                  item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                  item.setIcon(R.drawable.ic_share_black_24dp);
              }
          }
        }
        else {
          menu.removeItem(R.id.share); 
        }
        // The refresh item stays only when needRefresh is set; a spinner requested before the menu
        // existed starts now that the item exists.
        if (needRefresh) {
          refreshItem = menu.findItem(R.id.refresh);
          if (startProgressWhenActionReady) {
            showProgressIndicator();
          }
        }
        else {
          refreshItem = null;
          menu.removeItem(R.id.refresh); 
        }
        return super.onCreateOptionsMenu(inflater, menu, haveActionItems);
    }
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentLayout);
    }
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean menuHandled = false;
        int itemId = item.getItemId();
        switch (itemId) {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            menuHandled = true;
            break;
        case R.id.refresh:
            // Refresh saves the scroll position first, so the list returns to it once the expanded
            // playlist arrives.
            saveListPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            menuHandled = true;
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(ShuffleMode.SHUFFLE, null);
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                menuHandled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                menuHandled = true;
            }
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
                menuHandled = true;
            }
            break;
        case R.id.share: { 
            String text = "";
            // Prefers the service's title, ignoring the no_track text. For a stream the URI is
            // appended after a space, giving for example the listening_to text for the title
            // followed by the stream URI. Without a service track the playlist's current item is
            // described instead.
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getTitle();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, title);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isStream()) {
                    if (text.length() > 0) {
                        text = text + " "; 
                    }
                    text = text + currentItem.uri;
                }
            }
            else {
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildListeningText(playlist.getCurrentItem());
                }
            }
            if (text.length() == 0) {
                text = getString(R.string.listening_to, ActivityTitles.getTitle(this, parentClassIndex));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(intent);
            menuHandled = true;
            break;
        }
        case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            menuHandled = true;
            break;
        }
        if (!menuHandled) {
            menuHandled = super.onOptionsItemSelected(item);
        }
        return menuHandled;
    }
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case DIALOG_TRACK_INFO:
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or missing title shows the track_has_no_title text instead.
                    String title = (trackInfoTitle == null || trackInfoTitle.length() == 0 ? getString(R.string.track_has_no_title) : trackInfoTitle);
                    titleText.setText(title);
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading); 
                View artistLine = trackInfoView.findViewById(R.id.artist_line); 
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text); 
                // Artist, album, year, shoutcast and description each have a heading, a line and a
                // text view; a section with empty text is hidden as a whole, otherwise shown with
                // its text.
                if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading); 
                View albumLine = trackInfoView.findViewById(R.id.album_line); 
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text); 
                if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading); 
                View yearLine = trackInfoView.findViewById(R.id.year_line); 
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text); 
                if (trackInfoYear == null || trackInfoYear.length() == 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading); 
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line); 
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text); 
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading); 
                View descriptionLine = trackInfoView.findViewById(R.id.description_line); 
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text); 
                if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted so it runs after the dialog has laid out its
                        // content; scrolling earlier would have no height to scroll within.
                        if (scrollView != null) scrollView.post(new Runnable() { @Override public void run() { scrollView.scrollTo(0, trackInfoScrollY); } }); 
                    }
                }
            }
            break;
        case DIALOG_GETTING_TRACK_INFO:
            if (trackInfoItem != null) {
                final AudioItem item = trackInfoItem;
                if (item.source.isLive()) {
                    // A live URI equal to lastBadUri skips the network fetch and opens the dialog
                    // with empty metadata.
                    if (differsFromLastBadUri(item.uri)) {
                    	trackInfoItem = item;
                    	TaskCompletedListener<IcyMetadata> trackInfoListener = new TaskCompletedListener<IcyMetadata>() {
                    	    @Override
                       		public void onTaskCompleted(IcyMetadata data) {
                                showTrackInfoDialog(item, data);
                            }
                        };
                        MetadataLoadTask loadTask = new MetadataLoadTask(trackInfoListener);
                        trackInfoTask = loadTask;
                        // Besides the completion callback, the task also reports to a
                        // TrackInfoMetadataListener bound to this activity and item.
                        loadTask.setListener(new TrackInfoMetadataListener(this, item));
                        loadTask.execute(new String[]{item.uri});
                    }
                    else {
                        showTrackInfoDialog(item, IcyMetadata.empty());
                    }
                }
                else {
                	trackInfoItem = item;
                	TaskCompletedListener<IcyMetadata> trackInfoListener = new TaskCompletedListener<IcyMetadata>() {
                	    @Override
                   		public void onTaskCompleted(IcyMetadata data) {
                            showTrackInfoDialog(item, data);
                        }
                    };
                    if (item.isAsset()) {
                        AssetLoadTask loadTask = new AssetLoadTask(trackInfoListener);
                        trackInfoTask = loadTask;
                        try {
                        	String uri = item.uri;
                        	// Asset paths are relative to the playlist folder when one is set; for
                        	// example folder music and uri a.mp3 open music/a.mp3.
                        	String path = playlist != null ? playlist.folder : null;
                        	if (path != null && !"".equals(path)) { 
                        		uri = path + "/" + uri; 
                        	}
                            AssetFileDescriptor afd = getAssets().openFd(uri);
                            loadTask.execute(new AssetFileDescriptor[]{afd});
                        }
                        catch (IOException e) {
                            // If the asset cannot be opened, the load is dropped and the dialog
                            // opens with empty metadata; the change is posted so it runs after
                            // onPrepareDialog has returned.
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) handler.post(new Runnable() {
                                @Override
                                public void run() {
                                	removeDialog(DIALOG_GETTING_TRACK_INFO);
                                	showTrackInfoDialog(item, IcyMetadata.empty());
                                }
                            });
                        }
                    }
                    else {
                        StreamLoadTask loadTask = new StreamLoadTask(trackInfoListener);
                        trackInfoTask = loadTask;
                        loadTask.execute(new String[]{item.uri});
                    }
                }
            }
            else {
                // No item to load, as after a cancelled load, so the progress dialog is removed
                // through a post rather than during its own preparation.
                if (handler != null) handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
            break;
        default:
            break;
        }
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            int id;
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                ShuffleMode mode = getShuffleMode();
                id = (mode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            int id;
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                RepeatMode mode = getRepeatMode();
                id = R.id.repeat_mode_off;
                switch (mode) {
                case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }
                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case REQUEST_SET_RINGTONE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case REQUEST_SET_NOTIFICATION_SOUND:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case REQUEST_SET_ALARM_SOUND:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
        	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }
    @Override
	protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistManagerStatus status = Audio618854_PlaylistManager.getStatus(this);
            if (status == PlaylistManagerStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistManagerStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	super.onRestoreInstanceState(savedInstanceState);
    }
    @Override
    public void onResume() {
        super.onResume();
    }
    @Override
	public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View view = trackInfoView.findViewById(R.id.scrollview);
                if (view != null) {
                    trackInfoScrollY = view.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent("com.example.ceceli.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.example.ceceli.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent("com.example.ceceli.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.ceceli.broadcast.STATE_CHANGED");
            filter.addAction("com.example.ceceli.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.example.ceceli.broadcast.POSITION_CHANGED");
            filter.addAction("com.example.ceceli.broadcast.TRACK_CHANGED");
            filter.addAction("com.example.ceceli.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
            	localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.ceceli.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.example.ceceli.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
            	localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evrazo.mustafa.ceceli.Audio618854.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.evrazo.mustafa.ceceli.Audio618854.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.evrazo.mustafa.ceceli.Audio618854.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.evrazo.mustafa.ceceli.Audio618854.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.evrazo.mustafa.ceceli.Audio618854.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
            	localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Until the audio service connects this shows the idle state, with the no_track title and
        // disabled seek bar.
        refreshPlaybackUi();
    }
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio618854_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
        	localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
        	localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
        	localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideProgressIndicator();
    }
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }
    @Override
	protected void onUserLeaveHint() {
    }
    @Override
	protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
	@Override
	public void onBuildContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
            	menu.setHeaderTitle(item.title); 
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info); 
            }
            else {
            	menu.setHeaderTitle(R.string.audio_context_menu_title); 
            }
            if (ringtoneMenuEnabled && isPhoneDevice()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone); 
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound); 
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound); 
            }
            if (shareMenuEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share); 
            }
    	}
	}
	@Override
	public void onRowClicked(int position) {
        if (position < 0) return;
    	playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
	}
    /**
     * Before Android M no runtime write-settings grant exists, so writing counts as allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }
    /**
     * Builds the listening_to text. A titled item gets its artist, album and year in parentheses,
     * for example Song (Artist, Album), with the URI appended for streams; an untitled item uses
     * its URI. A null item yields the text wrapped around an empty string.
     */
    private String buildListeningText(AudioItem item) {
        String title = "";
        if (item != null) {
            title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                if (haveArtist || haveAlbum || haveYear) {
                    String description = title + " (";
                    if (haveArtist) {
                        description += artist;
                        if (haveAlbum) {
                            description += ", " + album;
                        }
                        if (haveYear) {
                            description += ", " + year;
                        }
                    }
                    else if (haveAlbum) {
                        description += album;
                        if (haveYear) {
                            description += ", " + year;
                        }
                    }
                    else if (haveYear) {
                        description += year;
                    }
                    description += ")";
                    title = description;
                }
                if (item.isStream()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title = title + item.uri;
                }
            }
            else {
                title = "";
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    title = item.uri;
                }
            }
        }
        title = getString(R.string.listening_to, title);
        return title;
    }
    /**
     * Only read-write mounted storage counts here, unlike the read-only case CacheSyncTask
     * accepts.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }
    /**
     * A missing TelephonyManager counts as a phone; only a phone type of NONE rules it out.
     */
    private boolean isPhoneDevice() {
        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }
    /**
     * A null URI returns false, so such a live item never triggers a metadata fetch.
     */
    private boolean differsFromLastBadUri(String uri) {
        return uri != null && !uri.equals(lastBadUri);
    }
    /**
     * False while the service is unbound or when there is no playlist; otherwise decided by
     * Playlist.matches against the service's playlist.
     */
    private boolean isPlayingThisPlaylist() {
        boolean result = false;
        if (audioService != null && playlist != null) {
            result = playlist.matches(audioService.getPlaylist());
        }
        return result;
    }
    /**
     * Places an empty playlist with the current id and modes in the manager's shared slot, then
     * asks the manager to fill it from the four resource arrays and save it; the result arrives as
     * PLAYLIST_EXPANDED and the spinner shows meanwhile.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.evrazo.mustafa.ceceli.Audio618854.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio618854_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = "Audio618854/playlist_0";
        builder.sourceType = Playlist.SourceType.AUTOMATIC; 
        builder.shuffleMode = getShuffleMode(); 
        builder.repeatMode = getRepeatMode(); 
        builder.className = getClass().getName();
        Audio618854_PlaylistManager.setSharedPlaylist(builder.build());
        intent.putExtra("com.evrazo.mustafa.ceceli.PlaylistManager.extra.FILES_RES_ID", R.array.Audio618854_track_files);
        intent.putExtra("com.evrazo.mustafa.ceceli.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio618854_track_titles);
        intent.putExtra("com.evrazo.mustafa.ceceli.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio618854_track_descriptions);
        intent.putExtra("com.evrazo.mustafa.ceceli.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio618854_track_types);
        intent.putExtra("com.evrazo.mustafa.ceceli.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.evrazo.mustafa.ceceli.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showProgressIndicator();
    }
    /**
     * The manager loads the saved file unless it is older than maxAgeMs; 0 asks for a load
     * whatever its age.
     */
    private void loadPlaylist(long maxAgeMs) {
        Intent intent = new Intent("com.evrazo.mustafa.ceceli.Audio618854.PlaylistManager.action.LOAD", null, this, Audio618854_PlaylistManager.class);
        intent.putExtra("com.evrazo.mustafa.ceceli.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.evrazo.mustafa.ceceli.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
        startService(intent);
    }
    // Hands a newly loaded playlist to the service, keeping the service's current track selected
    private void mergeServicePlaylist(Playlist newPlaylist) {
        // Does nothing while the service is unbound. When the activity's playlist and the
        // service's playlist differ field by field, the new playlist is handed over only if it
        // matches the service's playlist, and then its current index is set to the service's
        // current track.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareMerge();
                Playlist current = playlist;
                boolean same = true;
                if (current != servicePlaylist) {
                    // current is null only before a playlist exists; instanceof then fails and the
                    // two count as different.
                    if (current instanceof Playlist) {
                        if (!ObjectUtils.equals(servicePlaylist.sourceType, current.sourceType)
                                || !ObjectUtils.equals(servicePlaylist.playlistId, current.playlistId)
                                || !ObjectUtils.equals(servicePlaylist.className, current.className)
                                || !ObjectUtils.equals(servicePlaylist.folder, current.folder)
                                || !ObjectUtils.equals(servicePlaylist.shuffleMode, current.shuffleMode)
                                || !ObjectUtils.equals(servicePlaylist.loadSource, current.loadSource)
                                || !ObjectUtils.equals(servicePlaylist.repeatMode, current.repeatMode)
                                || !ObjectUtils.equals(servicePlaylist.name, current.name)
                                || !ObjectUtils.equals(servicePlaylist.items, current.items)
                                || !ObjectUtils.equals(servicePlaylist.shuffledItems, current.shuffledItems)) {
                            same = false;
                        }
                    }
                    else {
                        same = false;
                    }
                }
                if (!same) {
                    // An unrelated service playlist is left in place and the method returns before
                    // setPlaylist.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own current index is kept when its item is the service's
                    // current item. Otherwise the current item is searched in the new playlist,
                    // first by equals and then by URI ignoring case; no match leaves index -1 and
                    // the new playlist's index unchanged.
                    if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        index = -1;
                        if (currentItem != null) {
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int i = 0; i < size; i++) {
                                    if (currentItem.equals(newPlaylist.items.get(i))) {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                String uri = currentItem.uri;
                                if (newPlaylist.items != null && uri != null) {
                                    int size = newPlaylist.items.size();
                                    for (int i = 0; i < size; i++) {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied into the new playlist before the
                // hand-over.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }
    private void refreshModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }
    /**
     * Moves the cursor to index, then starts that track through the service when the adapter has
     * an item there. Without a bound service only the cursor moves.
     */
    private void playTrackAt(int index) {
    	if (playlist != null) {
    		playlist.setCurrentIndex(index);
    	}
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if ((item != null) && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.example.ceceli.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes refreshPlaybackUi set the title from the
            // service again.
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            }
            else {
                refreshPlaybackUi();
            }
        }
    }
    /**
     * Stores the first fully visible row, with 0 when none is, plus the playlist's player state
     * and current index; commit writes synchronously.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor prefsEditor = settings.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", listIndex); 
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }
    /**
     * Scrolls back to the row saved by saveListPosition, or to the top when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int listIndex = settings.getInt("listIndex", 0); 
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }
    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
     * scroll position. Auto-play starts only when the service is active, or paused on a different
     * playlist; an auto-play request is consumed either way.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition(); 
        if (playlist != null && audioService != null) {
            boolean matches = false;
            if (autoPlayTrack >= 0) {
                matches = playlist.matches(audioService.getPlaylist());
                if (audioService.isActive() || (audioService.isPaused() && !matches)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayPending){
                matches = playlist.matches(audioService.getPlaylist());
                if (audioService.isActive() || (audioService.isPaused() && !matches)) {
                    playTrackAt(0);
                }
            }
            else {
            	// No auto-play was requested, so autoPlayPending is left as it is.
            	return;
            }
            autoPlayPending = false;
        }
    }
    /**
     * The shared playlist is set before the intent is sent, because the manager saves whatever
     * sits in that slot.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.evrazo.mustafa.ceceli.Audio618854.PlaylistManager.action.SAVE", null, this, Audio618854_PlaylistManager.class);
        intent.putExtra("com.evrazo.mustafa.ceceli.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio618854_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }
    /**
     * The pause button replaces play only when playback is reported and this playlist is the one
     * playing.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    /**
     * Looks the seek bar up again if onStop dropped it, then zeroes it and the elapsed time.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }
    /**
     * Re-reads the seek bar and mirrors the service when this playlist is playing: max from the
     * duration, position, both time labels and a fresh seek listener. Otherwise everything is
     * disabled, zeroed and titled no_track.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            boolean playingPlaylist = audioService != null && isPlayingThisPlaylist();
            if (playingPlaylist) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // The title is replaced only when no title view is cached, no status exists or
                    // the status is no_track, so text such as an error message stays.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTitle());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    duration = audioService.getDuration();
                    // A duration of -1 is shown as 0:00.
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } 
                    else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // A drag moves playback only while this playlist plays, but the elapsed-time label
                // follows the thumb whenever the service is bound.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }
    /**
     * OFF shows the plain repeat icon dimmed, ONE_TRACK the repeat-one icon in the active color,
     * ALL_TRACKS the plain icon in the active color; an unknown mode looks like OFF.
     */
    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (mode) {
            case OFF:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
                imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }
    /**
     * SHUFFLE only recolors the button and keeps its current drawable; SEQUENTIAL and any other
     * mode reset the icon and dim it.
     */
    private void updateShuffleIndicator(ShuffleMode mode) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
            case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }
    /**
     * The stored name defaults to SEQUENTIAL, so the result is null only when no preferences
     * object is available; a stored name that is no constant makes valueOf throw.
     */
    private ShuffleMode loadShuffleMode() {
        ShuffleMode mode = null;
        SharedPreferences settings = getModePreferences();
        if (settings != null) {
            String modeName = settings.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            mode = ShuffleMode.valueOf(modeName);
        }
        return mode;
    }
    private RepeatMode loadRepeatMode() {
        RepeatMode mode = null;
        SharedPreferences settings = getModePreferences();
        if (settings != null) {
            String modeName = settings.getString("REPEAT_MODE", RepeatMode.OFF.name());
            mode = RepeatMode.valueOf(modeName);
        }
        return mode;
    }
    /**
     * The saved preference wins; the playlist, then the service default, then SEQUENTIAL apply
     * only when loadShuffleMode returned null.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getDefaultShuffleMode();
            }
            else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }
    private RepeatMode getRepeatMode() {
        RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getDefaultRepeatMode();
            }
            else {
                mode = RepeatMode.OFF;
            }
        }
        return mode;
    }
    /**
     * Both modes live in one private preferences file, separate from the per-activity preferences
     * used for the list position.
     */
    private SharedPreferences getModePreferences() {
        return this.getSharedPreferences("com.example.ceceli.AudioActivity", MODE_PRIVATE);
    }
    /**
     * Applies the mode to the activity's playlist and, when bound, to the service's playlist, then
     * updates the indicator, persists the mode and shows statusMessage if any.
     */
    private void setShuffleMode(ShuffleMode mode, String statusMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                // Reuse the activity's shuffle order when it fits the service playlist
                boolean copied = false;
                // For example, 10 shuffled items in the activity and 10 service items reuse the
                // same order; 10 against 12 reshuffles the service playlist instead. An empty
                // service list also takes the copy.
                if (playlist != null && playlist.shuffledItems != null &&
                    (servicePlaylist.items == null || servicePlaylist.items.size() == 0 || playlist.shuffledItems.size() == servicePlaylist.items.size())) {
                    servicePlaylist.shuffledItems = new ArrayList<>(playlist.shuffledItems);
                    copied = true;
                }
                if (!copied) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences settings = getModePreferences();
        if (settings != null) {
            SharedPreferences.Editor prefsEditor = settings.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                prefsEditor.commit();
            }
        }
        if (statusMessage != null && statusMessage.length() > 0) {
            showToast(statusMessage);
        }
    }
    /**
     * Repeat goes to the service through its setter and to the activity's playlist directly, then
     * is shown, persisted and announced.
     */
    private void setRepeatMode(RepeatMode mode, String statusMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences settings = getModePreferences();
        if (settings != null) {
            SharedPreferences.Editor prefsEditor = settings.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }
        if (statusMessage != null && statusMessage.length() > 0) {
            showToast(statusMessage);
        }
    }
    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }
    /**
     * Posts the first tick after one interval; the running flag keeps a second call from posting a
     * parallel chain of ticks.
     */
    private void startBlink() {
        if (blinkTimer != null) {
            BlinkTimer timer = blinkTimer;
            if (!timer.running) {
                timer.handler.postDelayed(timer.tick, timer.interval);
                timer.running = true;
            }
        }
    }
    /**
     * Stops blinking and makes the elapsed time visible again; skipped while the time view has not
     * been looked up.
     */
    private void resetBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.reset();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    /**
     * statusText is updated even when no title view exists, so later comparisons see the intended
     * title.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }
    /**
     * Yields audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_" + "event";
    }
    /**
     * Keeps the request and asks for confirmation; OK opens the system write-settings page for
     * this package with REQUEST_CHANGE_SETTINGS, and cancel or dismiss clear the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        String text = getString(R.string.write_settings_permission_request);
        showConfirmDialog(text,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        startActivityForResult(intent, REQUEST_CHANGE_SETTINGS);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    default:
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    permissionRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }
    /**
     * With storage permission already granted the sound is set at once and the pending request
     * cleared. Otherwise a rationale dialog is shown first when the system asks for one, or the
     * permission is requested directly; requestCode returns in onRequestPermissionsResult.
     */
    private void requestRingtonePermission(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_SET_NOTIFICATION_SOUND:
                setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_SET_ALARM_SOUND:
                setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
        else {
            boolean showExplanation = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (showExplanation) {
                String text = getString(R.string.file_save_permission_request);
                showConfirmDialog(text,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio618854.this, new String[]{
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                    },
                                    permissionRequestCode
                                );
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            permissionRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                );
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
    }
    /**
     * Both buttons share one listener, which tells them apart by the which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);
        builder.create().show();
    }
    /**
     * Checks in order: mounted storage, a playlist, a valid index, a non-live item, and a phone
     * for the ringtone type. Each failure shows a toast; otherwise SetRingtoneService receives the
     * item, folder and ringtone type.
     */
    private void setRingtoneOrSound(int index, int ringtoneType) {
    	if (isExternalStorageMounted()) {
	    	if (playlist != null) {
	    		AudioItem item = null;
		        if (playlist.isValidIndex(index)) {
	                item = playlist.getItem(index);
		        }
	            if (item != null) {
	                if (item.source.isLive()) {
	                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	                    return;
	                }
	                if (!isPhoneDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
	                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
	                    return;
	                }
	                Intent intent = new Intent(this, SetRingtoneService.class);
	                intent.putExtra("com.example.ceceli.SetRingtoneService.AUDIO_ITEM", item);
	                intent.putExtra("com.example.ceceli.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
	                intent.putExtra("com.example.ceceli.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
	                startService(intent);
	            }
	            else {
	                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	            }
	    	}
	    	else {
	            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	    	}
    	}
    	else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    	}
    }
    /**
     * Only the three RingtoneManager types used here have names; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
    	int resId;
        switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
        	resId = R.string.ringtone;
        	break;
        case RingtoneManager.TYPE_NOTIFICATION:
        	resId = R.string.notification_sound;
        	break;
        case RingtoneManager.TYPE_ALARM:
        	resId = R.string.alarm_sound;
        	break;
        default:
        	throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType)); 
        }
        return getString(resId);
    }
    /**
     * Empty or null messages are ignored; the shared toast is created once with empty text and
     * reused.
     */
    private void showToast(String message) {
    	if (message != null && message.length() > 0) {
	    	if (toast == null) {
	    		toast = Toast.makeText(this, "", Toast.LENGTH_SHORT); 
	    	}
	        if (toast != null) {
		        toast.setText(message);
		        toast.show();
	        }
    	}
    }
    // A textColor of -1 means the color is taken from the toolbar theme
    private void applyThemeColors(int textColor) {
    	// activeColor keeps its previous value when no toolbar theme attribute is found.
    	// inactiveColor is the dimmed active color, or equal to it without a theme; controls and
    	// labels take the active color while both indicators start dimmed.
    	if (textColor == -1) {
	        int toolbarResId = ThemeUtils.findThemeAttr(this, R.attr.toolbar_theme);
	        if (toolbarResId != 0) {
	            int toolbarTheme = ThemeUtils.getThemeStyle(this, toolbarResId);
	            activeColor = ThemeUtils.getPrimaryColor(toolbarTheme);
	        }
    	}
    	else {
    		activeColor = textColor;
    	}
	    inactiveColor = activeColor;
        int toolbarResId = ThemeUtils.findThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarResId != 0) {
            int toolbarTheme = ThemeUtils.getThemeStyle(this, toolbarResId);
            inactiveColor = ThemeUtils.getDimmedColor(toolbarTheme, activeColor);
        }

        ImageView toggleView = (ImageView)findViewById(R.id.play);
        if (toggleView != null) {
            toggleView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        toggleView = (ImageView)findViewById(R.id.pause);
        if (toggleView != null) {
            toggleView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        toggleView = (ImageView)findViewById(R.id.prev);
        if (toggleView != null) {
            toggleView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        toggleView = (ImageView)findViewById(R.id.next);
        if (toggleView != null) {
            toggleView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (indicatorView != null) {
            indicatorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        indicatorView = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicatorView != null) {
            indicatorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }
    /**
     * Artist, album and year are reset to empty here. Null metadata or the IcyMetadata.empty()
     * instance, compared by identity, gives the plain item title; otherwise the stream title
     * follows after a blank line and the shoutcast section lists status, listeners, peak, maximum
     * and bitrate on separate lines.
     */
    void showTrackInfo(AudioItem item, IcyMetadata metadata) {
        trackInfoAlbum = "";
        trackInfoArtist = "";
        trackInfoYear = "";
        trackInfoShoutcast = "";
        if (metadata == null || metadata == IcyMetadata.empty()) { 
            trackInfoTitle = item.title;
        }
        else {
            final String newLine = System.getProperty("line.separator");
            if (metadata.getStreamTitle().length() > 0) { 
                trackInfoTitle = item.title + newLine + newLine + metadata.getStreamTitle(); 
            }
            else {
                trackInfoTitle = item.title;
            }

           	// A nonzero online field selects the online wording.
           	trackInfoShoutcast += getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine;
            trackInfoShoutcast += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newLine;
            trackInfoShoutcast += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine;
            trackInfoShoutcast += getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine;
            trackInfoShoutcast += getString(R.string.metadata_bitrate, metadata.bitrate);
        }
        trackInfoDescription = item.description;
    }
    /**
     * Blanks the track-info fields and forgets the scroll position.
     */
    void clearTrackInfo() {
        trackInfoTitle = "";
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = "";
        trackInfoDescription = "";
        trackInfoScrollY = 0;
    }
    /**
     * Scrolls the track-info view to the kept scroll position.
     */
    void refreshTrackInfoViews() {
        if (trackInfoView != null) {
            trackInfoView.findViewById(R.id.scrollview).scrollTo(0, trackInfoScrollY);
        }
    }
    /**
     * While track info shows, puts the fields into the track-info view and hides the sections
     * that have nothing to show.
     */
    void updateTrackInfoPanel() {
        if (!showingTrackInfo || trackInfoView == null) {
            return;
        }
        ((TextView)trackInfoView.findViewById(R.id.title_text)).setText(trackInfoTitle);
        // texts[i] and sections[i] describe the same section, and the third id of each row is the
        // text view that receives the text.
        String[] texts = {trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription};
        int[][] sections = {
            {R.id.artist_heading, R.id.artist_line, R.id.artist_text},
            {R.id.album_heading, R.id.album_line, R.id.album_text},
            {R.id.year_heading, R.id.year_line, R.id.year_text},
            {R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text},
            {R.id.description_heading, R.id.description_line, R.id.description_text}
        };
        for (int i = 0; i < texts.length; i++) {
            boolean show = texts[i] != null && texts[i].length() > 0;
            for (int id : sections[i]) {
                trackInfoView.findViewById(id).setVisibility(show ? View.VISIBLE : View.GONE);
            }
            ((TextView)trackInfoView.findViewById(sections[i][2])).setText(texts[i]);
        }
    }
    /**
     * Clears the task and item at once so a cancel finds nothing to stop, then posts the switch
     * from the progress dialog to the track-info dialog with the scroll reset to the top.
     */
    private void showTrackInfoDialog(final AudioItem item, final IcyMetadata metadata) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(DIALOG_GETTING_TRACK_INFO);
                showTrackInfo(item, metadata);
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
                differsFromLastBadUri(item.uri);
            }
        });
    }
    /**
     * Collapses the spinner if the refresh item exists and drops any spinner request still waiting
     * for the menu.
     */
    private void hideProgressIndicator() {
    	if (refreshItem != null) {
    		refreshItem.collapseActionView();
    	}
	    startProgressWhenActionReady = false;
    }
    /**
     * The spinner lives on the refresh menu item. When that item is not created yet,
     * startProgressWhenActionReady records the request and onCreateOptionsMenu starts the spinner.
     */
    private void showProgressIndicator() {
    	if (refreshItem != null) {
    		refreshItem.expandActionView();
    		startProgressWhenActionReady = false;
    	}
    	else {
    		// The refresh action is not there yet; start the spinner once the menu is created
    		startProgressWhenActionReady = true;
    	}
    }

}
