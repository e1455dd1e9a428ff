/*
 * Checks three rules of these screens, one test each: a track info request with no track gives a
 * toast, a shared track's text lists album, artist and year after its title, and a file's title
 * tag names it in the info dialog. Each test opens its screen through the shared open helper,
 * which keeps the controller for tearDown. tearDown destroys the screen and resets DataSource,
 * whose descriptor transform is static and would otherwise carry over into the next test.
 */
package com.mivorio.dev731714.app796868;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Rules of the screens Audio622044 to Audio622072 that the first screen lacks. */
@RunWith(RobolectricTestRunner.class)
public class Audio622044To622072Test
{
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<? extends Activity> controller;

    @After
    public void tearDown()
    {
        if (controller != null)
            controller.pause().stop().destroy();
        DataSource.reset();
    }

    private Activity open(Class<? extends Activity> type) throws Exception
    {
        // The runner is made before the screen opens and its services are run after, the same
        // order the other tests here keep.
        AppRunner runner = new AppRunner();
        controller = AppRunner.openFromHome(type);
        runner.runServices();
        return controller.get();
    }

    /** Audio622044 answers a track info request with no track to look up by a toast. */
    @Test
    public void trackInfoWithoutATrackSaysItIsUnableToGetIt() throws Exception
    {
        Activity screen = open(Audio622044.class);

        // Dialog id 3 is shown directly, with no row picked first, so there is no track to look
        // up.
        screen.showDialog(3);
        AppRunner.idle();

        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    /** Audio622056 shares a track as "title (album, artist, year)". */
    @Test
    public void sharedTrackListsAlbumThenArtistThenYear() throws Exception
    {
        Activity screen = open(Audio622056.class);
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        // The fields are set on the item the adapter holds, after the screen is open, so the share
        // text is built from these values.
        AudioItem beep = (AudioItem) ((PlaylistAdapter) recycler.getAdapter()).getItem(0);
        beep.artist = "Band";
        beep.album = "LP";
        beep.year = "2024";

        screen.onContextItemSelected(new RoboMenu(screen).add(4, 0, 0, ""));

        // Album, then artist, then year: "LP, Band, 2024" inside the brackets.
        assertEquals("Listening to Beep (LP, Band, 2024)",
            shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Audio622060 names a file in its info dialog by the file's title tag. */
    @Test
    public void fileInfoShowsTheTitleTag() throws Exception
    {
        // The screen opens its own descriptor, which the retriever knows by its offset in the assets.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor voice = app.getAssets().openFd("voice.ogg");
        // The retriever knows the asset by the string the transform makes from its offset, so the
        // descriptor is needed only for that offset and is closed at once.
        DataSource source = DataSource.toDataSource("asset@" + voice.getStartOffset());
        voice.close();
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Spoken words");
        Activity screen = open(Audio622060.class);

        // row 1 is voice.ogg, listed as "Voice"
        screen.onContextItemSelected(new RoboMenu(screen).add(6, 1, 0, ""));

        // The tag lookup finishes off the main thread, so this polls up to 100 times, 50 ms apart
        // (about five seconds), idling the looper each round until an AlertDialog appears.
        for (int i = 0; (i < 100) && !(ShadowDialog.getLatestDialog() instanceof AlertDialog); i++)
        {
            AppRunner.idle();
            Thread.sleep(50);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // If the loop ran out, the latest dialog is not an AlertDialog and this fails with a
        // message.
        assertTrue("no track info dialog", dialog instanceof AlertDialog);
        assertEquals("Spoken words", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
    }
}
