package com.valvifen.head.sound;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: a sound bundled in the assets, a file on the web, or a live stream.
 */
public class AudioItem implements Parcelable {
    /**
     * The kinds of track; the names are the ones of the track_types array.
     */
    public enum Type {
        /** A sound in the playlist's asset folder */
        ASSET,
        /** A file on the web, which can be downloaded to the cache */
        REMOTE,
        /** A live stream */
        LIVE;

        public boolean isLive() {
            return this == LIVE;
        }
    }

    public String title;
    public String artist;
    public String album;
    public String year;
    public String uri;
    public String description;
    public Type type;

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            // Fields are read in the order writeToParcel writes them; both must change together.
            item.title = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.uri = in.readString();
            item.description = in.readString();
            String type = in.readString();
            // A null type is written as a null string and read back as null.
            item.type = type != null ? Type.valueOf(type) : null;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    /** An item with no track. */
    public static AudioItem empty() {
        return new AudioItem();
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    public boolean isRemote() {
        // A live stream counts as remote, as it plays from the network, but it is not cacheable.
        return type == Type.REMOTE || type == Type.LIVE;
    }

    /** Only a file on the web can be downloaded to the cache. */
    public boolean isCacheable() {
        return type == Type.REMOTE;
    }

    /**
     * The URI trimmed and decoded, so an escaped and a plain form of one address compare equal.
     */
    public static String normalize(String uri) {
        // For example, " song%20one.mp3 " becomes "song one.mp3".
        return uri != null ? Uri.decode(uri.trim()) : null;
    }

    /** Whether the two items are the same track, by their normalized URIs ignoring case. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        // The same object, or two nulls, are the same; otherwise an item without a URI matches
        // nothing.
        return a == b || (a != null && b != null && a.uri != null && b.uri != null
                && normalize(a.uri).equalsIgnoreCase(normalize(b.uri)));
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        // Unlike areSame, this compares every field, and the URI exactly, case included.
        return TextUtils.equals(title, other.title) && TextUtils.equals(artist, other.artist)
                && TextUtils.equals(album, other.album) && TextUtils.equals(year, other.year)
                && TextUtils.equals(uri, other.uri) && TextUtils.equals(description, other.description)
                && type == other.type;
    }

    @Override
    public int hashCode() {
        // Only the URI is hashed, which keeps equal items at equal hashes.
        return uri != null ? uri.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(uri);
        out.writeString(description);
        out.writeString(type != null ? type.name() : null);
    }

    public static class Builder {
        public String uri;
        public String title;
        public String description;
        public Type type;

        public AudioItem build() {
            // Artist, album and year stay null.
            AudioItem item = new AudioItem();
            item.uri = uri;
            item.title = title;
            item.description = description;
            item.type = type;
            return item;
        }
    }
}
