/*
 * Value class for one playlist track. It holds title, description, uri and TrackType, plus
 * optional artist, album and year. Tracks are compared by uri alone, through matches and
 * isSameTrack. writeToParcel and CREATOR must keep the same field order: the four constructor
 * fields first, then artist, album and year.
 */
package com.alnotor.musikdjterbaruofflinefreedownload;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. It is Parcelable and not Serializable, so putExtra(key, item) has one
 * meaning. The uri is the url or asset name, and it is also the cache key.
 */
public class AudioItem implements Parcelable {

    /**
     * How a track is played. The names are written to the playlist file, so never rename them.
     */
    public enum TrackType {
        ASSET, URL, STREAM;

        /**
         * A live SHOUTcast stream, which is never downloaded or made a ringtone.
         */
        boolean isLive() {
            return this == STREAM;
        }

        /**
         * Reads a string of the track_types arrays ignoring case; an unknown string gives URL.
         */
        static TrackType parse(String type) {
            // Example: "Asset" gives ASSET, "STREAM" gives STREAM, and "url", "" or null all give
            // URL. Calling equalsIgnoreCase on the literal means a null string cannot throw.
            if ("asset".equalsIgnoreCase(type)) {
                return ASSET;
            } else if ("stream".equalsIgnoreCase(type)) {
                return STREAM;
            }
            return URL;
        }
    }

    /**
     * One shared instance whose fields are package-visible, so code that gets it from empty() must
     * not change it.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.URL);

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    String title, description, uri;

    /**
     * Null or "" unless known; only the share text uses them.
     */
    String artist, album, year;

    TrackType source;

    AudioItem(String title, String description, String uri, TrackType source) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.source = source;
    }

    /**
     * A non-null placeholder with the uri "", which matches nothing.
     */
    static AudioItem empty() {
        return EMPTY;
    }

    /**
     * False if either item is null.
     */
    static boolean isSameTrack(AudioItem a, AudioItem b) {
        return a != null && b != null && a.matches(b);
    }

    boolean isAsset() {
        return source == TrackType.ASSET;
    }

    boolean isDownloadable() {
        return source == TrackType.URL;
    }

    boolean isShareableLink() {
        // STREAM uris also count when they are http or https; assets never do.
        return !isAsset() && uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /**
     * The same track: both uris are non-empty and equal.
     */
    boolean matches(AudioItem other) {
        // An empty or null uri never matches, so two empty() placeholders are not the same track.
        return other != null && uri != null && uri.length() > 0 && uri.equals(other.uri);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(description);
        out.writeString(uri);
        // source must not be null, since its name is written here.
        out.writeString(source.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }
}
