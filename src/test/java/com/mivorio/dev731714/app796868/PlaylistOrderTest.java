/*
 * Robolectric tests of the index rules of Playlist: next with a MANUAL or COMPLETION trigger and
 * previous at the ends of a three-track list under each repeat mode, and a full walk of a shuffled
 * eight-track list. The playlist helper builds an all-asset list through PlaylistExpander, and
 * each test sets the current index and the modes directly before stepping.
 */
package com.mivorio.dev731714.app796868;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The play order rules: next and previous at the ends under each repeat mode, and shuffle. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistOrderTest
{
    /**
     * Builds tracks track0.wav to track{size-1}.wav titled Track 0 onward, all of type asset, with
     * an empty description array.
     */
    static Playlist playlist(int size)
    {
        String[] files = new String[size];
        String[] titles = new String[size];
        String[] types = new String[size];
        for (int i = 0; i < size; i++)
        {
            files[i] = "track" + i + ".wav";
            titles[i] = "Track " + i;
            types[i] = "asset";
        }
        return new Playlist.PlaylistExpander("list", "List").expand(files, titles, new String[0], types).build();
    }

    @Test
    public void nextAtTheLastTrackWrapsOnlyWhenRepeatingAll()
    {
        Playlist list = playlist(3);
        list.setCurrentIndex(2);
        // Under the default repeat mode, next past the end returns -1 for either trigger and
        // leaves the index at 2.
        assertEquals(-1, list.next(Playlist.AdvanceTrigger.MANUAL));
        assertEquals(-1, list.next(Playlist.AdvanceTrigger.COMPLETION));
        assertEquals(2, list.getCurrentIndex());

        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // Repeating one track, completion replays index 2, but a manual next still stops with -1.
        assertEquals(2, list.next(Playlist.AdvanceTrigger.COMPLETION));
        assertEquals(-1, list.next(Playlist.AdvanceTrigger.MANUAL));

        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Repeating all tracks, completion wraps to 0 and the next manual step returns 1, so the
        // index moved on.
        assertEquals(0, list.next(Playlist.AdvanceTrigger.COMPLETION));
        assertEquals(1, list.next(Playlist.AdvanceTrigger.MANUAL));
    }

    @Test
    public void previousAtTheFirstTrackWrapsOnlyWhenRepeatingAll()
    {
        Playlist list = playlist(3);
        list.setCurrentIndex(0);
        // previous at index 0 returns 0, not -1, unless all tracks repeat, when it wraps to the
        // last index, 2.
        assertEquals(0, list.previous());

        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertEquals(0, list.previous());

        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertEquals(2, list.previous());
        assertEquals(1, list.previous());
    }

    @Test
    public void shufflePlaysEveryTrackOnceStartingWithTheCurrentOne()
    {
        Playlist list = playlist(8);
        list.setCurrentIndex(5);
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // The shuffle mode is set before shuffle() is called, with index 5 current.
        list.shuffle();

        List<Integer> played = new ArrayList<Integer>();
        played.add(list.getCurrentIndex());
        int index;
        // Steps until -1, which under the default repeat mode ends the walk after one pass.
        while ((index = list.next(Playlist.AdvanceTrigger.MANUAL)) != -1)
            played.add(index);

        assertEquals(5, (int) played.get(0));
        Collections.sort(played);
        // Sorted, the walk must hold 0 to 7 once each, so no track repeats or is skipped.
        assertEquals(java.util.Arrays.asList(0, 1, 2, 3, 4, 5, 6, 7), played);
    }
}
