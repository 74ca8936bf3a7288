/*
 * Holds a playlist's tracks, its current index and its play and repeat modes. next and previous
 * move currentIndex along a play order: index order, or the shuffleOrder permutation, made again
 * whenever it is missing or its length differs from the track count. PlaylistLoader reads a file
 * into a JSONObject that the constructor then parses; toJson and PlaylistLoader.write store it
 * with the same keys. Builder and PlaylistExpander build new playlists from parallel resource
 * arrays through makeItems, the expander also filling gaps from title, description and type maps.
 */
package com.cyrevik.anashedmaherzain;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An ordered list of tracks with a current index, a play order (sequential or shuffled) and a
 * repeat mode.
 */
public class Playlist {

    /**
     * In SHUFFLE mode next and previous follow shuffleOrder instead of index order.
     */
    public enum PlaylistMode {SEQUENTIAL, SHUFFLE}

    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    public enum LoadMode {AUTOMATIC}

    /**
     * MANUAL is a user's skip; AUTOMATIC is the move at a track's end, which repeats the track in
     * ONE_TRACK mode.
     */
    public enum AdvanceType {MANUAL, AUTOMATIC}

    /**
     * isSameAs compares playlists by this field alone.
     */
    public String id;
    public String name;
    public String displayName;
    public String folder;
    public String className;
    public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    public LoadMode loadMode = LoadMode.AUTOMATIC;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public long lastUpdated;
    /**
     * Builders assign their own list here, so the playlist and the builder share it.
     */
    public List<AudioItem> items = new ArrayList<>();
    /**
     * A permutation of the track indexes 0 to size-1; null until shuffle runs or a file supplies
     * it.
     */
    public List<Integer> shuffleOrder;
    public AudioService.State playerState = AudioService.State.Stopped;
    public Builder.SourceType source;
    public Map<String, String> trackTitleMap = new HashMap<>();
    public Map<String, String> trackDescriptionMap = new HashMap<>();
    public Map<String, String> trackTypeMap = new HashMap<>();
    /**
     * -1 means no current track; setCurrentIndex keeps it -1 or a valid index, while the file
     * constructor takes the stored value as it is.
     */
    private int currentIndex = -1;

    Playlist() {
    }

    /**
     * Builds the playlist that the loader read from its file.
     */
    public Playlist(PlaylistLoader loader, Context context) throws IOException {
        // id, playlistMode, repeatMode, loadMode, lastUpdated and items are required; a missing
        // key, a wrong type or an unknown enum name ends in an IOException that wraps the cause.
        try {
            JSONObject json = loader.json;
            this.id = json.getString("id");
            // A missing key gives null, matching toJson, where a null value leaves its key out.
            this.name = json.optString("name", null);
            this.displayName = json.optString("displayName", null);
            this.folder = json.optString("folder", null);
            this.className = json.optString("className", null);
            this.playlistMode = PlaylistMode.valueOf(json.getString("playlistMode"));
            this.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            this.loadMode = LoadMode.valueOf(json.getString("loadMode"));
            this.lastUpdated = json.getLong("lastUpdated");
            // Optional because toJson writes it only when a source is set.
            if (json.has("source")) {
                this.source = Builder.SourceType.valueOf(json.getString("source"));
            }
            JSONArray jsonItems = json.getJSONArray("items");
            for (int i = 0; i < jsonItems.length(); i++) {
                this.items.add(AudioItem.fromJson(jsonItems.getJSONObject(i)));
            }
            JSONArray order = json.optJSONArray("shuffleOrder");
            if (order != null) {
                this.shuffleOrder = new ArrayList<>();
                for (int i = 0; i < order.length(); i++) {
                    this.shuffleOrder.add(order.getInt(i));
                }
            }
            // A file with no currentIndex gets -1, no current track.
            this.currentIndex = json.optInt("currentIndex", -1);
        } catch (JSONException | IllegalArgumentException e) {
            // IllegalArgumentException comes from valueOf on a name that matches no constant.
            throw new IOException("Bad playlist file", e);
        }
    }

    public static boolean isExpandable(Context context) {
        // Reads a boolean resource, so the answer can differ by resource configuration.
        return context.getResources().getBoolean(R.bool.playlist_is_expandable);
    }

    /**
     * Nothing needs preparing: lists are compared field by field with equals.
     */
    public static void prepareSync() {
    }

    public int size() {
        // A null item list counts as empty.
        return this.items == null ? 0 : this.items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < this.size();
    }

    public AudioItem getItem(int index) {
        return this.isValidIndex(index) ? this.items.get(index) : null;
    }

    public AudioItem getTrackAt(int index) {
        return this.getItem(index);
    }

    public int getCurrentIndex() {
        return this.currentIndex;
    }

    public void setCurrentIndex(int index) {
        // Example: with 3 tracks, setCurrentIndex(5) leaves -1, not 5.
        this.currentIndex = this.isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // -1 never counts as current, even while currentIndex is -1.
        return index != -1 && index == this.currentIndex;
    }

