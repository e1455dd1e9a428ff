package com.mivorio.dev731714.app796868;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Rules of the screens Audio622021 to Audio622037 that the first screen lacks. */
@RunWith(RobolectricTestRunner.class)
public class Audio622021To622037Test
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

    /**
     * Audio622028 takes a file's title from its title tag; a file without one keeps its playlist
     * title, and its other tags still show.
     */
    @Test
    public void audio622028NamesAFileByItsTitleTagElseByItsPlaylistTitle() throws Exception
    {
        // The screen opens its own descriptors, which the retriever knows by their offsets.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        tag("voice.ogg", MediaMetadataRetriever.METADATA_KEY_TITLE, "Spoken sentence");
        tag("tone.wav", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        Activity screen = open(Audio622028.class);

        // row 1 is voice.ogg, listed as "Voice"; row 0 is tone.wav, listed as "Tone"
        AlertDialog dialog = AppRunner.trackInfo(screen, 1);
        assertEquals("Spoken sentence", text(dialog, R.id.title_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());

        dialog.dismiss();
        // Robolectric prepares a managed dialog only when it creates it
        screen.removeDialog(2);
        dialog = AppRunner.trackInfo(screen, 0);
        assertEquals("Tone", text(dialog, R.id.title_text));
        assertEquals("Tone Maker", text(dialog, R.id.artist_text));
    }

    /**
     * Audio622035 closes a track info request that has no track (as a restored progress dialog
     * has) with "unable to get track info", where the first screen only closes it.
     */
    @Test
    public void audio622035AnswersATrackInfoRequestWithoutATrackWithUnableToGetTrackInfo() throws Exception
    {
        Activity screen = open(Audio622035.class);

        screen.showDialog(3);
        AppRunner.idle();

        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getDialogById(3));
    }

    private void tag(String asset, int key, String value) throws Exception
    {
        AssetFileDescriptor descriptor = app.getAssets().openFd(asset);
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@" + descriptor.getStartOffset()),
            key, value);
        descriptor.close();
    }

    /** Opens the screen from the home screen, with the services behind it. */
    private Activity open(Class<? extends Activity> type) throws Exception
    {
        AppRunner runner = new AppRunner();
        controller = AppRunner.openFromHome(type);
        runner.runServices();
        return controller.get();
    }

    private static String text(Dialog dialog, int id)
    {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
