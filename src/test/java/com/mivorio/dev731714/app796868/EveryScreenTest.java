/*
 * Robolectric tests that walk every screen named in the home screen's class array. Each screen is
 * opened by a tap on the home list, and the tests then either check its playlist or drive its
 * playback controls. setUp starts a stream server, makes the AppRunner, builds the home activity
 * and reads the class names; tearDown stops the server. Each test loops over all screens and
 * collects one failure message per screen instead of stopping at the first, so a single report
 * names every broken screen. The shared open() helper checks that a tap starts the expected class,
 * builds that class with the started intent and checks the title.
 */
package com.mivorio.dev731714.app796868;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Every screen of the home screen's list opens from it with its tracks and does the jobs of the
 * first screen: play a tapped row, pause and play, next and previous, shuffle and repeat with their
 * toasts, track info, share, a notification sound, a download into the cache.
 */
@RunWith(RobolectricTestRunner.class)
public class EveryScreenTest
{
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Serves the stream whose song title the live-stream info step expects; it is started before
     * each test and stopped after it.
     */
    private StreamServer server;
    private AppRunner runner;
    private Activity000 home;
    private String[] classes;

    @Before
    public void setUp() throws Exception
    {
        server = StreamServer.start(app.getString(R.string.stream_server_base));
        runner = new AppRunner();
        home = Robolectric.buildActivity(Activity000.class).setup().get();
        // Class names in list order: position i on the home list must start classes[i], which
        // open() asserts.
        classes = home.getResources().getStringArray(R.array.activity_000_classes);
    }

    @After
    public void tearDown()
    {
        server.stop();
    }

