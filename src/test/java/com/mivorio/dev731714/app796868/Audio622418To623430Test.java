package com.mivorio.dev731714.app796868;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Rules of the screens Audio622418 to Audio623430 that the first screen lacks: Audio622418 and
 * Audio623430 name a file in its info dialog by its title tag, else by its playlist title;
 * Audio622422 answers a failed tag lookup of a file with a toast and no info dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio622418To623430Test
{
    private ActivityController<? extends Activity> controller;

    @After
    public void tearDown()
    {
        DataSource.reset();
        if (controller != null)
            controller.pause().stop().destroy();
    }

    @Test
    public void fileTitleTagNamesTheTrackInItsInfo() throws Exception
    {
        // Robolectric's retriever reads no audio: voice.ogg is given its title tag for its place in
        // the app's package, whichever descriptor the screen opens.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        for (String name : new String[] {"Audio622418", "Audio623430"})
        {
            Activity screen = open(name);
            AssetFileDescriptor voice = screen.getAssets().openFd("voice.ogg");
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(voice.getFileDescriptor(),
                voice.getStartOffset(), voice.getLength()), MediaMetadataRetriever.METADATA_KEY_TITLE, "A Spoken Sentence");
            List<String> files = tracks(screen, "files");

            assertEquals(name, "[Track info, A Spoken Sentence, Description, A spoken sentence, OK]",
                trackInfo(screen, files.indexOf("voice.ogg")));
            // a file without a title tag keeps the playlist's title; Robolectric prepares a managed
            // dialog only when it creates it
            screen.removeDialog(2);
            assertEquals(name, "[Track info, Beep, Description, A short beep, OK]",
                trackInfo(screen, files.indexOf("beep.wav")));
            controller.pause().stop().destroy();
            controller = null;
        }
    }

    @Test
    public void audio622422AnswersAFailedTagLookupWithAToast() throws Exception
    {
        Audio622422 screen = (Audio622422) open("Audio622422");
        int remote = tracks(screen, "types").indexOf("remote");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(tracks(screen, "files").get(remote),
            new HashMap<String, String>()), new IllegalArgumentException("unreadable"));
        ShadowDialog.reset();

        screen.onContextItemSelected(new RoboMenu(screen).add(6, remote, 0, ""));
        screen.infoTask.get(5, TimeUnit.SECONDS);
        AppRunner.idle();

        assertEquals(screen.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertFalse(screen.showingTrackInfo);
    }

    private Activity open(String name) throws Exception
    {
        AppRunner runner = new AppRunner();
        controller = Robolectric.buildActivity(
            Class.forName("com.mivorio.dev731714.app796868." + name).asSubclass(Activity.class)).setup();
        runner.runServices();
        return controller.get();
    }

    private static List<String> tracks(Activity screen, String array)
    {
        String name = screen.getClass().getSimpleName();
        return Arrays.asList(screen.getResources().getStringArray(screen.getResources()
            .getIdentifier(name + "_track_" + array, "array", screen.getPackageName())));
    }

    /** Picks "Track info" for a row and returns what the info dialog shows once the tags are read. */
    private static String trackInfo(Activity screen, int position) throws Exception
    {
        AlertDialog info = AppRunner.trackInfo(screen, position);
        String texts = AppRunner.visibleTexts(info.getWindow().getDecorView()).toString();
        info.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return texts;
    }
}
