package com.valvifen.head.sound;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The audio player's tracks, with the current track, the play modes and the shuffled order.
 * Assets are opened as folder + "/" + item.uri.
 */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum Source { AUTOMATIC }

    /** Why the player moves on: the user asked, or the track came to its end. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /**
     * One Random for all lists, made on first shuffle by ensureInitialized().
     */
    private static Random random;

    public String id;
    public String name;
    public String folder;
    public String title;
    public String description;
    public int themeColor;
    public String className;
    public Source source;
    public long createdMillis;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** Item indexes in shuffled play order */
    public List<Integer> shuffleOrder = new ArrayList<>();
    public List<AudioItem> items = new ArrayList<>();
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    /**
     * -1 means no current item. Any other value outside the items also gives no current item.
     */
    private int currentIndex = -1;

    private Playlist() {
    }

    /**
     * Makes the playlist that the reader has loaded from its file.
     * @throws IOException if the file's content does not make a playlist
     */
    public Playlist(PlaylistReader reader, Context context) throws IOException {
        // Reads the reader's json, so load() must have run on that reader first.
        JSONObject json = reader.json;
        try {
            id = json.getString("id");
            // An absent key gives null here, which is how save() leaves out a null field.
            name = json.optString("name", null);
            folder = json.optString("folder", null);
            title = json.optString("title", null);
            description = json.optString("description", null);
            // An unknown mode name makes valueOf throw IllegalArgumentException, which is wrapped
            // below like a JSON error.
            shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            // Taken as saved. If its length differs from the item count, isShuffled() makes a new
            // order.
            JSONArray order = json.getJSONArray("shuffleOrder");
            for (int i = 0; i < order.length(); i++) {
                shuffleOrder.add(order.getInt(i));
            }
            JSONArray array = json.getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                AudioItem item = new AudioItem();
                item.title = object.optString("title", null);
                item.artist = object.optString("artist", null);
                item.album = object.optString("album", null);
                item.year = object.optString("year", null);
                item.uri = object.getString("uri");
                item.description = object.optString("description", null);
                item.type = AudioItem.Type.valueOf(object.getString("type"));
                items.add(item);
            }
            // Not checked against the items; an index out of range just means no current item.
            currentIndex = json.getInt("currentIndex");
        } catch (JSONException | IllegalArgumentException e) {
            // One exception type for the caller, whether the JSON or an enum name was bad.
            throw new IOException(e);
        }
        // The time of the save that wrote the file, not of this load.
        createdMillis = reader.timestamp;
    }

    static void ensureInitialized() {
        if (random == null) {
            random = new Random();
        }
    }

    /** Whether the network is there, so the list can be loaded, expanded and saved by the manager. */
    static boolean isExpandable(Context context) {
        // The service can be null, and there is no active network when offline.
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /** Whether the other list is this one, possibly in another version: both have the same id. */
    public boolean isCompatible(Playlist other) {
        // TextUtils.equals holds two null ids equal, so two lists without an id count as
        // compatible.
        return other != null && TextUtils.equals(id, other.id);
    }

    public int getSize() {
        // A null item list counts as empty.
        return items != null ? items.size() : 0;
    }

    /** Makes a new random play order of all the items. */
    public void shuffle() {
        ensureInitialized();
        // Example with 3 items: [0, 1, 2] becomes some order such as [2, 0, 1].
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < getSize(); i++) {
            order.add(i);
        }
        Collections.shuffle(order, random);
        shuffleOrder = order;
    }

    /** In SHUFFLE mode, puts the item first in the play order, so that each other item follows once. */
    public void startShuffleAt(int index) {
        // remove(Object) removes the index by value; remove(int) would remove the entry at that
        // position. An index not in the order changes nothing. isShuffled() may first make a new
        // order.
        if (isShuffled() && shuffleOrder.remove(Integer.valueOf(index))) {
            shuffleOrder.add(0, index);
        }
    }

    /** The current item's index, or -1 when there is none. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < getSize();
    }

    public void setCurrentIndex(int index) {
        // Not range-checked; -1 clears the current item.
        currentIndex = index;
    }

    public boolean isCurrent(int index) {
        return index == currentIndex;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Whether play follows the shuffle order. In SHUFFLE mode an order that does not cover the items
     * (a list just built or loaded) is made anew.
     */
    private boolean isShuffled() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return false;
        }
        // Example: 5 saved entries for 6 items gives a whole new order, and the current item's
        // place in it changes.
        if (shuffleOrder == null || shuffleOrder.size() != getSize()) {
            shuffle();
        }
        return true;
    }

    /** The place of the current item in play order, or -1. */
    private int getPosition() {
        if (!isValidIndex(currentIndex)) {
            return -1;
        }
        // Example: order [2, 0, 1] with current index 0 gives position 1.
        return isShuffled() ? shuffleOrder.indexOf(currentIndex) : currentIndex;
    }

    private int getIndexAt(int position) {
        // The position must lie in 0..getSize()-1.
        return isShuffled() ? shuffleOrder.get(position) : position;
    }

    /**
     * Moves to the item before the current one in play order; from the first it goes to the last.
     * @return false if the list is empty
     */
    public boolean moveToPrevious() {
        if (getSize() == 0) {
            return false;
        }
        // With no current item, getPosition() is -1, so this is -2 and play goes to the last
        // position. Example: size 3 at position 0 goes to position 2.
        int position = getPosition() - 1;
        currentIndex = getIndexAt(position < 0 ? getSize() - 1 : position);
        return true;
    }

    /**
     * Moves to the next item in play order. A completed track is kept when repeating one track.
     * After the last item it goes back to the first when repeating all tracks or when asked by
     * the user; else the index stays.
     * @return false if there is no next item
     */
    public boolean advance(AdvanceReason reason) {
        if (getSize() == 0) {
            return false;
        }
        // Only a completed track repeats; a manual advance still moves on in ONE_TRACK mode.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // With no current item this is 0, so play starts at the first position.
        int position = getPosition() + 1;
        if (position >= getSize()) {
            // Example: size 3 at position 2, completed, repeat OFF: returns false and the current
            // index stays.
            if (repeatMode != RepeatMode.ALL_TRACKS && reason != AdvanceReason.MANUAL) {
                return false;
            }
            position = 0;
        }
        currentIndex = getIndexAt(position);
        return true;
    }

    /**
     * Builds a playlist from the four track arrays. The key is the list's id and its asset folder.
     */
    public static class Builder {
        public enum Status { IN_PROGRESS, CANCELLED, COMPLETE }

        public String key;
        public String name;
        public String folder;
        public String title;
        public String description;
        public int themeColor;
        public Source source;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;
        public String className;
        public volatile Status status = Status.IN_PROGRESS;
        public List<AudioItem> items;
        public long timestamp;

        /** The context is not needed to build; the screen passes itself. */
        public Builder(Context context) {
        }

        /**
         * Adds one item per file, of the type named in trackTypes. Arrays of unequal length give no
         * items. A build cancelled meanwhile stops adding and does not complete.
         */
        public Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Reset first, so a call with mismatched arrays leaves no items and build() keeps the
            // list's empty one.
            items = null;
            if (files != null && titles != null && descriptions != null && trackTypes != null
                    && files.length == titles.length && files.length == descriptions.length
                    && files.length == trackTypes.length) {
                items = new ArrayList<>(files.length);
                for (int index = 0; index < files.length; index++) {
                    // Checked before each item. A cancel keeps the items added so far, leaves the
                    // status CANCELLED and sets no timestamp.
                    if (status == Status.CANCELLED) {
                        return this;
                    }
                    AudioItem.Builder itemBuilder = new AudioItem.Builder();
                    itemBuilder.uri = files[index];
                    itemBuilder.title = titles[index];
                    itemBuilder.description = descriptions[index];
                    // An unknown type name throws IllegalArgumentException out of this method,
                    // with the status left IN_PROGRESS.
                    itemBuilder.type = AudioItem.Type.valueOf(trackTypes[index]);
                    items.add(itemBuilder.build());
                }
            }
            timestamp = System.currentTimeMillis();
            // Also reached for mismatched arrays, then with items null.
            status = Status.COMPLETE;
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = key;
            // With no folder of its own, the assets are looked up under the key.
            playlist.folder = folder != null ? folder : key;
            playlist.name = name;
            playlist.title = title;
            playlist.description = description;
            playlist.themeColor = themeColor;
            playlist.source = source;
            playlist.className = className;
            playlist.createdMillis = timestamp;
            // A null mode keeps the list's default, SEQUENTIAL or OFF.
            if (shuffleMode != null) {
                playlist.shuffleMode = shuffleMode;
            }
            if (repeatMode != null) {
                playlist.repeatMode = repeatMode;
            }
            if (items != null) {
                // The builder's list is handed over, not copied: both refer to the same list.
                playlist.items = items;
            }
            return playlist;
        }
    }

    /**
     * The manager's builder: the same build, which the manager can cancel from another thread.
     */
    public static class PlaylistBuilder extends Builder {
        public enum BuildState { RUNNING, PAUSED }

        /** RUNNING while tracks are being added */
        public volatile BuildState state;

        public PlaylistBuilder(String id, String name) {
            // No context; Builder does not use it.
            super(null);
            this.key = id;
            this.name = name;
        }

        @Override
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // RUNNING only while adding; null before and after.
            state = BuildState.RUNNING;
            super.addTracks(files, titles, descriptions, trackTypes);
            state = null;
            return this;
        }

        public void cancel() {
            // status is volatile, so the adding thread sees this at its next item.
            status = Status.CANCELLED;
        }

        public boolean isCancelled() {
            return status == Status.CANCELLED;
        }
    }

    /**
     * Saves a playlist to, and loads one from, a JSON file in the app's files dir.
     */
    public static class PlaylistReader {
        public enum LoadState { RUNNING, PAUSED, COMPLETE, CANCELLED }

        public volatile LoadState state;
        /** When the file was written */
        public long timestamp;
        /**
         * Set only by the second constructor; save() needs it.
         */
        private Playlist playlist;
        private JSONObject json;

        public PlaylistReader() {
        }

        public PlaylistReader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isBusy() {
            return state == LoadState.RUNNING || state == LoadState.PAUSED;
        }

        /**
         * Reads the file; new Playlist(reader, context) then makes the list. A cancel meanwhile
         * leaves the state CANCELLED.
         * @throws java.io.FileNotFoundException if there is no such file
         * @throws IOException if it cannot be read or is not a saved playlist
         */
        public void load(Context context, String fileName) throws IOException {
            state = LoadState.RUNNING;
            try {
                // Throws FileNotFoundException when there is no such file.
                FileInputStream in = context.openFileInput(fileName);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[4096];
                    for (int count; (count = in.read(buffer)) != -1; ) {
                        bytes.write(buffer, 0, count);
                    }
                } finally {
                    in.close();
                }
                // UTF-8, matching what save() writes.
                json = new JSONObject(bytes.toString("UTF-8"));
                // A file without a timestamp fails to load.
                timestamp = json.getLong("timestamp");
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                // Only RUNNING becomes COMPLETE, so a cancel made meanwhile is kept. A failed read
                // also ends COMPLETE.
                if (state == LoadState.RUNNING) {
                    state = LoadState.COMPLETE;
                }
            }
        }

        /** Writes the playlist, stamped with the time of writing. */
        public void save(Context context, String fileName) throws IOException {
            state = LoadState.RUNNING;
            try {
                timestamp = System.currentTimeMillis();
                JSONArray array = new JSONArray();
                // Every item needs a type, and the list needs both modes; a null one throws
                // NullPointerException.
                for (AudioItem item : playlist.items) {
                    // A null value leaves its key out, which the loading constructor reads back as
                    // null.
                    array.put(new JSONObject().put("title", item.title).put("artist", item.artist)
                            .put("album", item.album).put("year", item.year).put("uri", item.uri)
                            .put("description", item.description).put("type", item.type.name()));
                }
                // Theme colour, class name and source are not written, so a loaded list has their
                // defaults.
                JSONObject json = new JSONObject().put("id", playlist.id).put("name", playlist.name)
                        .put("folder", playlist.folder).put("title", playlist.title)
                        .put("description", playlist.description).put("shuffleMode", playlist.shuffleMode.name())
                        .put("repeatMode", playlist.repeatMode.name()).put("shuffleOrder", new JSONArray(playlist.shuffleOrder))
                        .put("currentIndex", playlist.currentIndex).put("timestamp", timestamp).put("items", array);
                // MODE_PRIVATE replaces any file of that name.
                FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                // COMPLETE even after a failure or a cancel.
                state = LoadState.COMPLETE;
            }
        }
    }
}
