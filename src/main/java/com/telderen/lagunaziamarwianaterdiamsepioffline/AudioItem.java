package com.telderen.lagunaziamarwianaterdiamsepioffline;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. url is the asset file name, a file path or a network address, and is
 * also the track's key in the download cache.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from; the playlist's track types name these in lower case.
     */
    public enum Source {
        /**
         * Parcels carry these by name, so renaming a constant breaks reading a parcel, while
         * reordering does not.
         */
        ASSET, FILE, REMOTE, LIVE;

        /**
         * A live (Shoutcast) stream: never cached and never a ringtone.
         */
        public boolean isLive() {
            return this == LIVE;
        }

        /**
         * Network sources are REMOTE and LIVE; only REMOTE is cacheable.
         */
        boolean isNetwork() {
            return this == REMOTE || this == LIVE;
        }

        /**
         * The named type; without one, a file with a scheme is remote and any other an asset.
         */
        static Source of(String type, String file) {
            // The type is trimmed and upper-cased with Locale.US, so "live" becomes LIVE on any
            // device locale. An unknown type throws IllegalArgumentException.
            if (type != null && type.trim().length() > 0) {
                return valueOf(type.trim().toUpperCase(Locale.US));
            }
            return file != null && file.contains("://") ? REMOTE : ASSET;
        }
    }

    /**
     * One shared instance with public, mutable fields.
     */
    private static final AudioItem EMPTY = new AudioItem();

    public String url;
    public String title;
    public String album;
    public String artist;
    public String year;
    public String description;
    public Source source = Source.ASSET;

    public AudioItem() {
    }

    AudioItem(String url, String title, String description, Source source) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    public boolean isRemote() {
        return source.isNetwork();
    }

    public boolean isCacheable() {
        return source == Source.REMOTE;
    }

    public boolean needsAssetFile() {
        return source == Source.ASSET;
    }

    public boolean isSameAs(AudioItem other) {
        // A null url never matches, not even its own item. The url and source must both match.
        return other != null && url != null && url.equals(other.url) && source == other.source;
    }

    public static boolean same(AudioItem a, AudioItem b) {
        // Two nulls are the same, and so is one object compared with itself whatever its url.
        return a == b || (a != null && a.isSameAs(b));
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The fields must be read back in exactly this order in createFromParcel.
        out.writeString(url);
        out.writeString(title);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(description);
        out.writeString(source.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.url = in.readString();
            item.title = in.readString();
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.description = in.readString();
            item.source = Source.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
