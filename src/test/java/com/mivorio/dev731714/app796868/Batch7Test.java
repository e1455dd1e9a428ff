package com.mivorio.dev731714.app796868;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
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

import java.util.concurrent.TimeUnit;

/**
 * Rules and branches of batch 7's screens that the first screen lacks: a file's title tag is read
 * as its song title, which Audio622116 and Audio622132 put in the info dialog's title, and
 * Audio622119 and Audio622131 show a file's tags through their own listener classes.
 */
@RunWith(RobolectricTestRunner.class)
public class Batch7Test
{
    private AppRunner runner;
    private ActivityController<? extends Activity> controller;

    @After
    public void tearDown()
    {
        close();
        DataSource.reset();
    }

    private void close()
    {
        if (controller != null)
            controller.pause().stop().destroy();
        if (runner != null)
            runner.service(AudioService.class).onDestroy();
        controller = null;
        runner = null;
    }

    /** Every asset is given these tags; Robolectric's retriever reads none from the files. */
    private static void tagEveryAsset(String title)
    {
        DataSource.setFileDescriptorTransform((descriptor, offset) -> "asset");
        DataSource source = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        if (title != null)
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
    }

    private static StreamMetadata readAssetTags() throws Exception
    {
        AssetFileDescriptor descriptor = RuntimeEnvironment.getApplication().getAssets().openFd("tagged_tone.ogg");
        final StreamMetadata[] result = new StreamMetadata[1];
        AssetInfoTask task = new AssetInfoTask(trackInfo -> result[0] = trackInfo);
        task.execute(descriptor);
        task.get(5, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return result[0];
    }

    @Test
    public void aFilesTitleTagIsItsSongTitle() throws Exception
    {
        tagEveryAsset("Tagged Tone");
        assertEquals("Tagged Tone", readAssetTags().getSongTitle());
    }

    @Test
    public void aFileWithoutATitleTagHasAnEmptySongTitle() throws Exception
    {
        tagEveryAsset(null);
        StreamMetadata tags = readAssetTags();
        assertEquals("", tags.getSongTitle());
        assertEquals("Tone Maker", tags.artist);
    }

    /** Opens the screen, asks for the first row's track info and returns the info dialog. */
    private Dialog trackInfoOfFirstRow(Class<? extends Activity> type) throws Exception
    {
        runner = new AppRunner();
        controller = Robolectric.buildActivity(type).setup();
        Activity screen = controller.get();
        runner.runServices();
        ShadowDialog.reset();
        screen.onContextItemSelected(new RoboMenu(screen).add(6, 0, 0, R.string.audio_context_menu_track_info));
        for (int i = 0; i < 100; i++)
        {
            runner.runServices();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if ((dialog != null) && dialog.isShowing() && (dialog.findViewById(R.id.title_text) != null))
                return dialog;
            Thread.sleep(20);
        }
        throw new AssertionError("no track info dialog");
    }

    private static String shown(Dialog dialog, int id)
    {
        TextView view = dialog.findViewById(id);
        return (view.getVisibility() == View.VISIBLE) ? view.getText().toString() : null;
    }

    @Test
    public void theTitleTagTitlesTheInfoDialogOfAudio622116AndAudio622132() throws Exception
    {
        tagEveryAsset("Tagged Tone");
        for (Class<? extends Activity> type : java.util.Arrays.asList(Audio622116.class, Audio622132.class))
        {
            Dialog dialog = trackInfoOfFirstRow(type);
            assertEquals(type.getSimpleName(), "Tagged Tone", shown(dialog, R.id.title_text));
            assertEquals(type.getSimpleName(), "Tone Maker", shown(dialog, R.id.artist_text));
            assertEquals(type.getSimpleName(), "2024", shown(dialog, R.id.year_text));
            assertEquals(type.getSimpleName(), "A tone with its tags", shown(dialog, R.id.description_text));
            close();
        }
    }

    @Test
    public void theListenerClassesOfAudio622119AndAudio622131ShowAFilesTags() throws Exception
    {
        tagEveryAsset("Tagged Tone");
        for (Class<? extends Activity> type : java.util.Arrays.asList(Audio622119.class, Audio622131.class))
        {
            Dialog dialog = trackInfoOfFirstRow(type);
            String firstTitle = controller.get().getResources().getStringArray(
                (type == Audio622119.class) ? R.array.Audio622119_track_titles : R.array.Audio622131_track_titles)[0];
            assertEquals(type.getSimpleName(), firstTitle, shown(dialog, R.id.title_text));
            assertEquals(type.getSimpleName(), "Tone Maker", shown(dialog, R.id.artist_text));
            assertEquals(type.getSimpleName(), "2024", shown(dialog, R.id.year_text));
            close();
        }
    }
}
