/*
 * Holds an ordered list of tracks with a current index and an optional shuffled play order, and
 * previous and advance move through it according to the shuffle and repeat modes. PlaylistBuilder
 * turns parallel string arrays into track items, then builds a list whose folder comes from the id
 * and whose owner screen it can derive from that id; cancel makes build return null.
 * PlaylistStorage writes a list to JSON in the app's private files and reads it back. Its volatile
 * state lets another thread set CANCELLED, which stops a load or save between tracks. A current
 * index of -1 means no track is selected.
 */
package com.telderen.lagunaziamarwianaterdiamsepioffline;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one audio screen, with the current track, the play order and the modes.
 */
public class Playlist {
    /**
     * Log tag used by debugLog.
     */
    private static final String TAG = "Playlist";

    public enum PlaylistSource {
        AUTOMATIC
    }

    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    public enum AdvanceReason {
        MANUAL, TRACK_ENDED
    }

    /**
     * matches compares lists by this; the builder also copies it into folder and takes the owner
     * screen from the part before its first '/'.
     */
    public String id;
    public String name;
    public String description;
    public String category;
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    public int flags;
    /**
     * Asset folder of the tracks: the playlist id, so assets lie under assets/<id>/.
     */
    public String folder;
    /**
     * Class name of the screen that owns the list; the playback notification reopens it.
     */
    public String ownerClassName;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * PlaylistStorage neither saves nor loads this, so a loaded list starts Stopped.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * Never replaced after construction; the builder hands over a copy, so later builder additions
     * do not reach a built list.
     */
    private final List<AudioItem> items;
    /**
     * Null until drawn or loaded. order[p] is the item index at play position p. It is used only
     * in SHUFFLE mode and is redrawn when its length differs from the item count.
     */
    private int[] order;
    private int currentIndex = -1;

    private Playlist(List<AudioItem> items) {
        this.items = items;
    }

    public int size() {
        return items.size();
    }

    /**
     * Same logical playlist: the same id.
     */
    public boolean matches(Playlist other) {
        // Null ids never match, not even two nulls.
        return other != null && id != null && id.equals(other.id);
    }

    public boolean isSamePlaylist(Playlist other) {
        return this == other;
    }

