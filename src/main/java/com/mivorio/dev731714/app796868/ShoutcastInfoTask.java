package com.mivorio.dev731714.app796868;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream server's status page, 7.html at the root of the stream's server, and
 * reads the server's status from it. The text of the page is one line of seven comma-separated
 * fields: current listeners, stream status, peak listeners, maximum listeners, unique listeners,
 * bitrate and the song title, which may itself hold commas. A server that cannot be reached, or a
 * page without these fields, gives StreamMetadata.empty().
 */
class ShoutcastInfoTask extends TrackInfoTask<String>
{
    ShoutcastInfoTask(TrackInfoListener listener)
    {
        super(listener);
    }

    @Override
    protected StreamMetadata doInBackground(String... urls)
    {
        HttpURLConnection connection = null;
        try
        {
            URL statusUrl = new URL(new URL(urls[0]), "/7.html");
            connection = (HttpURLConnection) statusUrl.openConnection();
            return parseStatusPage(readPage(connection.getInputStream()));
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return StreamMetadata.empty();
        }
        finally
        {
            if (connection != null)
                connection.disconnect();
        }
    }

    private static String readPage(InputStream in) throws IOException
    {
        try
        {
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1)
                page.write(buffer, 0, count);
            return page.toString("UTF-8");
        }
        finally
        {
            in.close();
        }
    }

    /**
     * For example "&lt;html&gt;&lt;body&gt;3,1,12,100,2,128,Artist - Song&lt;/body&gt;&lt;/html&gt;" gives 3
     * listeners (2 unique), online, a peak of 12, at most 100, 128 kbit/s and "Artist - Song".
     */
    static StreamMetadata parseStatusPage(String page)
    {
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7)
            return StreamMetadata.empty();

        try
        {
            StreamMetadata trackInfo = new StreamMetadata();
            trackInfo.currentListeners = Integer.parseInt(fields[0].trim());
            trackInfo.status = Integer.parseInt(fields[1].trim());
            trackInfo.peakListeners = Integer.parseInt(fields[2].trim());
            trackInfo.maxListeners = Integer.parseInt(fields[3].trim());
            trackInfo.uniqueListeners = Integer.parseInt(fields[4].trim());
            trackInfo.bitrate = Integer.parseInt(fields[5].trim());
            trackInfo.songTitle = fields[6].trim();
            return trackInfo;
        }
        catch (NumberFormatException e)
        {
            return StreamMetadata.empty();
        }
    }
}
