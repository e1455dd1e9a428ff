package com.mivorio.dev731714.app796868;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * A rule of the screens Audio621930 to Audio621980 that the first screen lacks: a file's title tag
 * names the track in its info dialog (Audio621935, Audio621956, Audio621980).
 */
@RunWith(RobolectricTestRunner.class)
public class Audio621930To621980Test
{
    private static final String[] SCREENS = {"Audio621930", "Audio621935", "Audio621940", "Audio621944",
        "Audio621949", "Audio621953", "Audio621956", "Audio621961", "Audio621980"};

    @Test
    public void fileTitleTagNamesTheTrackInItsInfo() throws Exception
    {
        // Robolectric's retriever reads no audio: voice.ogg is given its tags for its place in the
        // app's package, whichever descriptor the screen opens.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        for (String name : new String[] {"Audio621935", "Audio621956", "Audio621980"})
        {
            assertEquals(name, "[Track info, A Spoken Sentence, Description, A spoken sentence, OK]", trackInfo(name, 1));
            // a file without a title tag keeps the playlist's title
            assertEquals(name, "[Track info, Beep, Description, A short beep, OK]", trackInfo(name, 0));
        }
    }

    /**
     * Opens the screen, picks "Track info" for a row and returns what the info dialog shows once
     * the tags are read (a fresh screen each time: Robolectric prepares a managed dialog only when
     * it is first created).
     */
    private static String trackInfo(String name, int position) throws Exception
    {
        AppRunner runner = new AppRunner();
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
            Class.forName("com.mivorio.dev731714.app796868." + name).asSubclass(Activity.class)).setup();
        runner.runServices();
        Activity screen = controller.get();
        AssetFileDescriptor voice = screen.getAssets().openFd("voice.ogg");
        DataSource source = DataSource.toDataSource(voice.getFileDescriptor(), voice.getStartOffset(), voice.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "A Spoken Sentence");
        AlertDialog info = AppRunner.trackInfo(screen, position);
        String texts = AppRunner.visibleTexts(info.getWindow().getDecorView()).toString();
        info.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        controller.pause().stop().destroy();
        return texts;
    }
}
