package com.evrazo.mustafa.ceceli;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current position, played in order or shuffled and repeated as
 * its modes say.
 */
public class Playlist {

    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    /** Why the playlist moves on: the listener asked, or the track finished. */
    public enum AdvanceTrigger {
        MANUAL, COMPLETION
    }

    /** Where the tracks were chosen: by the app itself from its track lists. */
    public enum SourceType {
        AUTOMATIC
    }

    String playlistId;
    String ownerId;
    String title;
    String genre;
    String category;
    String region;
    String className;
    String folder;
    String name;
    SourceType sourceType;
    Builder.LoadSource loadSource;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Play order in SEQUENTIAL mode; shuffledItems holds indexes into this list.
     */
    List<AudioItem> items = new ArrayList<>();
    /** Item indexes in shuffled play order. */
    List<Integer> shuffledItems;
    AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    /**
     * Starts at 0 and changes only to a valid index, so an empty playlist keeps 0 and
     * getCurrentIndex reports -1.
     */
    private int currentIndex;

    private Playlist() {
    }

    /**
     * The playlist that a loaded file holds; the file then counts as LOADED, so it gives no
     * second playlist.
     */
    Playlist(final PlaylistFile file, final Context context) throws IOException {
        try {
            final JSONObject json = file.data;
            // Keys missing from the file read back as null: toJson writes a null field by putting
            // null, which leaves the key out.
            playlistId = json.optString("playlistId", null);
            ownerId = json.optString("ownerId", null);
            title = json.optString("title", null);
            genre = json.optString("genre", null);
            category = json.optString("category", null);
            region = json.optString("region", null);
            className = json.optString("className", null);
            folder = json.optString("folder", null);
            name = json.optString("name", null);
            // These two are optional because toJson leaves them out when null; shuffleMode and
            // repeatMode must be present, or getString throws.
            sourceType = json.has("sourceType") ? SourceType.valueOf(json.getString("sourceType")) : null;
            loadSource = json.has("loadSource") ? Builder.LoadSource.valueOf(json.getString("loadSource")) : null;
            shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            final JSONArray tracks = json.getJSONArray("items");
            for (int i = 0; i < tracks.length(); i++) {
                final JSONObject track = tracks.getJSONObject(i);
                // uri and source are required. The other fields use optString with no fallback, so
                // a field saved as null comes back as "", not null.
                final AudioItem item = new AudioItem(track.getString("uri"), track.optString("title"),
                        track.optString("description"), AudioItem.Source.valueOf(track.getString("source")));
                item.artist = track.optString("artist");
                item.album = track.optString("album");
                item.year = track.optString("year");
                items.add(item);
            }
            // A missing index reads as 0, and an index past the tracks is ignored, which leaves
            // the current index at 0.
            setCurrentIndex(json.optInt("currentIndex"));
        } catch (final JSONException | IllegalArgumentException e) {
            throw new IOException("Bad playlist file", e);
        }
        // Reached only after a full parse; a bad file leaves the file's state unchanged.
        file.state = PlaylistFile.State.LOADED;
    }

