/*
 * Checks how Audio316201 builds its track list when opened from the home screen. Its last entry is
 * the tones.m3u playlist on the server. The screen either expands that entry and saves the result
 * to FILE, or shows a saved list read through Playlist.PlaylistLoader. rows() and titles() read
 * the list back from the RecyclerView's PlaylistAdapter. A StreamServer is started only by the
 * test that needs the m3u fetched.
 */
package com.mivorio.dev731714.app796868;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import android.app.Application;
import android.support.v7.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Audio316201's tracks end with a playlist entry (tones.m3u of the stand-in server): the screen,
 * opened from the home screen, loads its saved list, or expands the entry and saves the result,
 * and loads the saved list again when it returns.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio316201PlaylistTest
{
    /**
     * File name the screen's list is saved under, read and written through
     * Playlist.PlaylistLoader.
     */
    private static final String FILE = "Audio316201_playlist.json";

    private final Application app = RuntimeEnvironment.getApplication();
    private StreamServer server;

    @After
    public void tearDown()
    {
        // Only one test starts a server, and that test stops it and nulls it partway through, so
        // this is checked for null.
        if (server != null)
            server.stop();
    }

    private static PlaylistAdapter rows(Audio316201 screen)
    {
        return (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
    }

    private static List<String> titles(Audio316201 screen)
    {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < rows(screen).getItemCount(); i++)
            titles.add(((AudioItem) rows(screen).getItem(i)).title);
        return titles;
    }

    @Test
    public void theExpandedListIsSavedAndShownAgainOnReturn() throws Exception
    {
        server = StreamServer.start(app.getString(R.string.stream_server_base));
        AppRunner runner = new AppRunner();
        ActivityController<Audio316201> controller = AppRunner.openFromHome(Audio316201.class);
        runner.runServices();
        // The first four titles are the screen's own tracks. Low tone and High tone come from
        // expanding the m3u; the test without a server ends after Live tone.
        List<String> expanded = Arrays.asList("Beep", "Voice", "Tone", "Live tone", "Low tone", "High tone");
        assertEquals(expanded, titles(controller.get()));
        Playlist.PlaylistLoader saved = new Playlist.PlaylistLoader();
        saved.read(app, FILE);
        // Index 5, the last entry, is the saved High tone, with its URL under the server base.
        assertEquals(app.getString(R.string.stream_server_base) + "/tones/high.wav", saved.toPlaylist(app).getUri(5));

        // without the server, expanding again would lose the m3u's tracks: the list shown is the
        // saved one, read anew
        server.stop();
        server = null;
        // Keeps the first item shown before leaving, to compare identity after return.
        Object shown = rows(controller.get()).getItem(0);
        controller.pause().stop();
        runner.runServices();
        // Restarting brings the screen back without the server, so only the saved file can supply
        // all six titles.
        controller.restart().resume();
        runner.runServices();
        assertEquals(expanded, titles(controller.get()));
        // A different object at row 0 shows the list was read again rather than kept from before.
        assertNotSame(shown, rows(controller.get()).getItem(0));
        controller.pause().stop().destroy();
    }

    @Test
    public void aFreshSavedListIsShownInsteadOfExpanding() throws Exception
    {
        AppRunner runner = new AppRunner();
        // Writes a one-track saved list before the screen opens, built by the expander for this
        // screen's class name.
        new Playlist.PlaylistLoader(new Playlist.PlaylistExpander(Audio316201.class.getName(), "Tones and Voices")
            .expand(new String[]{"beep.wav"}, new String[]{"Saved beep"}, new String[]{""}, new String[]{"asset"})
            .build()).write(app, FILE);
        ActivityController<Audio316201> controller = AppRunner.openFromHome(Audio316201.class);
        runner.runServices();
        assertEquals(Arrays.asList("Saved beep"), titles(controller.get()));
        controller.pause().stop().destroy();
    }

    @Test
    public void aPlaylistFileThatCannotBeFetchedLeavesTheOtherTracks() throws Exception
    {
        AppRunner runner = new AppRunner();
        ActivityController<Audio316201> controller = AppRunner.openFromHome(Audio316201.class);
        runner.runServices();
        // No server runs here, so the m3u cannot be fetched. Its tracks are missing, but the other
        // four remain.
        assertEquals(Arrays.asList("Beep", "Voice", "Tone", "Live tone"), titles(controller.get()));
        // The manager still reports SAVED after the failed fetch.
        assertEquals(PlaylistStatus.SAVED, Audio316201_PlaylistManager.getStatus(controller.get()));
        controller.pause().stop().destroy();
    }
}
