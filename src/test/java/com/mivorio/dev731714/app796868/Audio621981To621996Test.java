/*
 * Drives Audio621991 from a long press on a row, through its menu's first entry, to a tag lookup
 * that is made to fail, and checks that no info dialog follows. The controller is kept in a field
 * so the after-test hook tears the screen down even when an assertion fails.
 */
package com.mivorio.dev731714.app796868;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

/** Rules of the screens Audio621981 to Audio621996 that the first screen lacks. */
@RunWith(RobolectricTestRunner.class)
public class Audio621981To621996Test
{
    private ActivityController<Audio621991> controller;

    @After
    public void close()
    {
        if (controller != null)
            controller.pause().stop().destroy();
    }

    /**
     * Audio621991 looks a file's tags up with a listener of its own: a lookup that fails only
     * closes the progress dialog, where the first screen shows the track's title alone.
     */
    @Test
    public void audio621991ClosesAFailedTagLookupWithoutAnInfoDialog() throws Exception
    {
        AppRunner runner = new AppRunner();
        controller = Robolectric.buildActivity(Audio621991.class).setup();
        Audio621991 screen = controller.get();
        runner.runServices();
        int remote = 2;
        AudioItem item = (AudioItem) ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler))
            .getAdapter()).getItem(remote);
        // The shadow retriever throws for this item's URI with empty headers, so the screen's
        // lookup fails.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(item.uri, new HashMap<String, String>()),
            new IllegalArgumentException("unreadable"));

        RecyclerView recycler = screen.findViewById(R.id.recycler);
        // findViewByPosition returns null for a row that is not laid out, so the list scrolls to
        // it and the looper is idled to lay it out before the long press.
        recycler.scrollToPosition(remote);
        AppRunner.idle();
        recycler.getLayoutManager().findViewByPosition(remote).performLongClick();
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Guards the click below: position 0 must be "Track info".
        assertEquals(screen.getString(R.string.audio_context_menu_track_info), menu.getItemAtPosition(0).toString());
        menu.performItemClick(menu.getChildAt(0), 0, menu.getItemIdAtPosition(0));
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        // Waits up to five seconds for the background lookup; the idle after it runs whatever the
        // task posts back to the main thread.
        screen.trackInfoTask.get(5, TimeUnit.SECONDS);
        AppRunner.idle();

        // Dialog id 3 was never created, the progress dialog is still the latest one, and the
        // screen's flag is reset.
        assertNull(shadowOf(screen).getDialogById(3));
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertFalse(screen.showingTrackInfo);
    }
}