    public AudioItem getCurrentItem() {
        return this.getItem(this.currentIndex);
    }

    public boolean isSameAs(Playlist other) {
        // Only ids are compared, so two playlists whose ids are both null count as the same.
        return other != null && ObjectUtils.equal(this.id, other.id);
    }

    /**
     * Makes a new random play order of all tracks.
     */
    public void shuffle() {
        // Example: with 4 tracks the list [0, 1, 2, 3] may come out as [2, 0, 3, 1].
        this.shuffleOrder = new ArrayList<>();
        for (int i = 0; i < this.size(); i++) {
            this.shuffleOrder.add(i);
        }
        Collections.shuffle(this.shuffleOrder);
    }

    private List<Integer> playOrder() {
        if (this.playlistMode == PlaylistMode.SHUFFLE) {
            // Made again when there is none or the track count changed, which drops the old order.
            if (this.shuffleOrder == null || this.shuffleOrder.size() != this.size()) {
                this.shuffle();
            }
            return this.shuffleOrder;
        }
        // In SEQUENTIAL mode a new identity list is made on every call.
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < this.size(); i++) {
            order.add(i);
        }
        return order;
    }

    /**
     * Moves to the next track in play order. At the last track it wraps only with ALL_TRACKS;
     * otherwise it stays and returns false. An automatic advance in ONE_TRACK mode stays on the
     * current track and returns true.
     */
    public boolean next(AdvanceType advanceType) {
        if (this.size() == 0) {
            return false;
        }
        // Needs a current track; with -1 an automatic advance falls through to a normal move.
        if (advanceType == AdvanceType.AUTOMATIC && this.repeatMode == RepeatMode.ONE_TRACK && this.currentIndex != -1) {
            return true;
        }
        List<Integer> order = this.playOrder();
        // indexOf gives -1 when there is no current track, so position + 1 is 0 and the move lands
        // on the first track of the order. Example: order [2, 0, 3, 1], current 0: position 1, new
        // current 3.
        int position = order.indexOf(this.currentIndex);
        if (position + 1 < order.size()) {
            this.currentIndex = order.get(position + 1);
            return true;
        }
        // Reached at the last position of the order; only ALL_TRACKS wraps to its first entry.
        if (this.repeatMode == RepeatMode.ALL_TRACKS) {
            this.currentIndex = order.get(0);
            return true;
        }
        return false;
    }

    /**
     * Moves to the previous track in play order; at the first track it wraps to the last only with
     * ALL_TRACKS.
     */
    public boolean previous() {
        if (this.size() == 0) {
            return false;
        }
        List<Integer> order = this.playOrder();
        int position = order.indexOf(this.currentIndex);
        // Example: order [2, 0, 3, 1], current 3: position 2, new current 0.
        if (position > 0) {
            this.currentIndex = order.get(position - 1);
            return true;
        }
        // With no current track, or one outside the order, the move goes to the first track of the
        // order.
        if (position == -1) {
            this.currentIndex = order.get(0);
            return true;
        }
        // At the first position only ALL_TRACKS wraps to the last entry.
        if (this.repeatMode == RepeatMode.ALL_TRACKS) {
            this.currentIndex = order.get(order.size() - 1);
            return true;
        }
        return false;
    }

    /**
     * Writes the keys the file constructor reads, so a saved playlist loads back; JSONObject.put
     * with a null value removes the key, and name, displayName, folder and className then read
     * back as null.
     */
    JSONObject toJson() throws JSONException {
        JSONArray jsonItems = new JSONArray();
        for (AudioItem item : this.items) {
            jsonItems.put(item.toJson());
        }
        JSONObject json = new JSONObject().put("id", this.id).put("name", this.name).put("displayName", this.displayName)
                .put("folder", this.folder).put("className", this.className).put("playlistMode", this.playlistMode.name())
                .put("repeatMode", this.repeatMode.name()).put("loadMode", this.loadMode.name())
                .put("lastUpdated", this.lastUpdated).put("currentIndex", this.currentIndex).put("items", jsonItems);
        if (this.source != null) {
            json.put("source", this.source.name());
        }
        if (this.shuffleOrder != null) {
            // The permutation is stored only when it exists, and the constructor leaves the field
            // null when it is absent.
            json.put("shuffleOrder", new JSONArray(this.shuffleOrder));
        }
        return json;
    }

    /**
     * Makes the tracks from the four parallel resource arrays; an empty title, description or
     * type is taken from the maps by the track's uri.
     */
    static List<AudioItem> makeItems(String[] files, String[] titles, String[] descriptions, String[] types,
                                     Map<String, String> titleMap, Map<String, String> descriptionMap, Map<String, String> typeMap) {
        List<AudioItem> items = new ArrayList<>();
        // The files array sets the track count; a shorter titles, descriptions or types array
        // gives empty values through fill.
        for (int i = 0; i < files.length; i++) {
            String uri = files[i];
            String title = fill(titles, i, titleMap, uri);
            String description = fill(descriptions, i, descriptionMap, uri);
            items.add(new AudioItem(uri, title, description, AudioItem.Type.fromName(fill(types, i, typeMap, uri))));
        }
        return items;
    }

    private static String fill(String[] values, int index, Map<String, String> map, String uri) {
        // An index past the end of the array counts as an empty value.
        String value = index < values.length ? values[index] : "";
        // A map is used only when the array value is null or empty and the map holds the uri.
        if ((value == null || value.isEmpty()) && map != null && map.containsKey(uri)) {
            value = map.get(uri);
        }
        // Never null: a null value, from the array or the map, becomes "".
        return value == null ? "" : value;
    }

    /**
     * Builds a playlist from resources.
     */
    public static class Builder {
        public enum SourceType {RESOURCES}

        public String id;
        public SourceType sourceType;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String className;
        private List<AudioItem> items = new ArrayList<>();

        public Builder(Context context) {
        }

        public Builder setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Null maps, so empty array entries stay empty.
            this.items = makeItems(files, titles, descriptions, types, null, null, null);
            return this;
        }

        /**
         * The result has no current track and no shuffle order; lastUpdated is the build time.
         */
        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = this.id;
            playlist.source = this.sourceType;
            playlist.loadMode = this.loadMode;
            playlist.playlistMode = this.playlistMode;
            playlist.repeatMode = this.repeatMode;
            playlist.className = this.className;
            playlist.items = this.items;
            playlist.lastUpdated = System.currentTimeMillis();
            return playlist;
        }
    }

    /**
     * Reads a playlist file (JSON) from the app's files, or writes one.
     */
    public static class PlaylistLoader {
        public enum LoaderState {LOADING, SAVING, DONE, ERROR, CANCELLED}

        /**
         * Volatile so a CANCELLED state set from another thread is seen by the read loop in load.
         */
        public volatile LoaderState state = LoaderState.LOADING;
        public long lastModified;
        JSONObject json;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return this.state == LoaderState.CANCELLED;
        }

        public void load(Context context, String filename) throws IOException {
            // getFileStreamPath resolves the name inside the app's private files directory.
            File file = context.getFileStreamPath(filename);
            if (!file.exists()) {
                throw new FileNotFoundException(filename);
            }
            // Taken before the file is read.
            this.lastModified = file.lastModified();
            StringBuilder text = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8))) {
                String line;
                // Cancellation is checked before each line; dropping line breaks does not change
                // the JSON, where they can only be whitespace between tokens.
                while (!this.isCancelled() && (line = reader.readLine()) != null) {
                    text.append(line);
                }
            }
            // A cancelled load returns without throwing and leaves json null, so callers must
            // check state before building a Playlist from it.
            if (this.isCancelled()) {
                return;
            }
            try {
                this.json = new JSONObject(text.toString());
                // DONE is set only after the text parses, so json is set whenever the state is
                // DONE.
                this.state = LoaderState.DONE;
            } catch (JSONException e) {
                this.state = LoaderState.ERROR;
                throw new IOException("Bad playlist file " + filename, e);
            }
        }

        /**
         * Needs a loader made with a playlist; writes the UTF-8 JSON bytes and leaves flushing and
         * closing the stream to the caller.
         */
        public void write(DataOutputStream out) throws IOException {
            try {
                out.write(this.playlist.toJson().toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }

    /**
     * Builds the full playlist from the resource arrays, filling an entry's gaps from the source
     * playlist's title, description and type maps.
     */
    public static class PlaylistExpander {
        public enum ExpanderState {STARTING, RUNNING, DONE, CANCELLED}

        /**
         * Volatile so cancel from another thread is seen by build.
         */
        public volatile ExpanderState state = ExpanderState.STARTING;
        public Builder.SourceType source;
        public Map<String, String> trackTitleMap;
        public Map<String, String> trackDescriptionMap;
        public Map<String, String> trackTypeMap;
        private final String id;
        private final String name;
        private List<AudioItem> items = new ArrayList<>();

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public void cancel() {
            this.state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return this.state == ExpanderState.CANCELLED;
        }

        /**
         * The maps are read here, so they must be set before this call.
         */
        public PlaylistExpander setTrackArrays(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.state = ExpanderState.RUNNING;
            this.items = makeItems(files, titles, descriptions, types, this.trackTitleMap, this.trackDescriptionMap, this.trackTypeMap);
            return this;
        }

        /**
         * Gives null when cancelled.
         */
        public Playlist build() {
            // A cancel that came while the arrays were being turned into tracks makes build return
            // nothing.
            if (this.isCancelled()) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = this.id;
            playlist.name = this.name;
            playlist.source = this.source;
            playlist.items = this.items;
            playlist.trackTitleMap = this.trackTitleMap;
            playlist.trackDescriptionMap = this.trackDescriptionMap;
            playlist.trackTypeMap = this.trackTypeMap;
            // The new playlist has no current track and no shuffle order.
            playlist.lastUpdated = System.currentTimeMillis();
            this.state = ExpanderState.DONE;
            return playlist;
        }
    }
}
