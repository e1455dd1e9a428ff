/*
 * Checks two lookups. The first is the parsing of a status page body into StreamMetadata. The
 * second is AssetInfoTask reading an asset's tags through Robolectric's metadata retriever and
 * handing them to its callback on the main looper.
 */
package com.mivorio.dev731714.app796868;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** The track info tasks: the stream server's status page and an asset's tags. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
    @Test
    public void statusPageGivesTheServersStatusAndSong()
    {
        // The fields map by position: 3 listeners, status 1, peak 12, maximum 100, 2 unique, 128
        // kbit/s. Everything after the sixth comma is the song title, so the title's own comma is
        // kept.
        StreamMetadata info = ShoutcastInfoTask.parseStatusPage(
            "<html><body>3,1,12,100,2,128,Artist - Song, Live</body></html>");

        assertEquals(3, info.currentListeners);
        assertEquals(1, info.status);
        assertEquals(12, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(2, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Artist - Song, Live", info.getSongTitle());
    }

    @Test
    public void malformedStatusPageGivesNoMetadata()
    {
        // assertSame checks that a bad page gives the shared empty instance, not just an equal
        // object. The first page has only 3 of the 7 fields. The second has a non-numeric first
        // field.
        assertSame(StreamMetadata.empty(),
            ShoutcastInfoTask.parseStatusPage("<html><body>3,1,12</body></html>"));
        assertSame(StreamMetadata.empty(),
            ShoutcastInfoTask.parseStatusPage("<html><body>three,1,12,100,2,128,Song</body></html>"));
    }

    @Test
    public void assetInfoTaskReadsTheAssetsTags() throws Exception
    {
        // Robolectric's retriever reads no audio: it is given the tags written into
        // voice.ogg (see soxi) for this asset's own descriptor.
        AssetFileDescriptor descriptor = RuntimeEnvironment.getApplication().getAssets().openFd("voice.ogg");
        // The retriever shadow keys its tags by this descriptor, offset and length, so they must
        // match what the task opens.
        DataSource source = DataSource.toDataSource(descriptor.getFileDescriptor(),
            descriptor.getStartOffset(), descriptor.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "eSpeak NG");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones and Voices");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");

        // A one-element array lets the lambda store the result while the local stays effectively
        // final.
        final StreamMetadata[] result = new StreamMetadata[1];
        AssetInfoTask task = new AssetInfoTask(trackInfo -> result[0] = trackInfo);
        task.execute(descriptor);
        // get waits for the background read for at most 5 seconds. The callback runs only once the
        // main looper is idled, so result[0] is still null before that.
        task.get(5, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("eSpeak NG", result[0].artist);
        assertEquals("Tones and Voices", result[0].album);
        assertEquals("2026", result[0].year);
    }
}
