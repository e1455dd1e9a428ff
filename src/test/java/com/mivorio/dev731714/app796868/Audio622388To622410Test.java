package com.mivorio.dev731714.app796868;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** Rules of the screens Audio622388 to Audio622410 that the first screen lacks. */
@RunWith(RobolectricTestRunner.class)
public class Audio622388To622410Test
{
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown()
    {
        DataSource.reset();
    }

    /**
     * Audio622391, Audio622404 and Audio622406 read a file's tags through their own listener,
     * which names the file by its title tag, else by its playlist title.
     */
    @Test
    public void fileInfoNamesAFileByItsTitleTagElseByItsPlaylistTitle() throws Exception
    {
        // The screens open their own descriptors, which the retriever knows by their offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor tagged = app.getAssets().openFd("voice.ogg");
        DataSource source = DataSource.toDataSource("asset@" + tagged.getStartOffset());
        tagged.close();
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "A voice");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "eSpeak NG");

        // each screen's row of voice.ogg (listed as "Voice") and of an untagged asset
        checkTitles(Audio622391.class, 0, 1, "Tone");
        checkTitles(Audio622404.class, 1, 0, "Beep");
        checkTitles(Audio622406.class, 0, 1, "Tone");
    }

    private void checkTitles(Class<? extends Activity> type, int voiceRow, int untaggedRow, String untaggedTitle)
        throws Exception
    {
        AppRunner runner = new AppRunner();
        ActivityController<? extends Activity> controller = AppRunner.openFromHome(type);
        Activity screen = controller.get();
        runner.runServices();

        AlertDialog dialog = AppRunner.trackInfo(screen, voiceRow);
        assertEquals("A voice", text(dialog, R.id.title_text));
        assertEquals("eSpeak NG", text(dialog, R.id.artist_text));
        dialog.dismiss();
        // Robolectric prepares a managed dialog only when it creates it
        screen.removeDialog(2);
        dialog = AppRunner.trackInfo(screen, untaggedRow);
        assertEquals(untaggedTitle, text(dialog, R.id.title_text));
        dialog.dismiss();
        controller.pause().stop().destroy();
    }

    private static String text(Dialog dialog, int id)
    {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
