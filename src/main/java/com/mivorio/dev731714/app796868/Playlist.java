package com.mivorio.dev731714.app796868;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A screen's list of tracks, with its current track, its play order and its repeat and shuffle
 * modes. The screens build it through a PlaylistExpander and keep it on disk through a
 * PlaylistLoader.
 */
public class Playlist
{
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum Source { AUTOMATIC, USER }

    /** Why the playlist moves on: a user's tap, or the end of a track. */
    public enum AdvanceTrigger { MANUAL, COMPLETION }

    public String id;
    public String name;
    public String artist;
    public String album;
    public String genre;
    public String imageUrl;
    /** Asset folder that asset track uris are relative to; empty when they are full asset paths. */
    public String folder = "";
    public String templateName;
    public String activityClassName;
    public Source source = Source.AUTOMATIC;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /** Track indexes in shuffled play order; used while shuffleMode is SHUFFLE. */
    private final List<Integer> shuffleOrder = new ArrayList<Integer>();
    private int currentIndex = -1;

    Playlist(String id, String name)
    {
        this.id = id;
        this.name = name;
    }

    /**
     * A playlist needs expanding when one of its entries is itself a playlist to fetch; both arrays
     * must exist and be of the same length.
     */
    public static boolean isExpandable(Context context, int trackTypesResId, int trackFilesResId)
    {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(trackTypesResId);
        String[] files = resources.getStringArray(trackFilesResId);
        if (types.length != files.length)
            return false;
        for (String type : types)
        {
            if (AudioItem.TrackType.fromName(type) == AudioItem.TrackType.PLAYLIST)
                return true;
        }
        return false;
    }

    /** Kept for its callers: a playlist holds no shared state that needs checking. */
    public static void verify()
    {
    }

    public int size() { return items.size(); }

    public boolean isValidIndex(int index) { return (index >= 0) && (index < items.size()); }

    public AudioItem getItem(int index) { return isValidIndex(index) ? items.get(index) : null; }

    public String getUri(int index)
    {
        AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    public int getCurrentIndex() { return currentIndex; }

    public void setCurrentIndex(int index)
    {
        if (isValidIndex(index))
            currentIndex = index;
    }

    public AudioItem getCurrentItem() { return getItem(currentIndex); }

    public boolean isCurrent(int index) { return (index != -1) && (index == currentIndex); }

    public int indexOf(AudioItem item)
    {
        for (int i = 0; i < items.size(); i++)
        {
            if (items.get(i).isSameTrack(item))
                return i;
        }
        return -1;
    }

    public int indexOfUri(String uri)
    {
        for (int i = 0; i < items.size(); i++)
        {
            if ((uri != null) && uri.equals(items.get(i).uri))
                return i;
        }
        return -1;
    }

    public boolean hasSameId(Playlist other)
    {
        return (other != null) && (id != null) && id.equals(other.id);
    }

    public boolean isSameInstance(Playlist other) { return this == other; }

    /**
     * Like Object.equals: only this very playlist. A playlist loaded or expanded again is another
     * one, even with the same tracks, and takes over the current track from the one it replaces.
     */
    public boolean isEqualTo(Object other)
    {
        return (other instanceof Playlist) && isSameInstance((Playlist) other);
    }

    /** A new random play order that starts with the current track and holds every track once. */
    public void shuffle()
    {
        shuffleOrder.clear();
        for (int i = 0; i < items.size(); i++)
            shuffleOrder.add(i);
        Collections.shuffle(shuffleOrder);
        if (isValidIndex(currentIndex))
        {
            shuffleOrder.remove(Integer.valueOf(currentIndex));
            shuffleOrder.add(0, currentIndex);
        }
    }

    private List<Integer> playOrder()
    {
        if ((shuffleMode == ShuffleMode.SHUFFLE) && (shuffleOrder.size() == items.size()))
            return shuffleOrder;
        List<Integer> order = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++)
            order.add(i);
        return order;
    }

    /**
     * Moves to the next track in play order and returns its index, or -1 when there is none: past
     * the last track only ALL_TRACKS wraps round, and at the end of a track ONE_TRACK stays on it.
     */
    public int next(AdvanceTrigger trigger)
    {
        if (items.isEmpty())
            return -1;
        if ((trigger == AdvanceTrigger.COMPLETION) && (repeatMode == RepeatMode.ONE_TRACK)
            && isValidIndex(currentIndex))
            return currentIndex;

        List<Integer> order = playOrder();
        int position = order.indexOf(currentIndex) + 1;
        if (position >= order.size())
        {
            if (repeatMode != RepeatMode.ALL_TRACKS)
                return -1;
            position = 0;
        }
        currentIndex = order.get(position);
        return currentIndex;
    }

