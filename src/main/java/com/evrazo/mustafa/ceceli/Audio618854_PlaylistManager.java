/*
 * Runs playlist load, expand and save requests one at a time on the worker thread of an
 * IntentService, dispatching on the intent's action in onHandleIntent. Each step records a status
 * through setStatus, which persists it in private shared preferences, so the static status queries
 * can report progress to other components. Results go out as local broadcasts. A loaded or
 * expanded playlist is kept in a static field for the next expand or save request and for readers
 * of getSharedPlaylist. A cancel request is caught in onStartCommand on the main thread, which
 * flags the work in progress and stops the service; the volatile fields carry that state between
 * the two threads.
 */
package com.evrazo.mustafa.ceceli;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio618854_PlaylistManager extends IntentService {
  /**
   * Static so it outlives each service instance: LOAD and EXPAND set it, while EXPAND and SAVE
   * read it as their input.
   */
  private static Playlist sharedPlaylist;

  private volatile Playlist.PlaylistFile playlistFile;
  private volatile Playlist.PlaylistExpander playlistExpander;
  private volatile boolean cancelled;
  /**
   * Kept in memory as well as in preferences because broadcastError and the not-loaded broadcast
   * read the latest status name from here.
   */
  private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;

  private LocalBroadcastManager localBroadcastManager;

  public Audio618854_PlaylistManager() {
    super("Audio618854_PlaylistManager");
  }

  /**
   * A max age of 0 turns off the staleness check in loadPlaylist, whereas an intent with no age
   * extra gets one day from onHandleIntent.
   */
  static Intent createLoadIntent(final Context context, final String filename) {
    final Intent    intent = new Intent("com.evrazo.mustafa.ceceli.Audio618854.PlaylistManager.action.LOAD", null, context, Audio618854_PlaylistManager.class);

    intent.putExtra("com.evrazo.mustafa.ceceli.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.evrazo.mustafa.ceceli.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
    Playlist                    playlist = null;
    PlaylistManagerStatus    status = null;

    // Stored in the field before loading so a cancel from onStartCommand or onDestroy can mark
    // this file as cancelled while load runs.
    playlistFile = new Playlist.PlaylistFile();

    if (playlistFile != null) {
      final long  now = System.currentTimeMillis();

      try {
        playlistFile.load(this, filename);

        // A file reported finished or already in the LOADED state yields no playlist; only other
        // states go on to build one.
        if (playlistFile.isFinished() || playlistFile.state == Playlist.PlaylistFile.State.LOADED) {
        }
        else {
          // Example: with a one-day maximum, a timestamp 25 hours old gives an age above the limit
          // and the STALE status.
          final long  age = now - playlistFile.timestamp;

          // A positive maximum age rejects playlists that are too old or dated in the future.
          if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
            setStatus(PlaylistManagerStatus.STALE);
            return null;
          }

          playlist = new Playlist(playlistFile, this);
          setStatus(PlaylistManagerStatus.FRESH);
          // The audio service receives the new playlist before onHandleIntent sends the loaded
          // broadcast.
          AudioService.updatePlaylist(playlist);
        }
        return playlist;
      }
      catch (final FileNotFoundException fe) { status = PlaylistManagerStatus.NOT_FOUND; }
      catch (final IOException e) {
        e.printStackTrace();
        status = PlaylistManagerStatus.ERROR_LOADING;
      }
      // Both exceptions end here: NOT_FOUND or ERROR_LOADING is recorded and null returned, which
      // onHandleIntent reports as PLAYLIST_NOT_LOADED carrying that status.
      setStatus(status);
    }
    return playlist;
  }

  /**
   * Reads the persisted status, so it reflects the last setStatus call even after the service has
   * stopped; a missing key gives UNKNOWN.
   */
  static PlaylistManagerStatus getStatus(final ContextWrapper cw) {
    PlaylistManagerStatus     status = PlaylistManagerStatus.UNKNOWN;
    SharedPreferences         prefs = null;

    prefs = cw.getSharedPreferences("com.evrazo.mustafa.ceceli.Audio618854.PlaylistManager", Context.MODE_PRIVATE);

    if (prefs != null) {
      if (prefs != null && prefs.contains("STATUS")) {
        status = PlaylistManagerStatus.valueOf(
                    prefs.getString(
                        "STATUS",
                        PlaylistManagerStatus.UNKNOWN.name()
                    )
                 );
      }
    }

    return status;
  }

  public static String getPrefix() {
    return "com.evrazo.mustafa.ceceli.Audio618854.PlaylistManager.";
  }

  static void setSharedPlaylist(final Playlist set) {
    sharedPlaylist = set;
  }

  /**
   * Writes a playlist to the named file and reports the outcome. Success gives SAVED with a
   * PLAYLIST_SAVED broadcast. A null playlist, a null or empty name, or an IOException gives
   * ERROR_SAVING with an error broadcast.
   */
  private void savePlaylist(final Playlist source, final String filename) {
    Playlist.PlaylistFile    pf = null;

    if (source == null || filename == null || "".equals(filename)) {
      // Status is set before broadcastError because the error broadcast copies its status extra
      // from the field.
      setStatus(PlaylistManagerStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    else {
      setStatus(PlaylistManagerStatus.SAVING);
    }

    // The field holds the saving file so a cancel from onStartCommand can reach it; onDestroy
    // leaves it alone while status is SAVING.
    playlistFile = new Playlist.PlaylistFile(source);
    pf = playlistFile;

    if (pf == null) {
      return;
    }

    try {
      pf.save(this, filename);
      setStatus(PlaylistManagerStatus.SAVED);
      broadcastPlaylistSaved(filename);
    }
    catch (final IOException e) {
      e.printStackTrace();
      setStatus(PlaylistManagerStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  /**
   * Every status change goes through here, keeping the field and the stored value in step.
   */
  private void setStatus(final PlaylistManagerStatus set) {
    status = set;
    saveStatus("STATUS", set);
  }

  private void broadcastPlaylistSaved(final String filename) {
    final Intent    intent = new Intent();

    intent.setAction("com.evrazo.mustafa.ceceli.Audio618854.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.evrazo.mustafa.ceceli.PlaylistManager.extra.FILENAME", filename);
    localBroadcastManager.sendBroadcast(intent);
  }

  private void saveStatus(final String whatKey, final PlaylistManagerStatus set) {
    final SharedPreferences           prefs = getSharedPreferences("com.evrazo.mustafa.ceceli.Audio618854.PlaylistManager", Context.MODE_PRIVATE);
    SharedPreferences.Editor    editor = null;

    if (prefs == null) {
      return;
    }
    else {
      editor = prefs.edit();

      if (editor == null) {
      }
      else {
        editor.putString(whatKey, set.name());
        // commit writes synchronously, so a status query made right after sees the new value.
        editor.commit();
      }
    }
  }

  /**
   * Either id may be null and is then left out of the intent; the status extra is always included.
   */
  private void broadcastError(final String filename, final String playlistId) {
    final Intent    intent = new Intent();

    intent.setAction("com.evrazo.mustafa.ceceli.Audio618854.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.evrazo.mustafa.ceceli.PlaylistManager.extra.STATUS", this.status.name());

    if (filename != null) {
      intent.putExtra("com.evrazo.mustafa.ceceli.PlaylistManager.extra.FILENAME", filename);
    }

    if (playlistId != null) {
      intent.putExtra("com.evrazo.mustafa.ceceli.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }

    localBroadcastManager.sendBroadcast(intent);
  }

  static Playlist getSharedPlaylist() {
    return sharedPlaylist;
  }

  /**
   * These checks read the persisted status through getStatus, so they need only a context wrapper,
   * not a running service.
   */
  static boolean isExpanding(final ContextWrapper cw) {
    return (getStatus(cw) == PlaylistManagerStatus.EXPANDING);
  }

  static boolean isLoadingOrExpanding(final ContextWrapper cw) {
    final PlaylistManagerStatus     status = getStatus(cw);

    return (status == PlaylistManagerStatus.LOADING || status == PlaylistManagerStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(final ContextWrapper cw) {
    final PlaylistManagerStatus     status = getStatus(cw);

    return (status == PlaylistManagerStatus.SAVING || status == PlaylistManagerStatus.EXPANDING);
  }

  @Override public void onCreate() {
    super.onCreate();
    // Set in onCreate, which runs before any onHandleIntent, so every broadcast path has a
    // manager.
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override public void onDestroy() {
    // Destroying the service marks a loading or saving file as cancelled unless the status is
    // SAVING, and cancels an expander that is still running or waiting.
    if (status != PlaylistManagerStatus.SAVING && playlistFile != null && (playlistFile.state == Playlist.PlaylistFile.State.LOADING || playlistFile.state == Playlist.PlaylistFile.State.SAVING)) {
      playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
    }

    if (playlistExpander != null && (playlistExpander.state == Playlist.PlaylistExpander.State.RUNNING || playlistExpander.state == Playlist.PlaylistExpander.State.WAITING)) {
      playlistExpander.cancel();
    }
    super.onDestroy();
  }

  @Override protected void onHandleIntent(final Intent intent) {
    Resources               resources = null;

    if (intent != null) {
      final String  action = intent.getAction();

      if ("com.evrazo.mustafa.ceceli.Audio618854.PlaylistManager.action.LOAD".equals(action)) {
        setStatus(PlaylistManagerStatus.LOADING);

        final String fn = intent.getStringExtra("com.evrazo.mustafa.ceceli.PlaylistManager.extra.FILENAME");
        final long   maxAge = intent.getLongExtra("com.evrazo.mustafa.ceceli.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

        // A null or empty filename is reported as ERROR_LOADING without touching any file.
        if (fn != null && !"".equals(fn)) {
          final Playlist  pl = loadPlaylist(fn, maxAge);

          // Any of three signals counts as cancellation: the flag set by onStartCommand, a file
          // reporting itself finished, or an expander reporting done.
          if (cancelled || (playlistFile != null && playlistFile.isFinished()) || (playlistExpander != null && playlistExpander.isDone())) {
            setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
            broadcastError(fn, null);
          }
          else {
            if (pl != null) {
              Intent    broadcast;

              if (pl != null) {
                broadcast = new Intent();
                broadcast.setAction("com.evrazo.mustafa.ceceli.Audio618854.PlaylistManager.broadcast.PLAYLIST_LOADED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // The static field is updated before the broadcast goes out, so a receiver calling
                // getSharedPlaylist sees the new playlist.
                sharedPlaylist = pl;
                broadcast.putExtra("com.evrazo.mustafa.ceceli.PlaylistManager.extra.FILENAME", fn);
                broadcast.putExtra("com.evrazo.mustafa.ceceli.PlaylistManager.extra.PLAYLIST_ID", pl.playlistId);
                localBroadcastManager.sendBroadcast(broadcast);
              }
            }
            else {
              final Intent  broadcast = new Intent();

              broadcast.setAction("com.evrazo.mustafa.ceceli.Audio618854.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              // The status extra tells receivers why no playlist came back, for example STALE,
              // NOT_FOUND or ERROR_LOADING.
              broadcast.putExtra("com.evrazo.mustafa.ceceli.PlaylistManager.extra.STATUS", status.name());
              broadcast.putExtra("com.evrazo.mustafa.ceceli.PlaylistManager.extra.FILENAME", fn);
              localBroadcastManager.sendBroadcast(broadcast);
            }
          }
        }
        else {
          setStatus(PlaylistManagerStatus.ERROR_LOADING);
          broadcastError(fn, null);
        }
      }
      else if ("com.evrazo.mustafa.ceceli.Audio618854.PlaylistManager.action.EXPAND".equals(action)) {
        Playlist                    expanded = null;
        setStatus(PlaylistManagerStatus.EXPANDING);

        // Expansion starts from the current shared playlist; with none, the request ends as
        // ERROR_EXPANDING with no ids in the broadcast.
        final Playlist                container = sharedPlaylist;
        final String              playlistId = (container != null) ? container.playlistId : null;

        if (container != null) {
          // Each extra names a string-array resource, and the four arrays are passed together to
          // addEntries.
          final int       resInFiles = intent.getIntExtra("com.evrazo.mustafa.ceceli.PlaylistManager.extra.FILES_RES_ID", 0);
          final int       resInTitles = intent.getIntExtra("com.evrazo.mustafa.ceceli.PlaylistManager.extra.TITLES_RES_ID", 0);
          final int       resInDescriptions = intent.getIntExtra("com.evrazo.mustafa.ceceli.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          final int       resInTrackTypes = intent.getIntExtra("com.evrazo.mustafa.ceceli.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          // Saving needs the SAVE_AFTER_EXPANDING flag and a filename that is not empty. A missing
          // filename passes this test and is then refused by savePlaylist with ERROR_SAVING.
          final boolean   save = (!"".equals(intent.getStringExtra("com.evrazo.mustafa.ceceli.PlaylistManager.extra.FILENAME")) && intent.getBooleanExtra("com.evrazo.mustafa.ceceli.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

          if (cancelled) {
            setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
            broadcastError(null, container.playlistId);
          }
          else {
            if (container != null) {
              resources = getResources();
              if (resources != null) {
                // Held in the field so onStartCommand and onDestroy can cancel it while entries
                // are added.
                playlistExpander = new Playlist.PlaylistExpander(container.playlistId, container.ownerId);
                if (playlistExpander != null) {
                  final String[]    inFiles = resources.getStringArray(resInFiles);
                  final String[]    inTitles = resources.getStringArray(resInTitles);
                  final String[]    inDescriptions = resources.getStringArray(resInDescriptions);
                  final String[]    inTrackTypes = resources.getStringArray(resInTrackTypes);

                  // The expanded playlist keeps the container's id, owner, title, genre, category
                  // and region.
                  playlistExpander.title = container.title;
                  playlistExpander.genre = container.genre;
                  playlistExpander.category = container.category;
                  playlistExpander.region = container.region;
                  expanded = playlistExpander.addEntries(inFiles, inTitles, inDescriptions, inTrackTypes).build();
                }
              }
            }
          }

          // An expander that reports done at this point is treated as cancelled, and the built
          // playlist is dropped.
          if (playlistExpander != null && playlistExpander.isDone()) {
            setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else {
            if (expanded != null) {
              setStatus(PlaylistManagerStatus.EXPANDED);
              // The service and the receivers get the expanded playlist.
              AudioService.replacePlaylist(expanded);

              if (expanded != null) {
                final Intent  broadcast = new Intent();

                broadcast.setAction("com.evrazo.mustafa.ceceli.Audio618854.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                sharedPlaylist = expanded;
                broadcast.putExtra("com.evrazo.mustafa.ceceli.PlaylistManager.extra.PLAYLIST_ID", expanded.playlistId);
                localBroadcastManager.sendBroadcast(broadcast);
              }

              // Saving runs only after the service replacement and the expanded broadcast, so a
              // save failure is reported on its own and the expansion stands.
              if (save) {
                savePlaylist(expanded, intent.getStringExtra("com.evrazo.mustafa.ceceli.PlaylistManager.extra.FILENAME"));
              }
            }
            else {
              setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
              broadcastError(null, playlistId);
            }
          }
        }
        else {
          setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if ("com.evrazo.mustafa.ceceli.Audio618854.PlaylistManager.action.SAVE".equals(action)) {
        // savePlaylist sets SAVING again, then SAVED or ERROR_SAVING, working on whatever the
        // shared playlist holds, which may be null.
        setStatus(PlaylistManagerStatus.SAVING);
        savePlaylist(sharedPlaylist, intent.getStringExtra("com.evrazo.mustafa.ceceli.PlaylistManager.extra.FILENAME"));
      }
      else if ("com.evrazo.mustafa.ceceli.Audio618854.PlaylistManager.action.CANCEL".equals(action)) {
      }
    }
  }

  /**
   * CANCEL is handled here on the main thread because onHandleIntent works through intents in
   * order and would reach it only after the current request ends.
   */
  @Override public int onStartCommand(final Intent intent, final int flags, int startId) {
    if (intent != null) {
      final String    action = intent.getAction();

      if ("com.evrazo.mustafa.ceceli.Audio618854.PlaylistManager.action.CANCEL".equals(action)) {
        // The LOAD and EXPAND paths check this flag after their work returns.
        cancelled = true;
        if (playlistFile != null) {
          playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
        }
        if (playlistExpander != null) {
          playlistExpander.cancel();
        }
        // Stopping the service leads to onDestroy, which applies its own cancellation to the file
        // and the expander.
        stopSelf();
      }
    }

    // Every intent, CANCEL included, is still handed to IntentService for queueing.
    return super.onStartCommand(intent, flags, startId);
  }
}
