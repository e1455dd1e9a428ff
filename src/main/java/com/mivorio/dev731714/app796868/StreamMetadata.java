package com.mivorio.dev731714.app796868;

/**
 * What a track info task found: a live stream server's status (status, listeners, bitrate and
 * the song now playing), or a file's artist, album and year tags. The shared empty() instance,
 * compared by identity, stands for no metadata.
 */
public class StreamMetadata
{
    private static final StreamMetadata EMPTY = new StreamMetadata();

    /** Non-zero while the stream server has a source connected. */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** In kbit/s. */
    public int bitrate;
    String songTitle = "";

    public String artist = "";
    public String album = "";
    public String year = "";

    public static StreamMetadata empty()
    {
        return EMPTY;
    }

    public String getSongTitle()
    {
        return songTitle;
    }

    /** A file's title tag, read with its artist, album and year. */
    public String title = "";
}