    public int currentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // Out-of-range values other than -1 are ignored and the old index is kept; with 3 items, 3
        // leaves the index unchanged.
        if (index == -1 || isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public boolean isCurrentItem(int index) {
        // The guard keeps -1 from ever counting as the current item.
        return index >= 0 && index == currentIndex;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem itemAt(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem currentItem() {
        return itemAt(currentIndex);
    }

    public String urlAt(int index) {
        AudioItem item = itemAt(index);
        return item != null ? item.url : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Compares by identity, so an equal but distinct item gives -1.
            if (items.get(i) == item) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUrl(String url) {
        for (int i = 0; i < items.size(); i++) {
            // Gives the first match; an item with a null url never matches, and a null argument
            // matches nothing.
            if (items.get(i).url != null && items.get(i).url.equals(url)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Draws a new play order, used while the shuffle mode is SHUFFLE.
     */
    public void shuffle() {
        List<Integer> positions = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            positions.add(i);
        }
        // The shuffled positions are copied into a new array, so an order cloned earlier by
        // another list is not changed.
        Collections.shuffle(positions);
        order = new int[positions.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = positions.get(i);
        }
    }

    /**
     * SEQUENTIAL builds a fresh identity order each call, for example {0, 1, 2} for 3 items;
     * SHUFFLE keeps its stored order until it no longer fits.
     */
    private int[] playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // A loaded order of the wrong length is replaced here.
            if (order == null || order.length != items.size()) {
                shuffle();
            }
            return order;
        }
        int[] sequence = new int[items.size()];
        for (int i = 0; i < sequence.length; i++) {
            sequence[i] = i;
        }
        return sequence;
    }

    /**
     * Returns -1 when the index is not in the order, which is the case for a current index of -1.
     */
    private static int positionOf(int[] order, int index) {
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Same tracks in the same play order.
     */
    public boolean sameTracksAs(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        // Compared in play order, so the same tracks shuffled differently do not count as the
        // same.
        int[] mine = playOrder();
        int[] theirs = other.playOrder();
        for (int i = 0; i < mine.length; i++) {
            if (!items.get(mine[i]).isSameAs(other.items.get(theirs[i]))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Takes over the other list's play order; false when its tracks differ from these.
     */
    public boolean copyShuffleOrder(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        // Tracks are compared in stored order here, not in play order.
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        // If the other list is SEQUENTIAL this copies its identity order. This list's shuffle mode
        // is not changed, so the copied order takes effect only while it is SHUFFLE.
        order = other.playOrder().clone();
        return true;
    }

    /**
     * Moves to the track before the current one in play order, from the first to the last.
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        int[] order = playOrder();
        int position = positionOf(order, currentIndex);
        // A position of 0 or -1 wraps to the last position; with order {2, 0, 1}, a current index
        // of 2 is at position 0 and becomes 1, and a current index of -1 also becomes 1.
        currentIndex = order[position > 0 ? position - 1 : order.length - 1];
        return true;
    }

    /**
     * Moves to the next track in play order. At the end of a track ONE_TRACK keeps it; after the
     * last track a manual move and ALL_TRACKS wrap to the first, and OFF returns false.
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // Repeating one track keeps the current index; this needs a track to be selected.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && currentIndex >= 0) {
            return true;
        }
        int[] order = playOrder();
        // A current index of -1 gives position -1, so the first track in play order is chosen.
        int position = positionOf(order, currentIndex);
        if (position + 1 < order.length) {
            currentIndex = order[position + 1];
            return true;
        }
        // With order {2, 0, 1} and current index 1 at the last position, a manual move goes to 2.
        // An ended track with repeat OFF returns false and keeps index 1.
        if (reason == AdvanceReason.MANUAL || repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = order[0];
            return true;
        }
        return false;
    }

    /**
     * Writes a fixed debug line under TAG.
     */
    static void debugLog() {
        Log.d(TAG, "comparing playlists");
    }

    /**
     * True when a track is fetched over the network; such lists are loaded, saved and refreshed
     * through the screen's PlaylistManager.
     */
    static boolean needsExpansion(Context context, int trackTypesArrayRes, int trackFilesArrayRes) {
        Resources resources = context.getResources();
        // Types are read by position alongside files; a file with no matching type gets a null
        // type.
        String[] types = resources.getStringArray(trackTypesArrayRes);
        String[] files = resources.getStringArray(trackFilesArrayRes);
        for (int i = 0; i < files.length; i++) {
            if (AudioItem.Source.of(i < types.length ? types[i] : null, files[i]).isNetwork()) {
                // Stops at the first network track; an empty file array gives false.
                return true;
            }
        }
        return false;
    }

    public static class PlaylistBuilder {
        public String id;
        public String name;
        public String description;
        public String category;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public int flags;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * These flags are volatile so that cancel and the status getters work across threads while
         * tracks are being added or a list is built.
         */
        private volatile boolean cancelled;
        private volatile boolean started;
        private volatile boolean running;

        /**
         * The context is not used; id and name stay null until set.
         */
        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistBuilder withResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            // The arrays are passed in the order files, titles, descriptions, types.
            return addTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }

        /**
         * Adds one track per file; the other arrays line up with it index by index.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // isStarted reports true only while tracks are being added.
            started = true;
            try {
                // A cancel stops adding part-way; the items already added stay, but build then
                // returns null.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    // A shorter titles, descriptions or types array leaves null for the missing
                    // entries.
                    String type = i < types.length ? types[i] : null;
                    items.add(new AudioItem(files[i], i < titles.length ? titles[i] : null,
                            i < descriptions.length ? descriptions[i] : null, AudioItem.Source.of(type, files[i])));
                }
            } finally {
                started = false;
            }
            return this;
        }

        /**
         * The playlist, or null once cancelled.
         */
        public Playlist build() {
            running = true;
            try {
                if (cancelled) {
                    return null;
                }
                Playlist playlist = new Playlist(new ArrayList<AudioItem>(items));
                playlist.id = id;
                playlist.name = name;
                playlist.description = description;
                playlist.category = category;
                playlist.source = source;
                playlist.flags = flags;
                // Assets of the built list are looked up under the folder named by its id.
                playlist.folder = id;
                playlist.shuffleMode = shuffleMode;
                playlist.repeatMode = repeatMode;
                playlist.ownerClassName = ownerClassName;
                // An index greater than 0 needs a non-empty prefix; "Audio604801/main" gives the
                // package name followed by ".Audio604801", while "/main" and an id with no slash
                // give no owner.
                if (ownerClassName == null && id != null && id.indexOf('/') > 0) {
                    // Playlist ids begin with the owning screen's name.
                    playlist.ownerClassName = Playlist.class.getPackage().getName() + "." + id.substring(0, id.indexOf('/'));
                }
                return playlist;
            } finally {
                running = false;
            }
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isStarted() {
            return started;
        }

        public boolean isRunning() {
            return running;
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's private files.
     */
    public static class PlaylistStorage {
        public enum State {
            IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED
        }

        /**
         * Volatile so that another thread can set CANCELLED while load or save is running on a
         * different thread.
         */
        public volatile State state = State.IDLE;
        /**
         * Comes from savedAt on load and is set to the current time on save.
         */
        public long timestampMillis;
        private Playlist playlist;

        public PlaylistStorage() {
        }

        public PlaylistStorage(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean hasFailed() {
            return state == State.FAILED;
        }

        public boolean isLoading() {
            return state == State.LOADING;
        }

        public boolean isSaving() {
            return state == State.SAVING;
        }

        /**
         * The context is not used; this is null until a playlist is passed in or a load completes.
         */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        /**
         * FileNotFoundException when there is no such file, IOException when it cannot be read
         * or parsed. A file that parses but holds no track list leaves the state FAILED.
         */
        public void load(Context context, String fileName) throws IOException {
            // If the file is missing or cannot be read, readText throws and the state stays
            // LOADING.
            state = State.LOADING;
            String text = readText(context, fileName);
            try {
                JSONObject json = new JSONObject(text);
                // optJSONArray gives null when the key is missing or is not an array, which leads
                // to FAILED without an exception.
                JSONArray tracks = json.optJSONArray("tracks");
                if (tracks == null) {
                    state = State.FAILED;
                    return;
                }
                List<AudioItem> items = new ArrayList<AudioItem>();
                for (int i = 0; i < tracks.length(); i++) {
                    // A cancel leaves the playlist and timestamp as they were, and the state stays
                    // CANCELLED.
                    if (state == State.CANCELLED) {
                        return;
                    }
                    JSONObject track = tracks.getJSONObject(i);
                    // A missing url or source throws JSONException, and an unknown source name
                    // throws IllegalArgumentException; the catch below turns both into FAILED and
                    // an IOException.
                    AudioItem item = new AudioItem(track.getString("url"), track.optString("title", null),
                            track.optString("description", null), AudioItem.Source.valueOf(track.getString("source")));
                    item.album = track.optString("album", null);
                    item.artist = track.optString("artist", null);
                    item.year = track.optString("year", null);
                    items.add(item);
                }
                Playlist loaded = new Playlist(items);
                loaded.id = json.getString("id");
                loaded.name = json.optString("name", null);
                loaded.description = json.optString("description", null);
                loaded.category = json.optString("category", null);
                loaded.source = PlaylistSource.valueOf(json.getString("source"));
                loaded.flags = json.optInt("flags");
                loaded.folder = json.optString("folder", null);
                loaded.ownerClassName = json.optString("owner", null);
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                // A missing index reads as -1, meaning no track is selected.
                loaded.currentIndex = json.optInt("currentIndex", -1);
                // The order is restored only when one was saved; playOrder redraws it if its
                // length does not fit.
                JSONArray order = json.optJSONArray("order");
                if (order != null) {
                    loaded.order = new int[order.length()];
                    for (int i = 0; i < order.length(); i++) {
                        loaded.order[i] = order.getInt(i);
                    }
                }
                // savedAt is required; a file without it fails as damaged.
                timestampMillis = json.getLong("savedAt");
                playlist = loaded;
                // A cancel that arrives after the track loop still installs the loaded list, but
                // the state stays CANCELLED.
                if (state != State.CANCELLED) {
                    state = State.LOADED;
                }
            } catch (JSONException | IllegalArgumentException e) {
                state = State.FAILED;
                throw new IOException("Damaged playlist file " + fileName, e);
            }
        }

        /**
         * The text of a file in the app's private files; FileNotFoundException when there is none.
         */
        static String readText(Context context, String fileName) throws IOException {
            // openFileInput throws FileNotFoundException when the file does not exist.
            InputStream in = context.openFileInput(fileName);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            // Decoded as UTF-8 to match the encoding used by save.
            return bytes.toString("UTF-8");
        }

        /**
         * Needs a playlist, given to the constructor or installed by a prior load.
         */
        public void save(Context context, String fileName) throws IOException {
            state = State.SAVING;
            try {
                JSONObject json = new JSONObject();
                // org.json drops a key whose value is null, and load's optString then reads it
                // back as null.
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("description", playlist.description);
                json.put("category", playlist.category);
                json.put("source", playlist.source.name());
                json.put("flags", playlist.flags);
                json.put("folder", playlist.folder);
                json.put("owner", playlist.ownerClassName);
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("currentIndex", playlist.currentIndex);
                // The order is written only after one has been drawn or loaded.
                if (playlist.order != null) {
                    JSONArray order = new JSONArray();
                    for (int position : playlist.order) {
                        order.put(position);
                    }
                    json.put("order", order);
                }
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    // A cancel returns before anything is written, so the existing file is left as
                    // it was.
                    if (state == State.CANCELLED) {
                        return;
                    }
                    tracks.put(new JSONObject().put("url", item.url).put("title", item.title)
                            .put("description", item.description).put("source", item.source.name())
                            .put("album", item.album).put("artist", item.artist).put("year", item.year));
                }
                json.put("tracks", tracks);
                timestampMillis = System.currentTimeMillis();
                json.put("savedAt", timestampMillis);
                // MODE_PRIVATE replaces any earlier file of this name as a whole.
                FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                // SAVED is set only after the bytes are written and the stream closed.
                state = State.SAVED;
            } catch (JSONException e) {
                // A JSON build error becomes FAILED and reaches the caller as an IOException.
                state = State.FAILED;
                throw new IOException(e);
            }
        }
    }
}
