package com.renmelin.popularacudedicatii;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a live stream, a remote file or a file packaged in the assets.
 */
public class AudioItem implements Parcelable {

    /** How an item is played. */
    public enum TrackType {
        LIVE_STREAM, REMOTE_FILE, ASSET;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * Reads a track type as the stations' track-type arrays write it: "stream", "file" or "asset"
         * (an enum name is accepted too). Anything else is a remote file.
         */
        static TrackType fromName(String name) {
            // "stream" and "asset" match in any case, enum names only exactly. "file",
            // "REMOTE_FILE", a misspelling or null all give REMOTE_FILE, because equalsIgnoreCase
            // on a literal returns false for null.
            if ("stream".equalsIgnoreCase(name) || "LIVE_STREAM".equals(name)) return LIVE_STREAM;
            if ("asset".equalsIgnoreCase(name) || "ASSET".equals(name)) return ASSET;
            return REMOTE_FILE;
        }
    }

    /**
     * Its null uri makes isSameAs false for it, even against itself. Only areSame's identity check
     * matches it.
     */
    private static final AudioItem EMPTY = new AudioItem(null, "", "", TrackType.REMOTE_FILE);

    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    /** The stream or file URL, or the asset path below the playlist folder; also the cache key. */
    public String uri;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** The shared item that stands for "no item": it matches no real item. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** Remote items can be copied into the cache. */
    public boolean isDownloadable() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** Shared text carries the address of every item that is not packaged in the app. */
    public boolean hasShareableUri() {
        return !isAsset() && uri != null && uri.length() > 0;
    }

    /** The same track: same address, title and type. */
    public boolean isSameAs(AudioItem other) {
        // Description, album, artist and year are ignored. A null uri never matches.
        return other != null && uri != null && uri.equals(other.uri)
                && type == other.type && (title == null ? other.title == null : title.equals(other.title));
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // The identity check covers two nulls. Null against an item is false either way.
        return a == b || (a != null && a.isSameAs(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match createFromParcel field by field. type is written by name and
        // must not be null.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type.name());
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the three reads give uri, title and
            // description in the order they were written.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), TrackType.valueOf(in.readString()));
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
