package com.cyrevik.anashedmaherzain;

import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The uri-keyed entries of one cache file. The downloaded files themselves lie in one folder on
 * external storage.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleted(String fileName, String path, boolean success);
    }

    /**
     * One shared instance with no delete listener, so anything tracked in it is shared by every
     * user.
     */
    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(null);

    DeleteListener deleteListener;
    AudioCacheStatusListener statusListener;
    /** Read and written by the service and by the loader, saver and updater threads. */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Adds an entry for an untracked url; computeIfAbsent keeps two threads from creating two
     * entries.
     */
    private CacheItem track(String url) {
        return this.items.computeIfAbsent(url, key -> new CacheItem());
    }

    boolean isTracked(String url) {
        return url != null && this.items.containsKey(url);
    }

    /**
     * A null url is never cached.
     */
    boolean isCached(String url) {
        return this.isTracked(url) && this.items.get(url).downloaded;
    }

    void setState(String url, CacheItem.Status status) {
        CacheItem item = this.track(url);
        // The listener hears only real changes; setting the same status again is silent.
        if (item.status != status) {
            item.status = status;
            // Read into a local so a listener cleared meanwhile is not called through null.
            AudioCacheStatusListener listener = this.statusListener;
            if (listener != null) listener.onStatusChanged(url, status);
        }
    }

    CacheItem.Status getStatus(String url) {
        return this.getItem(url).status;
    }

    void setFileFlag(String url, boolean downloaded) {
        this.track(url).downloaded = downloaded;
    }

    /** Keeps the track's play position; an untracked track has none to keep. */
    void setProgress(String url, int progress) {
        if (this.isTracked(url)) this.items.get(url).progress = progress;
    }

    CacheItem getItem(String url) {
        // An untracked url gets CacheItem.empty(), and no entry is added for it.
        return this.isTracked(url) ? this.items.get(url) : CacheItem.empty();
    }

    String getFilePath(String url) {
        String filename = this.getItem(url).filename;
        // Only the file's name is stored, and the path is rebuilt from the cache folder. The path
        // is empty when no name is recorded.
        return filename.isEmpty() ? "" : new File(getDirectory(), filename).getPath();
    }

    void setFilePath(String url, String path) {
        // Keeps only the last name: "/x/y/a.mp3" stores "a.mp3".
        this.track(url).filename = new File(path).getName();
    }

    /** A file name of its own for each uri: the uri's hash, then its last path segment. */
    String buildFilePath(String url) {
        String segment = Uri.parse(url).getLastPathSegment();
        String name = Integer.toHexString(url.hashCode()) + "_"
                + (segment == null ? "audio" : segment.replaceAll("[^A-Za-z0-9._-]", "_"));
        return new File(getDirectory(), name).getPath();
    }

    static String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/files/audio_cache").getPath();
    }

    /** Takes in the items this map lacks, and the downloaded file of one it holds undownloaded. */
    void mergeFrom(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            CacheItem mine = this.items.get(entry.getKey());
            // A downloaded entry here is never replaced; an undownloaded one gives way only to a
            // downloaded one.
            if (mine == null || (!mine.downloaded && entry.getValue().downloaded))
                this.items.put(entry.getKey(), entry.getValue());
        }
    }

    void write(DataOutputStream out) throws IOException {
        // The count comes first so that read knows how many entries follow.
        out.writeInt(this.items.size());
        for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
            CacheItem item = entry.getValue();
            // Fields are written in the order read expects: key, status, downloaded, filename,
            // progress.
            out.writeUTF(entry.getKey());
            out.writeUTF(item.status.name());
            out.writeBoolean(item.downloaded);
            // writeUTF throws UTFDataFormatException for a string over 65535 encoded bytes, which
            // fails the whole write.
            out.writeUTF(item.filename);
            out.writeInt(item.progress);
        }
    }

    /** Reads a map that write wrote. */
    static AudioCacheMap read(DataInputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        // A zero or negative count gives an empty map.
        for (int i = in.readInt(); i > 0; i--) {
            CacheItem item = map.track(in.readUTF());
            // An unknown status name throws IllegalArgumentException.
            item.status = CacheItem.Status.valueOf(in.readUTF());
            item.downloaded = in.readBoolean();
            item.filename = in.readUTF();
            item.progress = in.readInt();
        }
        return map;
    }
}