    /**
     * Fields that are null drop out of the JSON, because put with a null value removes the key.
     */
    private JSONObject toJson() throws JSONException {
        final JSONArray tracks = new JSONArray();
        for (final AudioItem item : items) {
            tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                    .put("description", item.description).put("artist", item.artist).put("album", item.album)
                    .put("year", item.year).put("source", item.source.name()));
        }
        return new JSONObject().put("playlistId", playlistId).put("ownerId", ownerId).put("title", title)
                .put("genre", genre).put("category", category).put("region", region).put("className", className)
                .put("folder", folder).put("name", name)
                .put("sourceType", sourceType != null ? sourceType.name() : null)
                .put("loadSource", loadSource != null ? loadSource.name() : null)
                .put("shuffleMode", shuffleMode.name()).put("repeatMode", repeatMode.name())
                .put("currentIndex", currentIndex).put("items", tracks);
    }

    /** True when the app's files folder holds a saved playlist (a JSON file). */
    static boolean hasSaved(final Context context) {
        // Any .json file counts, whatever its name.
        for (final String file : context.fileList()) {
            if (file.endsWith(".json")) {
                return true;
            }
        }
        return false;
    }

    /** Playlists keep no shared state between merges, so there is nothing to prepare. */
    static void prepareMerge() {
    }

    /** The same playlist: the same id, whatever its tracks and position. */
    boolean matches(final Playlist other) {
        // A null id never matches, not even another null id.
        return other != null && playlistId != null && playlistId.equals(other.playlistId);
    }

    int size() {
        return items.size();
    }

    boolean isValidIndex(final int index) {
        return index >= 0 && index < items.size();
    }

    /** True for the current track, the one that play, pause and stop act on. */
    boolean isPlayableIndex(final int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    AudioItem getItem(final int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    String getUri(final int index) {
        final AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** The current track's index, or -1 for an empty playlist. */
    int getCurrentIndex() {
        return isValidIndex(currentIndex) ? currentIndex : -1;
    }

    /** Moves to the given track; an index outside the playlist is ignored. */
    void setCurrentIndex(final int index) {
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** Draws a new shuffled play order of all tracks. */
    void shuffle() {
        // A fresh permutation of 0..size-1; the current track lands at a random place in it.
        shuffledItems = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            shuffledItems.add(i);
        }
        Collections.shuffle(shuffledItems);
    }

    /**
     * Moves to the next track in play order. A finished track under ONE_TRACK stays current.
     * Returns false when there is no next track to play.
     */
    boolean advance(final AdvanceTrigger trigger) {
        // A MANUAL advance under ONE_TRACK still moves on. A finished track is replayed only if
        // there is a current track.
        if (trigger == AdvanceTrigger.COMPLETION && repeatMode == RepeatMode.ONE_TRACK) {
            return isValidIndex(currentIndex);
        }
        return move(1);
    }

    /** Moves to the previous track in play order; returns false when there is none. */
    boolean previous() {
        return move(-1);
    }

    /** Steps through the play order; past either end it wraps under ALL_TRACKS and stays otherwise. */
    private boolean move(final int step) {
        final int count = items.size();
        // Guards the modulo below against a zero count.
        if (count == 0) {
            return false;
        }
        final boolean shuffled = shuffleMode == ShuffleMode.SHUFFLE;
        // The order is redrawn when it is missing or the track count has changed since it was
        // drawn.
        if (shuffled && (shuffledItems == null || shuffledItems.size() != count)) {
            shuffle();
        }
        // In shuffle mode the position is the current track's place in the permutation, not its
        // index.
        int position = (shuffled ? shuffledItems.indexOf(currentIndex) : currentIndex) + step;
        if (position < 0 || position >= count) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            // step is ±1, so position is -1 or count. Adding count keeps it non-negative: with 4
            // tracks, -1 gives 3 and 4 gives 0.
            position = (position + count) % count;
        }
        currentIndex = shuffled ? shuffledItems.get(position) : position;
        return true;
    }

    /** Adds one track per file, with the title, description and kind at the same index. */
    private static void addTracks(final List<AudioItem> to, final String[] files, final String[] titles,
            final String[] descriptions, final String[] types) {
        // The files array sets the track count; shorter or null companion arrays give "" for the
        // missing entries.
        for (int i = 0; i < files.length; i++) {
            to.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i),
                    AudioItem.Source.fromType(entry(types, i))));
        }
    }

    private static String entry(final String[] values, final int index) {
        return values != null && index < values.length ? values[index] : "";
    }

    /**
     * Makes a playlist from the app's track lists.
     */
    static class Builder {

        /** Where the tracks are read from: the app's resource arrays. */
        enum LoadSource {
            RESOURCES
        }

        String id;
        LoadSource loadSource;
        SourceType sourceType;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String className;
        private final List<AudioItem> tracks = new ArrayList<>();

        Builder(final Context context) {
        }

        Builder addTracks(final String[] files, final String[] titles, final String[] descriptions,
                final String[] types) {
            Playlist.addTracks(tracks, files, titles, descriptions, types);
            return this;
        }

        Playlist build() {
            final Playlist playlist = new Playlist();
            playlist.playlistId = id;
            playlist.loadSource = loadSource;
            playlist.sourceType = sourceType;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.className = className;
            // Copies into the playlist's own list, so later addTracks calls on the builder do not
            // change a built playlist.
            playlist.items.addAll(tracks);
            // Draws the order now so that move finds it ready.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /**
     * A playlist kept as a JSON file in the app's files folder, with the time it was saved.
     */
    static class PlaylistFile {

        enum State {
            IDLE, LOADING, SAVING, LOADED, CANCELLED
        }

        /**
         * volatile so a state written on another thread, such as CANCELLED, is seen by load.
         */
        volatile State state = State.IDLE;
        long timestamp;
        private Playlist source;
        private JSONObject data;

        PlaylistFile() {
        }

        PlaylistFile(final Playlist source) {
            this.source = source;
        }

        /** Reads the file; a missing one throws FileNotFoundException. */
        void load(final Context context, final String filename) throws IOException {
            state = State.LOADING;
            final String text;
            try (InputStream in = context.openFileInput(filename)) {
                // The whole file is read before parsing.
                text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            // A cancel during the read returns without parsing; data stays unset and the state
            // stays CANCELLED.
            if (state == State.CANCELLED) {
                return;
            }
            try {
                data = new JSONObject(text);
                // The timestamp is required; a file without it is rejected as bad.
                timestamp = data.getLong("timestamp");
            } catch (final JSONException e) {
                throw new IOException("Bad playlist file", e);
            }
            // Back to IDLE. The Playlist constructor marks the file LOADED once the playlist is
            // built from it.
            state = State.IDLE;
        }

        void save(final Context context, final String filename) throws IOException {
            state = State.SAVING;
            // The same time goes into the file and into this object.
            timestamp = System.currentTimeMillis();
            final byte[] bytes;
            try {
                // The text is built before the file is opened, so a JSON failure leaves the
                // existing file untouched.
                bytes = source.toJson().put("timestamp", timestamp).toString().getBytes(StandardCharsets.UTF_8);
            } catch (final JSONException e) {
                throw new IOException("Unable to write the playlist", e);
            }
            // MODE_PRIVATE replaces any earlier contents. On a failure the state stays SAVING.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(bytes);
            }
            state = State.IDLE;
        }

        /** True once the load or save was cancelled. */
        boolean isFinished() {
            return state == State.CANCELLED;
        }
    }

    /**
     * Fills a container playlist with the tracks of the app's track lists.
     */
    static class PlaylistExpander {

        enum State {
            WAITING, RUNNING, BUILT, CANCELLED
        }

        volatile State state = State.WAITING;
        String title;
        String genre;
        String category;
        String region;
        private final String playlistId;
        private final String ownerId;
        private final List<AudioItem> entries = new ArrayList<>();

        PlaylistExpander(final String playlistId, final String ownerId) {
            this.playlistId = playlistId;
            this.ownerId = ownerId;
        }

        PlaylistExpander addEntries(final String[] files, final String[] titles, final String[] descriptions,
                final String[] types) {
            // Only the first call moves WAITING to RUNNING; after cancel the state stays
            // CANCELLED, though entries are still added.
            if (state == State.WAITING) {
                state = State.RUNNING;
            }
            addTracks(entries, files, titles, descriptions, types);
            return this;
        }

        /** The expanded playlist, or null once cancelled. */
        Playlist build() {
            // A cancel wins over any entries already added.
            if (state == State.CANCELLED) {
                return null;
            }
            final Playlist playlist = new Playlist();
            playlist.playlistId = playlistId;
            playlist.ownerId = ownerId;
            playlist.title = title;
            playlist.genre = genre;
            playlist.category = category;
            playlist.region = region;
            // shuffleMode and repeatMode keep their defaults, SEQUENTIAL and OFF, and sourceType
            // stays null.
            playlist.loadSource = Builder.LoadSource.RESOURCES;
            playlist.items.addAll(entries);
            // A second build makes another playlist from the same entries.
            state = State.BUILT;
            return playlist;
        }

        /** True once the expansion was stopped by cancel(). */
        boolean isDone() {
            return state == State.CANCELLED;
        }

        void cancel() {
            state = State.CANCELLED;
        }
    }
}
