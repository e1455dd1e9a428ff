/*
 * Tests a playlist manager service by calling its intent handler directly and collecting the local
 * broadcasts it sends back. The first test walks a whole cycle. A LOAD with no saved file answers
 * NOT_FOUND, and an EXPAND of a template from resource arrays answers PLAYLIST_EXPANDED, then
 * PLAYLIST_SAVED, and leaves a file in the files directory. A second LOAD reads that file back,
 * and a SAVE writes it again. The second test sends CANCEL before EXPAND and expects one cancelled
 * reply. The current playlist is static state on the manager class, which the test sets before
 * each EXPAND and clears before reloading.
 */
package com.mivorio.dev731714.app796868;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Drives one playlist manager of a screen that is not in the source the way a screen does: LOAD
 * finds no file, so the screen hands over its template and asks for EXPAND with saving, a second
 * LOAD then reads the saved playlist back, and SAVE writes it again.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio621973PlaylistManagerTest
{
    /**
     * Action and broadcast names are this prefix plus "action." or "broadcast."; if it differs
     * from the manager's, the receiver filter never matches and handle fails its assertion.
     */
    private static final String PREFIX = "com.mivorio.dev731714.app796868.Audio621973.PlaylistManager.";
    private static final String EXTRA = "com.mivorio.dev731714.app796868.PlaylistManager.extra.";
    private static final String FILENAME = "Audio621973_playlist.json";

    /**
     * Receivers registered in each test append here; handle clears it before each intent, so it
     * holds only the replies to that one intent.
     */
    private final List<Intent> broadcasts = new ArrayList<Intent>();

    private Intent handle(Audio621973_PlaylistManager manager, Intent intent)
    {
        broadcasts.clear();
        // onHandleIntent runs on the test thread, but LocalBroadcastManager hands broadcasts to
        // receivers through the main looper, so nothing reaches the list until the next line idles
        // it.
        manager.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("no broadcast for " + intent.getAction(), !broadcasts.isEmpty());
        // The last reply is returned; for an EXPAND with saving that is PLAYLIST_SAVED, while the
        // earlier PLAYLIST_EXPANDED stays in the list for the caller to inspect.
        return broadcasts.get(broadcasts.size() - 1);
    }

    private static Intent load(Context context)
    {
        Intent intent = new Intent(PREFIX + "action.LOAD", null, context, Audio621973_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", FILENAME);
        // One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000, so a playlist saved moments
        // earlier counts as fresh.
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);
        return intent;
    }

    @Test
    public void loadsExpandsAndSavesByIntent()
    {
        Audio621973_PlaylistManager manager = Robolectric.buildService(Audio621973_PlaylistManager.class).create().get();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
            "PLAYLIST_SAVED", "ERROR" })
            filter.addAction(PREFIX + "broadcast." + name);
        LocalBroadcastManager.getInstance(manager).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                broadcasts.add(intent);
            }
        }, filter);

        // nothing saved yet
        Intent reply = handle(manager, load(manager));
        // Run first on a new service, so no playlist file exists yet and the load reports
        // NOT_FOUND.
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", reply.getAction());
        assertEquals("NOT_FOUND", reply.getStringExtra(EXTRA + "STATUS"));

        // the screen's template, expanded from its resource arrays and saved
        Playlist.PlaylistExpander template = new Playlist.PlaylistExpander("Audio621973", "Screen 621973");
        template.folder = "sounds";
        template.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // EXPAND works on the playlist set here, filling its tracks from the four resource arrays
        // named in the extras below.
        Audio621973_PlaylistManager.setCurrentPlaylist(template.build());
        Intent expand = new Intent(PREFIX + "action.EXPAND", null, manager, Audio621973_PlaylistManager.class);
        expand.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio316201_track_files);
        expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio316201_track_titles);
        expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio316201_track_descriptions);
        expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio316201_track_types);
        expand.putExtra(EXTRA + "FILENAME", FILENAME);
        expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        reply = handle(manager, expand);
        // Exactly two replies: the expansion and then the save requested by SAVE_AFTER_EXPANDING.
        assertEquals(2, broadcasts.size());
        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
        assertEquals("Audio621973", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", reply.getAction());
        assertEquals(PlaylistStatus.SAVED, Audio621973_PlaylistManager.readStatus(manager));
        Playlist expanded = Audio621973_PlaylistManager.getCurrentPlaylist();
        // The resource arrays give four tracks, and the last one is a stream.
        assertEquals(4, expanded.size());
        assertEquals("sounds", expanded.folder);
        assertEquals(AudioItem.TrackType.STREAM, expanded.getItem(3).trackType);
        assertTrue(new File(manager.getFilesDir(), FILENAME).exists());

        // read back from the file: the same tracks, name and folder
        Audio621973_PlaylistManager.setCurrentPlaylist(null);
        reply = handle(manager, load(manager));
        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", reply.getAction());
        // FRESH because the file was written within the one-day age that load passes.
        assertEquals(PlaylistStatus.FRESH, Audio621973_PlaylistManager.readStatus(manager));
        Playlist loaded = Audio621973_PlaylistManager.getCurrentPlaylist();
        assertEquals(expanded.size(), loaded.size());
        for (int i = 0; i < expanded.size(); i++)
            assertTrue(loaded.getItem(i).isSameTrack(expanded.getItem(i)));
        assertEquals("Screen 621973", loaded.name);
        assertEquals("sounds", loaded.folder);
        assertEquals("Live tone", loaded.getItem(3).title);

        Intent save = new Intent(PREFIX + "action.SAVE", null, manager, Audio621973_PlaylistManager.class);
        save.putExtra(EXTRA + "FILENAME", FILENAME);
        reply = handle(manager, save);
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", reply.getAction());
        // The SAVE reply carries the file name it wrote.
        assertEquals(FILENAME, reply.getStringExtra(EXTRA + "FILENAME"));
    }

    @Test
    public void aCancelBeforeExpandingIsReportedOnce()
    {
        Audio621973_PlaylistManager manager = Robolectric.buildService(Audio621973_PlaylistManager.class).create().get();
        // Only ERROR and PLAYLIST_EXPANDED are listened for, so a count of one below rules out an
        // expansion alongside the error.
        IntentFilter filter = new IntentFilter(PREFIX + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addAction(PREFIX + "broadcast.PLAYLIST_EXPANDED");
        LocalBroadcastManager.getInstance(manager).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                broadcasts.add(intent);
            }
        }, filter);
        Audio621973_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("Audio621973", "Screen 621973").build());
        // CANCEL arrives through onStartCommand, not onHandleIntent, and before EXPAND; this
        // EXPAND carries no FILENAME or save flag, so only the expansion itself is at stake.
        manager.onStartCommand(new Intent(PREFIX + "action.CANCEL", null, manager, Audio621973_PlaylistManager.class), 0, 1);
        Intent expand = new Intent(PREFIX + "action.EXPAND", null, manager, Audio621973_PlaylistManager.class);
        expand.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio316201_track_files);
        expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio316201_track_titles);
        expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio316201_track_descriptions);
        expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio316201_track_types);

        // the cancel is reported once, and the status stays cancelled
        Intent reply = handle(manager, expand);
        // One broadcast means the cancel is reported once and no PLAYLIST_EXPANDED follows.
        assertEquals(1, broadcasts.size());
        assertEquals("CANCELLED_EXPANDING", reply.getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio621973_PlaylistManager.readStatus(manager));
    }
}
