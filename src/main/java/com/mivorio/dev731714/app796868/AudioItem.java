package com.mivorio.dev731714.app796868;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is an asset path, a remote file's URL or a live stream's URL,
 * as its track type says.
 */
public class AudioItem implements Parcelable
{
    /**
     * The track types, named in the screens' _track_types arrays as they are written here in
     * lower case ("asset", "remote", "stream", "playlist").
     */
    public enum TrackType
    {
        ASSET, REMOTE, STREAM, PLAYLIST;

        public boolean isLiveStream() { return this == STREAM; }

        static TrackType fromName(String name)
        {
            return TrackType.valueOf(name.trim().toUpperCase(java.util.Locale.US));
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType trackType;

    public AudioItem(String uri, String title, String description, TrackType trackType)
    {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    public static AudioItem empty() { return EMPTY; }

    public static boolean areSame(AudioItem first, AudioItem second)
    {
        return (first != null) && first.isSameTrack(second);
    }

    public boolean isSameTrack(AudioItem other)
    {
        return (other != null) && (trackType == other.trackType)
            && ((uri == null) ? (other.uri == null) : uri.equals(other.uri));
    }

    public boolean isAsset() { return trackType == TrackType.ASSET; }

    public boolean isRemote() { return !isAsset(); }

    /** Remote tracks can be downloaded into the cache; assets are on the device already. */
    public boolean isCacheable() { return isRemote(); }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(trackType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.trackType = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) { return new AudioItem[size]; }
    };

    /**
     * A track's genre and further details, for screens that describe a track by them; nothing
     * sets them yet.
     */
    public String genre;
    public String details;
}
