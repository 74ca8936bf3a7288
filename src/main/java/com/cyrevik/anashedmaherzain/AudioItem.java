/*
 * Describes one playlist track and decides how it is reached. isAsset, isUrl and isCacheable
 * classify the uri. isSame compares tracks by uri alone, while equals compares every field. The
 * same seven fields travel both as JSON and through a Parcel.
 */
package com.cyrevik.anashedmaherzain;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One track of a playlist: an asset, a file, a web file or a live stream.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of track, named as in the Audio524329_track_types array.
     */
    public enum Type {
        AUDIO, STREAM;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        static Type fromName(String name) {
            // Any other name, in any case and null included, gives AUDIO.
            return "stream".equalsIgnoreCase(name) ? STREAM : AUDIO;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.AUDIO);

    public String uri;
    public String title;
    public String description;
    public String album = "";
    public String artist = "";
    public String year = "";
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * An asset has neither a scheme nor an absolute path.
     */
    public boolean isAsset() {
        return this.uri != null && !this.uri.startsWith("/") && !this.uri.contains("://");
    }

    public boolean isUrl() {
        String lower = this.uri == null ? "" : this.uri.toLowerCase();
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /**
     * Only web files can be downloaded into the cache.
     */
    public boolean isCacheable() {
        return this.isUrl() && !this.type.isLiveStream();
    }

    /**
     * Two items are the same track when their normalized uris match, whatever their other fields.
     */
    public static boolean isSame(AudioItem a, AudioItem b) {
        // For example /Music/A.mp3 and /music/a.mp3 count as the same track; a null item or a null
        // uri matches nothing.
        return a != null && b != null && a.uri != null && b.uri != null
                && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    /**
     * Trims the uri and drops a "file://" scheme, so "file:///a.mp3 " and "/a.mp3" compare equal.
     */
    public static String normalizeUri(String uri) {
        String ret = uri.trim();
        return ret.startsWith("file://") ? ret.substring("file://".length()) : ret;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        // Uses all seven fields, unlike isSame, so two copies of a track with different titles are
        // the same track but are not equal.
        return ObjectUtils.equal(this.uri, other.uri) && ObjectUtils.equal(this.title, other.title)
                && ObjectUtils.equal(this.description, other.description) && ObjectUtils.equal(this.album, other.album)
                && ObjectUtils.equal(this.artist, other.artist) && ObjectUtils.equal(this.year, other.year)
                && this.type == other.type;
    }

    @Override
    public int hashCode() {
        // Only the uri is hashed, which stays consistent with equals, since equal items have equal
        // uris.
        return this.uri == null ? 0 : this.uri.hashCode();
    }

    JSONObject toJson() throws JSONException {
        return new JSONObject().put("uri", this.uri).put("title", this.title).put("description", this.description)
                .put("album", this.album).put("artist", this.artist).put("year", this.year).put("type", this.type.name());
    }

    static AudioItem fromJson(JSONObject json) throws JSONException {
        // uri is required and a missing one throws JSONException; missing text fields become empty
        // strings, a missing type gives AUDIO, and an unknown type name throws
        // IllegalArgumentException.
        AudioItem item = new AudioItem(json.getString("uri"), json.optString("title"), json.optString("description"),
                Type.valueOf(json.optString("type", Type.AUDIO.name())));
        item.album = json.optString("album");
        item.artist = json.optString("artist");
        item.year = json.optString("year");
        return item;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in createFromParcel, with type last.
        dest.writeString(this.uri);
        dest.writeString(this.title);
        dest.writeString(this.description);
        dest.writeString(this.album);
        dest.writeString(this.artist);
        dest.writeString(this.year);
        dest.writeString(this.type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // type is filled only after the three other strings are read, in the order
            // writeToParcel wrote them.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
