/*
 * Robolectric tests that send Audio316201_PlaylistManager LOAD, EXPAND and SAVE intents, then
 * check its local broadcasts, its status and the playlist it leaves, plus static Playlist
 * expandability checks. setUp registers a receiver that appends each of the five result broadcasts
 * to a shared list. send() clears that list, starts the service, runs it and returns the broadcast
 * names in order, so a test can compare a short string such as "PLAYLIST_EXPANDED PLAYLIST_SAVED".
 * The current playlist is held through static methods, so tests set it themselves before an
 * expand, or clear it before a load.
 */
package com.mivorio.dev731714.app796868;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Audio316201_PlaylistManager driven by intents as the screen sends them: load, expand, save and
 * their error paths.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
    /**
     * Action names are this prefix plus "action." or "broadcast." and a name.
     */
    private static final String PREFIX = "com.mivorio.dev731714.app796868.Audio316201.PlaylistManager.";
    /**
     * Extra keys use a different prefix from the action names.
     */
    private static final String EXTRA = "com.mivorio.dev731714.app796868.PlaylistManager.extra.";
    /**
     * The file under getFilesDir() that the manager writes and reads, as the exists checks show.
     */
    private static final String FILE = "Audio316201_playlist.json";

    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private Application app;
    private AppRunner runner;

    @Before
    public void setUp() throws Exception
    {
        app = RuntimeEnvironment.getApplication();
        runner = new AppRunner();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
            "PLAYLIST_SAVED", "ERROR"})
            filter.addAction(PREFIX + "broadcast." + name);
        // A broadcast that carries CATEGORY_DEFAULT matches the filter only if the filter lists
        // that category too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private String send(String action, Intent extras) throws Exception
    {
        broadcasts.clear();
        app.startService(extras.setAction(PREFIX + "action." + action)
            .setClass(app, Audio316201_PlaylistManager.class));
        runner.runServices();
        StringBuilder names = new StringBuilder();
        for (Intent intent : broadcasts)
            names.append(names.length() > 0 ? " " : "").append(intent.getAction().substring(PREFIX.length() + 10));
        return names.toString();
    }

    private Intent load(long maxAge)
    {
        // The maximum age is in milliseconds; the 86400000 used below is one day.
        return new Intent().putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    private Intent expand(Playlist template)
    {
        // EXPAND works on the playlist set here, so passing null makes the expand fail.
        Audio316201_PlaylistManager.setCurrentPlaylist(template);
        return new Intent()
            .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio316201_track_files)
            .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio316201_track_titles)
            .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio316201_track_descriptions)
            .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio316201_track_types)
            .putExtra(EXTRA + "FILENAME", FILE)
            .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    @Test
    public void expandsSavesAndLoadsThePlaylist() throws Exception
    {
        // With no file written yet in this test, the first LOAD fails with NOT_FOUND in its status
        // extra.
        assertEquals("PLAYLIST_NOT_LOADED", send("LOAD", load(86400000L)));
        assertEquals(PlaylistStatus.NOT_FOUND.name(), broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));

        Playlist template = new Playlist.PlaylistExpander("Audio316201", "Tones").build();
        template.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // SAVE_AFTER_EXPANDING makes a single EXPAND send two broadcasts, expanded and then saved.
        assertEquals("PLAYLIST_EXPANDED PLAYLIST_SAVED", send("EXPAND", expand(template)));
        assertEquals(PlaylistStatus.SAVED, Audio316201_PlaylistManager.getStatus(app));
        Playlist expanded = Audio316201_PlaylistManager.getCurrentPlaylist();
        assertEquals(4, expanded.size());
        assertEquals("Voice", expanded.getItem(1).title);
        assertTrue(expanded.getItem(3).trackType.isLiveStream());
        assertTrue(new File(app.getFilesDir(), FILE).exists());

        // Clearing the current playlist shows that the loaded one came from the file.
        Audio316201_PlaylistManager.setCurrentPlaylist(null);
        assertEquals("PLAYLIST_LOADED", send("LOAD", load(86400000L)));
        assertEquals(PlaylistStatus.FRESH, Audio316201_PlaylistManager.getStatus(app));
        Playlist loaded = Audio316201_PlaylistManager.getCurrentPlaylist();
        assertEquals(expanded.size(), loaded.size());
        for (int i = 0; i < expanded.size(); i++)
            assertTrue(loaded.getItem(i).isSameTrack(expanded.getItem(i)));
        // Item 2's description surviving the save and load shows that descriptions are written as
        // well as titles.
        assertEquals("A remote tone file", loaded.getItem(2).description);
    }

    @Test
    public void aStaleOrBrokenFileIsNotLoaded() throws Exception
    {
        Playlist playlist = new Playlist.PlaylistExpander("Audio316201", "Tones").build();
        new Playlist.PlaylistLoader(playlist).write(app, FILE);
        // Sleeping 5 ms makes the written playlist older than the 1 ms maximum age, so LOAD
        // reports STALE.
        Thread.sleep(5);
        assertEquals("PLAYLIST_NOT_LOADED", send("LOAD", load(1L)));
        assertEquals(PlaylistStatus.STALE.name(), broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        // A maximum age of 0 turns the age check off.
        assertEquals("PLAYLIST_LOADED", send("LOAD", load(0L)));

        FileWriter writer = new FileWriter(new File(app.getFilesDir(), FILE));
        // The tracks array never closes, so parsing fails even with the age check off.
        writer.write("{\"timestamp\": 1, \"tracks\": [");
        writer.close();
        assertEquals("PLAYLIST_NOT_LOADED", send("LOAD", load(0L)));
    }

    @Test
    public void aFailedLoadEndsTheLoading() throws Exception
    {
        FileWriter writer = new FileWriter(new File(app.getFilesDir(), FILE));
        writer.write("{\"timestamp\": 1, \"tracks\": [");
        writer.close();
        assertEquals("PLAYLIST_NOT_LOADED", send("LOAD", load(0L)));
        assertEquals(PlaylistStatus.ERROR_LOADING.name(), broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        // the screen sends LOAD again only when the manager is not loading
        assertFalse(Audio316201_PlaylistManager.isLoadingOrExpanding(app));
    }

    @Test
    public void errorsAreReportedWithTheirStatus() throws Exception
    {
        // A LOAD with no file name extra reports ERROR with ERROR_LOADING as its status.
        assertEquals("ERROR", send("LOAD", new Intent()));
        assertEquals(PlaylistStatus.ERROR_LOADING.name(), broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));

        // EXPAND on a null template broadcasts ERROR and leaves ERROR_EXPANDING as the status
        // getStatus reads.
        assertEquals("ERROR", send("EXPAND", expand(null)));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio316201_PlaylistManager.getStatus(app));

        Audio316201_PlaylistManager.setCurrentPlaylist(null);
        assertEquals("ERROR", send("SAVE", new Intent().putExtra(EXTRA + "FILENAME", FILE)));
        assertEquals(PlaylistStatus.ERROR_SAVING.name(), broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        // A failed save leaves no file behind.
        assertFalse(new File(app.getFilesDir(), FILE).exists());
    }

    @Test
    public void aPlaylistEntryMakesThePlaylistExpandable()
    {
        // The Audio316201 arrays are expandable and the Audio621944 arrays are not.
        assertTrue(Playlist.isExpandable(app, R.array.Audio316201_track_types, R.array.Audio316201_track_files));
        assertFalse(Playlist.isExpandable(app, R.array.Audio621944_track_types, R.array.Audio621944_track_files));
        Playlist playlist = new Playlist.PlaylistExpander("id", "name").expand(
            new String[]{"a.wav", "http://127.0.0.1:1/missing.m3u"}, new String[]{"A", "B"},
            new String[]{"", ""}, new String[]{"asset", "playlist"}).build();
        // The playlist entry that can't be fetched stays out; the others are kept.
        assertEquals(1, playlist.size());
        assertNotNull(playlist.getItem(0));
    }
}
