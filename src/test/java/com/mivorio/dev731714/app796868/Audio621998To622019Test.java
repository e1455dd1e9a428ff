package com.mivorio.dev731714.app796868;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** Rules of the screens Audio621998 to Audio622019 that the first screen lacks. */
@RunWith(RobolectricTestRunner.class)
public class Audio621998To622019Test
{
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown()
    {
        DataSource.reset();
    }

    @Test
    public void fileInfoTaskReadsTheTitleTag() throws Exception
    {
        // Robolectric's retriever reads no audio: it is given voice.ogg's title tag (see soxi).
        AssetFileDescriptor descriptor = app.getAssets().openFd("voice.ogg");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(descriptor.getFileDescriptor(),
            descriptor.getStartOffset(), descriptor.getLength()), MediaMetadataRetriever.METADATA_KEY_TITLE, "Voice");

        final StreamMetadata[] result = new StreamMetadata[1];
        AssetInfoTask task = new AssetInfoTask(trackInfo -> result[0] = trackInfo);
        task.execute(descriptor);
        task.get(5, TimeUnit.SECONDS);
        AppRunner.idle();

        assertEquals("Voice", result[0].title);
        assertNull(result[0].artist);
    }

    /** Audio622014 names a file in its info dialog by its title tag, else by its playlist title. */
    @Test
    public void infoDialogNamesAFileByItsTitleTagElseByItsPlaylistTitle() throws Exception
    {
        // The screen opens its own descriptor, which the retriever knows by its offset in the assets.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor tagged = app.getAssets().openFd("voice.ogg");
        DataSource source = DataSource.toDataSource("asset@" + tagged.getStartOffset());
        tagged.close();
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Voice");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "eSpeak NG");

        AppRunner runner = new AppRunner();
        ActivityController<? extends Activity> controller = AppRunner.openFromHome(Audio622014.class);
        Activity screen = controller.get();
        runner.runServices();

        // row 1 is voice.ogg, listed as "Tagged voice"; row 0, tone.wav, has no tags
        AlertDialog dialog = AppRunner.trackInfo(screen, 1);
        assertEquals("Voice", text(dialog, R.id.title_text));
        assertEquals("eSpeak NG", text(dialog, R.id.artist_text));

        dialog.dismiss();
        // Robolectric prepares a managed dialog only when it creates it
        screen.removeDialog(2);
        dialog = AppRunner.trackInfo(screen, 0);
        assertEquals("Tone", text(dialog, R.id.title_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
        controller.pause().stop().destroy();
    }

    private static String text(Dialog dialog, int id)
    {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