    /**
     * Moves to the previous track in play order and returns its index; before the first track only
     * ALL_TRACKS wraps round to the last, otherwise the first track stays current.
     */
    public int previous()
    {
        if (items.isEmpty())
            return -1;
        List<Integer> order = playOrder();
        int position = order.indexOf(currentIndex) - 1;
        if (position < 0)
            position = (repeatMode == RepeatMode.ALL_TRACKS) ? order.size() - 1 : 0;
        currentIndex = order.get(position);
        return currentIndex;
    }

    /**
     * Builds a playlist from a screen's resource arrays: asset, remote and stream entries become
     * one track each; a playlist entry (an m3u or pls file at a URL) is fetched and its tracks
     * take its place. An entry that can't be fetched stays out.
     */
    public static class PlaylistExpander
    {
        enum ExpanderState { PENDING, RUNNING, DONE, CANCELLED }

        public String templateName;
        public Source source = Source.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String activityClassName;
        public String artist;
        public String album;
        public String genre;
        public String imageUrl;
        /** The built playlist's asset folder (see Playlist.folder), kept when a playlist is expanded again. */
        public String folder = "";

        private final String id;
        private final String name;
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private volatile ExpanderState state = ExpanderState.PENDING;

        /** The playlist of a screen: its id is the screen's class name, its name its title. */
        public PlaylistExpander(Context context)
        {
            this(context.getClass().getName(), String.valueOf(
                (context instanceof android.app.Activity) ? ((android.app.Activity) context).getTitle() : ""));
        }

        public PlaylistExpander(String id, String name)
        {
            this.id = id;
            this.name = name;
        }

