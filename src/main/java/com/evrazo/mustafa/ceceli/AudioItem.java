package com.evrazo.mustafa.ceceli;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: where it comes from and what describes it.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track is played from: a file shipped in the app's assets, a file on a server, or a
     * live stream.
     */
    public enum Source {
        ASSET, REMOTE, LIVE;

        public boolean isLive() {
            return this == LIVE;
        }

        /** The kind named by a track types array entry: "asset", "remote" or "live". */
        static Source fromType(final String type) {
            // Case is ignored, and any other value, null included, gives ASSET.
            if ("live".equalsIgnoreCase(type)) {
                return LIVE;
            }
            return "remote".equalsIgnoreCase(type) ? REMOTE : ASSET;
        }
    }

    /**
     * none() always returns this one instance.
     */
    private static final AudioItem NONE = new AudioItem("", "", "", Source.ASSET);

    public final String uri;
    public final String title;
    public final String description;
    public String artist = "";
    public String album = "";
    public String year = "";
    public final Source source;

    public AudioItem(final String uri, final String title, final String description, final Source source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    /** The shared item that stands for no track. */
    public static AudioItem none() {
        return NONE;
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    /** True for a track fetched from a URL, a file or a live stream alike. */
    public boolean isRemote() {
        // LIVE counts as remote here, just as REMOTE does.
        return source != Source.ASSET;
    }

    public boolean isStream() {
        return source.isLive();
    }

    /** Trims the URI and drops trailing slashes; null gives "". */
    public static String normalizeUri(final String uri) {
        if (uri == null) {
            return "";
        }
        String result = uri.trim();
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /** True when both items are there and name the same URI, whatever its case. */
    public static boolean isSame(final AudioItem a, final AudioItem b) {
        return a != null && b != null && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        final AudioItem other = (AudioItem) o;
        // Unlike isSame, equals compares every field, and the URI case-sensitively.
        return ObjectUtils.equals(uri, other.uri) && ObjectUtils.equals(title, other.title)
                && ObjectUtils.equals(description, other.description) && ObjectUtils.equals(artist, other.artist)
                && ObjectUtils.equals(album, other.album) && ObjectUtils.equals(year, other.year)
                && source == other.source;
    }

    @Override
    public int hashCode() {
        // Only the URI is hashed, and equal items share it, so the hash agrees with equals.
        return uri == null ? 0 : uri.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel out, final int flags) {
        // The write order must match createFromParcel: uri, title, description, source, then
        // artist, album and year.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        // The source goes as its enum name and comes back through valueOf.
        out.writeString(source.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(final Parcel in) {
            final AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    Source.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(final int size) {
            return new AudioItem[size];
        }
    };
}
