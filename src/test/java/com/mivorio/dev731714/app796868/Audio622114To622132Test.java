/*
 * Checks the track info dialog of four screens that are each run under Robolectric with a shared
 * player service. setUp gives the shadow metadata retriever a title and artist for voice.ogg,
 * keyed by the asset's offset in the package. Each check opens a fresh screen and finds a file's
 * row in that screen's own resource array. It then selects the track info menu item and pumps the
 * services until a dialog with a title field shows, and reads which text fields are visible. open
 * and close share the runner and controller fields, so a screen's activity and service are torn
 * down before the next one opens.
 */
package com.mivorio.dev731714.app796868;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.view.View;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;

/**
 * Track info ways of the screens Audio622114 to Audio622132 that the first screen lacks:
 * Audio622116 and Audio622132 name a file by its title tag, else by its playlist title; Audio622119
 * and Audio622131 show a file's tags through listener classes of their own.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio622114To622132Test
{
    /**
     * Used only to reach the assets in setUp.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Both fields belong to the screen that is open now; close destroys them and sets them to
     * null, so tearDown after a test's last open does not destroy anything twice.
     */
    private AppRunner runner;
    private ActivityController<? extends Activity> controller;

    /** voice.ogg's tags (see soxi); Robolectric's retriever reads none from the file itself. */
    @Before
    public void setUp() throws Exception
    {
        // The screens open their own descriptors, which the retriever knows by their offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The descriptor's start offset is the asset's place in the package, so any descriptor a
        // screen opens on the same asset maps through the transform above to this one source.
        AssetFileDescriptor voice = app.getAssets().openFd("voice.ogg");
        DataSource source = DataSource.toDataSource("asset@" + voice.getStartOffset());
        // Only the offset was needed, so the descriptor can be closed before any screen runs.
        voice.close();
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Voice");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "eSpeak NG");
    }

    /**
     * close runs first so the screen is gone before the descriptor transform the screens rely on
     * is cleared.
     */
    @After
    public void tearDown()
    {
        close();
        DataSource.reset();
    }

    /**
     * Safe to call with nothing open: both null checks skip the teardown, and the trailing nulls
     * make a second call do nothing.
     */
    private void close()
    {
        // Pause, stop and destroy follow the lifecycle order that Robolectric's controller expects
        // after setup.
        if (controller != null)
            controller.pause().stop().destroy();
        // The service is destroyed by hand because the runner's service is not ended by the
        // activity's own destroy.
        if (runner != null)
            runner.service(AudioService.class).onDestroy();
        controller = null;
        runner = null;
    }

    /**
     * Closes any earlier screen first, so each check in a loop starts with a new runner and a new
     * activity.
     */
    private Activity open(Class<? extends Activity> type) throws Exception
    {
        close();
        runner = new AppRunner();
        controller = Robolectric.buildActivity(type).setup();
        // Lets the service work the screen started during setup run before the test acts.
        runner.runServices();
        return controller.get();
    }

    /**
     * Looks up the array named after the class, for example "Audio622116_track_files" for
     * Audio622116, and returns the file's index in it, or -1 if the file is not listed.
     */
    private static int row(Activity screen, String file)
    {
        String name = screen.getClass().getSimpleName();
        return Arrays.asList(screen.getResources().getStringArray(screen.getResources()
            .getIdentifier(name + "_track_files", "array", screen.getPackageName()))).indexOf(file);
    }

    /** The track info entry of a row's context menu; the dialog comes once the lookup is done. */
    private Dialog trackInfo(Activity screen, int position) throws Exception
    {
        // Without the reset, getLatestDialog could return the dialog from an earlier lookup and
        // end the wait at once.
        ShadowDialog.reset();
        // The row position goes in as the item id, with 6 as the group id.
        screen.onContextItemSelected(new RoboMenu(screen).add(6, position, 0, R.string.audio_context_menu_track_info));
        // Up to 100 rounds 20 ms apart, about two seconds, running the services each round so the
        // lookup's result can arrive.
        for (int i = 0; i < 100; i++)
        {
            runner.runServices();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // The title field check skips any dialog that is showing but is not the info dialog.
            if ((dialog != null) && dialog.isShowing() && (dialog.findViewById(R.id.title_text) != null))
                return dialog;
            Thread.sleep(20);
        }
        // Fails the test with a message; the null return only satisfies the compiler.
        assertTrue("no track info dialog", false);
        return null;
    }

    /**
     * Returns null for a field that is hidden, so a test can assert that a tag is not shown at
     * all.
     */
    private static String shown(Dialog dialog, int id)
    {
        TextView view = dialog.findViewById(id);
        // A view that is not VISIBLE counts as absent even if it still holds text.
        return (view.getVisibility() == View.VISIBLE) ? view.getText().toString() : null;
    }

    /**
     * voice.ogg has its title tag seeded in setUp; tone.wav has none, so its playlist title "Tone"
     * is shown and its artist field stays hidden.
     */
    @Test
    public void audio622116AndAudio622132NameAFileByItsTitleTagElseByItsPlaylistTitle() throws Exception
    {
        for (Class<? extends Activity> type : Arrays.asList(Audio622116.class, Audio622132.class))
        {
            Activity screen = open(type);
            Dialog dialog = trackInfo(screen, row(screen, "voice.ogg"));
            assertEquals(type.getSimpleName(), "Voice", shown(dialog, R.id.title_text));
            assertEquals(type.getSimpleName(), "eSpeak NG", shown(dialog, R.id.artist_text));

            // The first dialog is dismissed before the second lookup, so a still-showing old
            // dialog is not taken as the new one.
            dialog.dismiss();
            // Robolectric prepares a managed dialog only when it creates it
            screen.removeDialog(2);
            dialog = trackInfo(screen, row(screen, "tone.wav"));
            assertEquals(type.getSimpleName(), "Tone", shown(dialog, R.id.title_text));
            assertEquals(type.getSimpleName(), null, shown(dialog, R.id.artist_text));
            assertEquals(type.getSimpleName(), "A short tone", shown(dialog, R.id.description_text));
        }
    }

    /**
     * Here the description, which is not a seeded tag, must show beside the title and artist read
     * from the file.
     */
    @Test
    public void theListenerClassesOfAudio622119AndAudio622131ShowAFilesTags() throws Exception
    {
        for (Class<? extends Activity> type : Arrays.asList(Audio622119.class, Audio622131.class))
        {
            Activity screen = open(type);
            Dialog dialog = trackInfo(screen, row(screen, "voice.ogg"));
            assertEquals(type.getSimpleName(), "Voice", shown(dialog, R.id.title_text));
            assertEquals(type.getSimpleName(), "eSpeak NG", shown(dialog, R.id.artist_text));
            assertEquals(type.getSimpleName(), "A spoken sentence", shown(dialog, R.id.description_text));
        }
    }
}