    /** Taps a screen on the home screen and opens what the tap starts. */
    private ActivityController<? extends Activity> open(int position) throws Exception
    {
        ListView list = home.findViewById(android.R.id.list);
        // The view argument is null; only the position and id reach the list's item click
        // listener.
        list.performItemClick(null, position, position);
        // Robolectric records the intent instead of starting the screen, so it is read back here
        // and built by hand below.
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(classes[position], opened.getComponent().getClassName());
        // Builds the named class with the recorded intent, so the screen receives whatever extras
        // home put in it; setup() takes it through create, start and resume.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
            Class.forName(classes[position]).asSubclass(Activity.class), opened).setup();
        // Services the screen started while coming up run before the title check and before
        // callers inspect the playlist.
        runner.runServices();
        assertEquals(list.getItemAtPosition(position), controller.get().getTitle().toString());
        return controller;
    }

    private List<String> tracks(Activity screen, String array)
    {
        // The array name is built from the simple class name, so a class Audio316201 and the name
        // "types" look up Audio316201_track_types; if no such array exists, getIdentifier yields 0
        // and getStringArray throws.
        String name = screen.getClass().getSimpleName();
        return Arrays.asList(screen.getResources().getStringArray(screen.getResources()
            .getIdentifier(name + "_track_" + array, "array", screen.getPackageName())));
    }

    @Test
    public void everyScreenOpensFromHomeWithItsTracks() throws Exception
    {
        // One home row per class name, or the loop below would miss screens or index past the
        // array.
        assertEquals(classes.length, ((ListView) home.findViewById(android.R.id.list)).getCount());
        List<String> failures = new ArrayList<String>();
        for (int i = 0; i < classes.length; i++)
        {
            // Declared outside the try so finally can tear down a screen that opened but then
            // failed an assertion.
            ActivityController<? extends Activity> controller = null;
            try
            {
                controller = open(i);
                RecyclerView recycler = controller.get().findViewById(R.id.recycler);
                assertEquals(tracks(controller.get(), "titles").get(0),
                    ((AudioItem) ((PlaylistAdapter) recycler.getAdapter()).getItem(0)).title);
                // a playlist entry (last, where there is one) gives way to the two tracks of its file
                List<String> types = tracks(controller.get(), "types");
                // With types [asset, remote, stream, playlist] the adapter must hold 4 + 1 = 5
                // items, because the one playlist entry is replaced by two tracks.
                assertEquals(types.size() + (types.contains("playlist") ? 1 : 0), recycler.getAdapter().getItemCount());
            }
            catch (Throwable e)
            {
                // Catching Throwable also collects assertion errors, so the loop moves on to the
                // next screen.
                failures.add(classes[i] + ": " + e);
            }
            finally
            {
                // Takes the screen through pause, stop and destroy so no screen from one pass is
                // still resumed in the next.
                if (controller != null)
                    controller.pause().stop().destroy();
            }
        }
        assertTrue(failures.toString(), failures.isEmpty());
    }

    @Test
    public void everyScreenDoesItsJobs() throws Exception
    {
        // Storage mounted, the write permission granted and the write-settings app-op allowed, set
        // once for all screens ahead of the notification-sound and download steps.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
            Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        List<String> failures = new ArrayList<String>();
        for (int i = 0; i < classes.length; i++)
        {
            ActivityController<? extends Activity> controller = null;
            // Names the step under way so a failure message says which job of which screen broke;
            // each step reassigns it before it starts.
            String job = "open";
            try
            {
                // the screens share their shuffle and repeat modes: each starts from the defaults
                app.getSharedPreferences("com.mivorio.dev731714.app796868.AudioActivity", 0).edit().clear().commit();
                controller = open(i);
                Activity screen = controller.get();
                AudioService service = runner.service(AudioService.class);
                RecyclerView recycler = screen.findViewById(R.id.recycler);
                PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();

                job = "tap a row";
                // Row 1 rather than row 0 leaves a track on each side, so next goes to item 2 and
                // prev comes back to item 1.
                recycler.findViewHolderForAdapterPosition(1).itemView.performClick();
                runner.runServices();
                assertTrue(service.isPlaying());
                assertEquals(((AudioItem) adapter.getItem(1)).title, service.getCurrentItem().title);

                job = "pause and play";
                click(screen, R.id.pause);
                assertTrue(service.isPaused());
                click(screen, R.id.play);
                assertTrue(service.isPlaying());

                job = "next and previous";
                click(screen, R.id.next);
                assertEquals(((AudioItem) adapter.getItem(2)).title, service.getCurrentItem().title);
                click(screen, R.id.prev);
                assertEquals(((AudioItem) adapter.getItem(1)).title, service.getCurrentItem().title);

                job = "refresh";
                // The refresh item is handed straight to onOptionsItemSelected, and the services
                // it starts run before the next click.
                screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
                runner.runServices();
                click(screen, R.id.next);
                // the refreshed playlist keeps the place of the playing track
                assertEquals(((AudioItem) adapter.getItem(2)).title, service.getCurrentItem().title);
                // Returns to item 1 so the later steps start from the same track as before the
                // refresh.
                click(screen, R.id.prev);

                job = "shuffle and repeat";
                click(screen, R.id.indicator_shuffle);
                // Either shuffle toast passes, so the check holds whichever way the one tap turns
                // shuffle.
                assertTrue(Arrays.asList(app.getString(R.string.audio_shuffle_is_on), app.getString(R.string.audio_shuffle_is_off))
                    .contains(ShadowToast.getTextOfLatestToast()));
                click(screen, R.id.indicator_repeat);
                // Any of the three repeat toasts passes; the test does not pin down which mode one
                // tap leads to.
                assertTrue(Arrays.asList(app.getString(R.string.repeating_current_song), app.getString(R.string.repeating_all_songs),
                    app.getString(R.string.repeat_is_off)).contains(ShadowToast.getTextOfLatestToast()));

                job = "track info";
                // The types index is used as an adapter position too; if a screen has no asset
                // row, indexOf gives -1 and the failure is recorded under this job.
                int asset = tracks(screen, "types").indexOf("asset");
                AlertDialog info = AppRunner.trackInfo(screen, asset);
                assertTrue(AppRunner.visibleTexts(info.getWindow().getDecorView()).toString(),
                    AppRunner.visibleTexts(info.getWindow().getDecorView()).contains(((AudioItem) adapter.getItem(asset)).title));
                info.dismiss();
                // a managed dialog is prepared when it is made: the next lookup makes it anew
                screen.removeDialog(2);

                job = "live stream info";
                // The stream row's info must show the song title reported by the local stream
                // server.
                info = AppRunner.trackInfo(screen, tracks(screen, "types").indexOf("stream"));
                String texts = AppRunner.visibleTexts(info.getWindow().getDecorView()).toString();
                assertTrue(texts, texts.contains(server.songTitle));
                info.dismiss();

                job = "share";
                // Group 4 selects share, which is checked as a started ACTION_SEND intent.
                contextItem(screen, 4, asset);
                assertEquals(Intent.ACTION_SEND, shadowOf(screen).getNextStartedActivity().getAction());

                job = "notification sound";
                // Group 2 is built inline rather than through contextItem, so the started service
                // can be peeked at before runServices consumes it.
                screen.onContextItemSelected(new RoboMenu(screen).add(2, asset, 0, ""));
                assertEquals(SetRingtoneService.class.getName(),
                    shadowOf(app).peekNextStartedService().getComponent().getClassName());
                runner.runServices();

                job = "download into the cache";
                int remote = tracks(screen, "types").indexOf("remote");
                // Chooses the download entry by its visible menu text rather than by group id.
                AppRunner.pickFromContextMenu(screen, remote, app.getString(R.string.row_menu_download));
                runner.runServices();
                AudioCacheService cache = runner.service(AudioCacheService.class);
                String uri = ((AudioItem) adapter.getItem(remote)).uri;
                // a remote file that an earlier screen already cached is not fetched again
                assertTrue(cache.isCached(uri));
                // its row, laid out again, shows the cache state
                recycler.measure(0, 0);
                // Zero measure specs and a 1080 by 1920 layout give the RecyclerView room to
                // create holders, so the remote row's holder can be found.
                recycler.layout(0, 0, 1080, 1920);
                assertEquals(app.getString(R.string.cache_state_downloaded), ((TextView) recycler
                    .findViewHolderForAdapterPosition(remote).itemView.findViewById(R.id.row_state)).getText().toString());
            }
            catch (Throwable e)
            {
                // The job name in the message shows where within the screen's steps the failure
                // happened.
                failures.add(classes[i] + " (" + job + "): " + e);
            }
            finally
            {
                if (controller != null)
                    controller.pause().stop().destroy();
                // Sends the service's stop action whether or not the screen failed, so playback
                // does not carry into the next screen; runServices then lets the stop take effect.
                runner.service(AudioService.class).startService(new Intent(
                    runner.service(AudioService.class).getStopAction(), null, app, AudioService.class));
                runner.runServices();
            }
        }
        assertTrue(failures.toString(), failures.isEmpty());
    }

    private void click(Activity screen, int id) throws Exception
    {
        // Runs the services the click started so callers can assert on the service right after.
        screen.findViewById(id).performClick();
        runner.runServices();
    }

    /** A context menu entry of a row: its group is the job, its id the row. */
    private void contextItem(Activity screen, int group, int position) throws Exception
    {
        screen.onContextItemSelected(new RoboMenu(screen).add(group, position, 0, ""));
        runner.runServices();
    }
}
