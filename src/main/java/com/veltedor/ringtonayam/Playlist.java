/*
 * Holds the ordered tracks of one screen, its shuffle and repeat modes, and a current index that
 * previous and advance move. PlaylistExpander builds a Playlist from parallel resource arrays and
 * expands M3U entries into the tracks they list. PlaylistLoader writes a built Playlist as JSON to
 * app-private storage and reads it back, carrying the expansion timestamp both ways. Both helpers
 * keep a volatile state, so another thread can poll or cancel them while they run.
 */
package com.veltedor.ringtonayam;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

/**
 * The tracks of one screen, its modes and its current index.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistSource { AUTOMATIC }

    public enum AdvanceReason { MANUAL }

    public String id;
    public String title;
    public String folder;
    public String creator;
    public String annotation;
    public String info;
    public String location;
    public String image;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    private final ArrayList<AudioItem> items = new ArrayList<>();
    /**
     * -1 means no track is current. Every read goes through isValidIndex, so an out-of-range value
     * yields null rather than an exception.
     */
    private int currentIndex = -1;
    // When the tracks were built or expanded; the loader saves it, so re-saving keeps it.
    private long timestamp = System.currentTimeMillis();

    /**
     * A type from the types array, or the one inferred from the file entry when empty or unknown.
     */
    static String typeOf(String type, String file) {
        // A known type wins regardless of case, e.g. "Stream" gives "stream". A null, empty or
        // other type falls through to inference from the entry, which must not be null.
        String value = type == null ? "" : type.toLowerCase(Locale.US);
        if (value.equals("asset") || value.equals("file") || value.equals("download")
                || value.equals("stream") || value.equals("playlist")) {
            return value;
        }
        String entry = file.toLowerCase(Locale.US);
        if (entry.endsWith(".m3u")) {
            return "playlist";
        } else if (isUrl(entry)) {
            return "download";
        } else if (entry.startsWith("/") || entry.startsWith("file://")) {
            return "file";
        }
        return "asset";
    }

    private static boolean isUrl(String entry) {
        return entry.toLowerCase(Locale.US).matches("https?://.*");
    }

    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        String[] types = context.getResources().getStringArray(typesArrayRes);
        String[] files = context.getResources().getStringArray(filesArrayRes);
        // The loop runs over files, so types must be at least as long as files. An empty types
        // entry lets the file entry decide.
        for (int i = 0; i < files.length; i++) {
            if ("playlist".equals(typeOf(types[i], files[i]))) {
                return true;
            }
        }
        return false;
    }

    public static void reset() {
    }

    public int size() {
        return items.size();
    }

    public boolean matches(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    public boolean isSameAs(Object other) {
        return other == this;
    }

    /**
     * Requires the same length and, position by position, items that AudioItem.isSameAs accepts.
     * Two empty playlists share their order.
     */
    public boolean sharesOrderWith(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public void previous() {
        // At the first track it wraps to the last only under ALL_TRACKS. For example, with 5
        // tracks and index 0, ALL_TRACKS gives 4 and the other modes keep 0; index -1 also jumps
        // to 4 under ALL_TRACKS.
        if (currentIndex > 0) {
            currentIndex--;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = items.size() - 1;
        }
    }

    public void advance(AdvanceReason reason) {
        // From -1 the first call moves to 0. At the last track, ALL_TRACKS wraps to 0, while OFF
        // and ONE_TRACK leave the index there; the reason argument does not change the outcome. On
        // an empty list ALL_TRACKS sets 0, which isValidIndex rejects, so getCurrentItem still
        // returns null.
        if (currentIndex < items.size() - 1) {
            currentIndex++;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
        }
    }

    public void shuffle() {
        // The current item is looked up again with items.indexOf after shuffling, so the same
        // track stays current at its new position. With no current item, the index is left as it
        // was.
        AudioItem current = getCurrentItem();
        Collections.shuffle(items);
        if (current != null) {
            currentIndex = items.indexOf(current);
        }
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Every stored item needs a non-null uri here; a null argument simply matches nothing
            // and gives -1.
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Builds a playlist from the four parallel arrays; `playlist` entries are expanded from their
     * M3U (an asset under the folder, or an http(s) URL) into the tracks it lists.
     */
    public static class PlaylistExpander {
        // Opens asset M3U files for the managers, which build their expander without a Context.
        private static Context appContext;

        public String playlistId;
        public PlaylistSource source;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String className;
        public String creator;
        public String annotation;
        public String info;
        public String location;
        public String image;

        private String title;
        private final ArrayList<AudioItem> items = new ArrayList<>();
        /**
         * Volatile together with cancelled, so another thread can poll isRunning or call cancel
         * while addTracks runs.
         */
        private volatile PlaylistLoader.State state = PlaylistLoader.State.PENDING;
        private volatile boolean cancelled;

        /**
         * Writes the static appContext, so the latest call sets it for every expander. An expander
         * made with (id, title) can open asset M3U files only if this constructor ran earlier. The
         * application context is stored, so no Activity stays referenced.
         */
        public PlaylistExpander(Context context) {
            appContext = context.getApplicationContext();
        }

        public PlaylistExpander(String id, String title) {
            this.playlistId = id;
            this.title = title;
        }

        public PlaylistExpander withResources(Context context, int filesRes, int titlesRes,
                int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                String[] types) {
            // Each call appends to the tracks of earlier calls. titles, descriptions and types
            // must be at least as long as files. The state moves through RUNNING to FINISHED, or
            // to FAILED when an M3U cannot be opened or read.
            state = PlaylistLoader.State.RUNNING;
            try {
                // Cancellation is checked between entries. A cancelled run still ends in FINISHED,
                // and build then returns null because it checks cancelled first.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    add(files[i], titles[i], descriptions[i], typeOf(types[i], files[i]));
                }
                state = PlaylistLoader.State.FINISHED;
            } catch (IOException e) {
                e.printStackTrace();
                state = PlaylistLoader.State.FAILED;
            }
            return this;
        }

        private void add(String file, String title, String description, String type) throws IOException {
            if (!"playlist".equals(type)) {
                // Non-playlist types map to sources by upper-casing, e.g. "download" gives
                // SourceType.DOWNLOAD.
                items.add(new AudioItem(file, title, description,
                        AudioItem.SourceType.valueOf(type.toUpperCase(Locale.US))));
                return;
            }
            boolean remote = isUrl(file);
            // Asset M3U files are opened inside the folder taken from the id, e.g. id "rock/top"
            // with file "list.m3u" opens asset "rock/list.m3u". An id without a folder opens the
            // file name as given.
            String folder = folderOf(playlistId);
            InputStream in = remote ? new URL(file).openStream()
                    : appContext.getAssets().open(folder == null ? file : folder + "/" + file);
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            try {
                String trackTitle = null;
                String line;
                while ((line = reader.readLine()) != null && !cancelled) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        // The text after the first comma titles only the next track, e.g.
                        // "#EXTINF:123,Song" gives "Song". Without a comma the whole line becomes
                        // the title. Other # lines are skipped.
                        trackTitle = line.substring(line.indexOf(',') + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        String uri = line;
                        if (!isUrl(line) && !"file".equals(typeOf(null, line))) {
                            uri = remote ? new URL(new URL(file), line).toString()
                                    : file.substring(0, file.lastIndexOf('/') + 1) + line;
                        }
                        // Recursing means a listed .m3u is expanded in turn, and every track
                        // inherits the playlist entry's description.
                        add(uri, trackTitle != null ? trackTitle : line, description, typeOf(null, uri));
                        trackTitle = null;
                    }
                }
            } finally {
                reader.close();
            }
        }

        public Playlist build() {
            // Returns null after cancel or a failed expansion. Otherwise it copies the collected
            // tracks into a new Playlist, so later addTracks calls leave the built one unchanged.
            // The result starts with index -1 and a fresh timestamp.
            if (cancelled || state == PlaylistLoader.State.FAILED) {
                return null;
            }
            state = PlaylistLoader.State.FINISHED;
            Playlist playlist = new Playlist();
            playlist.id = playlistId;
            playlist.title = title;
            playlist.folder = folderOf(playlistId);
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.creator = creator;
            playlist.annotation = annotation;
            playlist.info = info;
            playlist.location = location;
            playlist.image = image;
            playlist.items.addAll(items);
            // The new playlist has no current track yet, so shuffling only reorders the items and
            // the index stays -1.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        private static String folderOf(String id) {
            // The slash must not come first: "a/b" gives "a", while "/b" and "ab" give null.
            return id != null && id.indexOf('/') > 0 ? id.substring(0, id.indexOf('/')) : null;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.State.RUNNING && !cancelled;
        }

        public boolean isPending() {
            return state == PlaylistLoader.State.PENDING && !cancelled;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public void cancel() {
            cancelled = true;
        }
    }

    /**
     * Writes a playlist to, and reads it from, a JSON file in the app's files folder, with the
     * time its tracks were expanded.
     */
    public static class PlaylistLoader {
        public enum State { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Public so callers can set CANCELLED; after that, setState keeps it.
         */
        public volatile State state = State.PENDING;
        /**
         * After load this is the saved expansion time; after save it is the playlist's own
         * timestamp.
         */
        public long timestamp;

        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        private void setState(State newState) {
            // CANCELLED is final. Later RUNNING, FINISHED or FAILED updates are dropped, so a
            // cancelled save that still wrote its file keeps reporting cancelled.
            if (state != State.CANCELLED) {
                state = newState;
            }
        }

        public void load(Context context, String fileName) throws IOException {
            setState(State.RUNNING);
            try {
                // A missing file throws FileNotFoundException, an IOException, which sets FAILED
                // and is rethrown.
                InputStream in = context.openFileInput(fileName);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    // Cancellation is checked after each chunk. A cancelled load parses nothing
                    // and leaves json as it was, which is null before the first finished load.
                    while ((count = in.read(buffer)) > 0 && !isCancelled()) {
                        bytes.write(buffer, 0, count);
                    }
                } finally {
                    in.close();
                }
                if (!isCancelled()) {
                    // A missing or non-numeric timestamp makes getLong throw a JSONException,
                    // which is reported as an IOException.
                    json = new JSONObject(bytes.toString("UTF-8"));
                    timestamp = json.getLong("timestamp");
                    setState(State.FINISHED);
                }
            } catch (JSONException e) {
                setState(State.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                setState(State.FAILED);
                throw e;
            }
        }

        /**
         * Needs a finished load, since it reads the json that load parsed. Optional fields read as
         * null when absent. The modes, playerState, currentIndex, tracks and each track's type are
         * required, and a missing one throws a JSONException wrapped as an IOException.
         */
        public Playlist readPlaylist(Context context) throws IOException {
            try {
                Playlist result = new Playlist();
                result.id = json.optString("id", null);
                result.title = json.optString("title", null);
                result.folder = json.optString("folder", null);
                result.creator = json.optString("creator", null);
                result.annotation = json.optString("annotation", null);
                result.info = json.optString("info", null);
                result.location = json.optString("location", null);
                result.image = json.optString("image", null);
                result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                result.playerState = AudioService.PlayerState.valueOf(json.getString("playerState"));
                result.currentIndex = json.getInt("currentIndex");
                // The restored playlist keeps the saved expansion time instead of its construction
                // time, so saving it again writes the same timestamp.
                result.timestamp = timestamp;
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(track.optString("uri", null), track.optString("title", null),
                            track.optString("description", null),
                            AudioItem.SourceType.valueOf(track.getString("type").toUpperCase(Locale.US)));
                    item.artist = track.optString("artist", null);
                    item.album = track.optString("album", null);
                    item.year = track.optString("year", null);
                    result.items.add(item);
                }
                return result;
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        /**
         * Only a loader constructed with a Playlist can save; the no-argument constructor leaves
         * playlist null.
         */
        public void save(Context context, String fileName) throws IOException {
            setState(State.RUNNING);
            try {
                timestamp = playlist.timestamp;
                JSONObject out = new JSONObject();
                out.put("timestamp", timestamp);
                // org.json's put removes the key for a null value, so null fields are absent from
                // the file and readPlaylist's optString(…, null) turns them back into null.
                out.put("id", playlist.id);
                out.put("title", playlist.title);
                out.put("folder", playlist.folder);
                out.put("creator", playlist.creator);
                out.put("annotation", playlist.annotation);
                out.put("info", playlist.info);
                out.put("location", playlist.location);
                out.put("image", playlist.image);
                out.put("shuffleMode", playlist.shuffleMode.name());
                out.put("repeatMode", playlist.repeatMode.name());
                out.put("playerState", playlist.playerState.name());
                out.put("currentIndex", playlist.currentIndex);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject track = new JSONObject();
                    track.put("uri", item.uri);
                    track.put("title", item.title);
                    track.put("description", item.description);
                    // Types are stored lower-case, e.g. DOWNLOAD as "download", and readPlaylist
                    // upper-cases them back for valueOf.
                    track.put("type", item.source.name().toLowerCase(Locale.US));
                    track.put("artist", item.artist);
                    track.put("album", item.album);
                    track.put("year", item.year);
                    tracks.put(track);
                }
                out.put("tracks", tracks);
                // MODE_PRIVATE replaces any earlier file of that name in the app's files folder.
                OutputStream file = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    file.write(out.toString().getBytes("UTF-8"));
                } finally {
                    file.close();
                }
                setState(State.FINISHED);
            } catch (JSONException e) {
                setState(State.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                setState(State.FAILED);
                throw e;
            }
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean hasFailed() {
            return state == State.FAILED;
        }
    }
}
