package com.selbedex;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One entry of a Playlist: a live stream, a bundled asset, a downloadable file or a playlist
 * (.pls/.m3u) that still has to be expanded.
 */
public class AudioItem implements Parcelable {

    public enum TrackType {
        LIVE, ASSET, REMOTE, PLAYLIST;

        public boolean isLive() {
            return this == LIVE;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", null);

    String uri;
    String title;
    String description;
    /**
     * album, artist and year are not constructor arguments; they start empty and the parcel
     * carries them separately.
     */
    String album = "";
    String artist = "";
    String year = "";
    TrackType type;

    AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** The shared "no item" value; it matches no real item. */
    static AudioItem empty() {
        return EMPTY;
    }

    /**
     * False when a is null, and through isSameAs also when b is null, so two nulls do not match.
     */
    static boolean isSameTrack(AudioItem a, AudioItem b) {
        return a != null && a.isSameAs(b);
    }

    boolean isSameAs(AudioItem o) {
        // Description, album, artist and year take no part, so items that differ only in those
        // count as the same track.
        return o != null && type == o.type && TextUtils.equals(uri, o.uri)
                && TextUtils.equals(title, o.title);
    }

    boolean isWebLink() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** A file on a server that can be downloaded into the audio cache. */
    boolean isDownloadable() {
        return type == TrackType.REMOTE && isWebLink();
    }

    boolean isAsset() {
        return type == TrackType.ASSET;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        // A null type is written as a null string, which the creator reads back as null instead of
        // passing it to valueOf.
        dest.writeString(type == null ? null : type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Reads must follow writeToParcel's order exactly: uri, title, description, then
            // album, artist, year and type.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            String type = in.readString();
            item.type = type == null ? null : TrackType.valueOf(type);
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