        public PlaylistExpander fromResources(Context context, int filesResId, int titlesResId,
            int descriptionsResId, int trackTypesResId)
        {
            Resources resources = context.getResources();
            return expand(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId));
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
        {
            state = ExpanderState.RUNNING;
            for (int i = 0; (i < files.length) && !isCancelled(); i++)
            {
                String title = (i < titles.length) ? titles[i] : "";
                String description = (i < descriptions.length) ? descriptions[i] : "";
                AudioItem.TrackType type = AudioItem.TrackType.fromName(trackTypes[i]);
                if (type == AudioItem.TrackType.PLAYLIST)
                {
                    try
                    {
                        items.addAll(fetchPlaylist(files[i], title, description));
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
                else
                    items.add(new AudioItem(files[i], title, description, type));
            }
            if (!isCancelled())
                state = ExpanderState.DONE;
            return this;
        }

        public Playlist build()
        {
            Playlist playlist = new Playlist(id, name);
            playlist.templateName = templateName;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.activityClassName = activityClassName;
            playlist.artist = artist;
            playlist.album = album;
            playlist.genre = genre;
            playlist.imageUrl = imageUrl;
            playlist.folder = folder;
            playlist.items.addAll(items);
            if (shuffleMode == ShuffleMode.SHUFFLE)
                playlist.shuffle();
            return playlist;
        }

        public boolean isPending() { return state == ExpanderState.PENDING; }

        public boolean isRunning() { return state == ExpanderState.RUNNING; }

        public boolean isCancelled() { return state == ExpanderState.CANCELLED; }

        public void cancel() { state = ExpanderState.CANCELLED; }

        /** Reads an m3u (one URL a line, #EXTINF titles) or pls (FileN=, TitleN=) playlist. */
        private static List<AudioItem> fetchPlaylist(String url, String title, String description) throws IOException
        {
            List<AudioItem> result = new ArrayList<AudioItem>();
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try
            {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
                BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
                String entryTitle = null;
                String line;
                while ((line = reader.readLine()) != null)
                {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:") && (line.indexOf(',') != -1))
                        entryTitle = line.substring(line.indexOf(',') + 1).trim();
                    else if (line.matches("(?i)title\\d+=.*") && !result.isEmpty())
                        result.get(result.size() - 1).title = line.substring(line.indexOf('=') + 1).trim();
                    else if (line.matches("(?i)file\\d+=.*"))
                        result.add(remoteItem(line.substring(line.indexOf('=') + 1).trim(), null, title, description));
                    else if ((line.length() > 0) && !line.startsWith("#") && !line.startsWith("[")
                        && !line.matches("[A-Za-z]+\\d*=.*"))
                    {
                        result.add(remoteItem(line, entryTitle, title, description));
                        entryTitle = null;
                    }
                }
                reader.close();
            }
            finally
            {
                connection.disconnect();
            }
            return result;
        }

        /** A playlist entry without a title of its own is named after the playlist and its number. */
        private static AudioItem remoteItem(String uri, String entryTitle, String title, String description)
        {
            return new AudioItem(uri, (entryTitle != null) ? entryTitle : title, description,
                AudioItem.TrackType.REMOTE);
        }
    }

    /**
     * Writes a playlist to a JSON file in the app's files folder and reads it back, with the time
     * it was written.
     */
    public static class PlaylistLoader
    {
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile LoaderState state = LoaderState.PENDING;
        public long timestamp;
        private Playlist playlist;
        private int savedIndex = -1;

        public PlaylistLoader()
        {
        }

        public PlaylistLoader(Playlist playlist)
        {
            this.playlist = playlist;
        }

        public boolean isPending() { return state == LoaderState.PENDING; }

        public boolean isRunning() { return state == LoaderState.RUNNING; }

        public boolean isCancelled() { return state == LoaderState.CANCELLED; }

        public boolean isFailed() { return state == LoaderState.FAILED; }

        public void write(Context context, String filename) throws IOException
        {
            state = LoaderState.RUNNING;
            try
            {
                JSONObject json = new JSONObject();
                json.put("timestamp", System.currentTimeMillis());
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("artist", playlist.artist);
                json.put("album", playlist.album);
                json.put("genre", playlist.genre);
                json.put("imageUrl", playlist.imageUrl);
                json.put("folder", playlist.folder);
                json.put("templateName", playlist.templateName);
                json.put("activityClassName", playlist.activityClassName);
                json.put("source", playlist.source.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("currentIndex", playlist.currentIndex);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items)
                {
                    JSONObject track = new JSONObject();
                    track.put("uri", item.uri);
                    track.put("title", item.title);
                    track.put("description", item.description);
                    track.put("artist", item.artist);
                    track.put("album", item.album);
                    track.put("year", item.year);
                    track.put("type", item.trackType.name());
                    tracks.put(track);
                }
                json.put("tracks", tracks);

                File file = new File(context.getFilesDir(), filename);
                OutputStream out = new FileOutputStream(file);
                try
                {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
                finally
                {
                    out.close();
                }
                state = LoaderState.DONE;
            }
            catch (JSONException e)
            {
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
        }

        /** Throws FileNotFoundException when there is no such file; a malformed file fails the loader. */
        public void read(Context context, String filename) throws IOException
        {
            state = LoaderState.RUNNING;
            InputStream in = new FileInputStream(new File(context.getFilesDir(), filename));
            StringBuilder text = new StringBuilder();
            try
            {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                String line;
                while (((line = reader.readLine()) != null) && !isCancelled())
                    text.append(line);
            }
            finally
            {
                in.close();
            }
            if (isCancelled())
                return;

            try
            {
                JSONObject json = new JSONObject(text.toString());
                timestamp = json.getLong("timestamp");
                Playlist result = new Playlist(json.getString("id"), json.optString("name", null));
                result.artist = json.optString("artist", null);
                result.album = json.optString("album", null);
                result.genre = json.optString("genre", null);
                result.imageUrl = json.optString("imageUrl", null);
                result.folder = json.optString("folder", "");
                result.templateName = json.optString("templateName", null);
                result.activityClassName = json.optString("activityClassName", null);
                result.source = Source.valueOf(json.getString("source"));
                result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++)
                {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(track.getString("uri"), track.optString("title", null),
                        track.optString("description", null), AudioItem.TrackType.valueOf(track.getString("type")));
                    item.artist = track.optString("artist", null);
                    item.album = track.optString("album", null);
                    item.year = track.optString("year", null);
                    result.items.add(item);
                }
                savedIndex = json.optInt("currentIndex", -1);
                playlist = result;
                state = LoaderState.DONE;
            }
            catch (JSONException | IllegalArgumentException e)
            {
                e.printStackTrace();
                state = LoaderState.FAILED;
            }
        }

        public Playlist toPlaylist(Context context)
        {
            playlist.setCurrentIndex(savedIndex);
            if (playlist.shuffleMode == ShuffleMode.SHUFFLE)
                playlist.shuffle();
            return playlist;
        }
    }
}
