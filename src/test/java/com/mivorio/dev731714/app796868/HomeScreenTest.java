/*
 * Two Robolectric checks on the first screen, Audio316201. One goes from the home list into the
 * screen and back with Up; the other keeps a track playing across a recreate and while the screen
 * is paused and stopped. Each test makes its own AppRunner and calls runServices after every step
 * that starts work before reading the AudioService through it.
 */
package com.mivorio.dev731714.app796868;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.util.HashSet;
import java.util.Set;

/**
 * The program's start: the home screen lists the screens, each by a title of its own, a tap opens
 * one with its playlist, and Up leads back home.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest
{
    @Test
    public void homeOpensTheFirstScreenWithItsTracksAndUpReturns() throws Exception
    {
        AppRunner runner = new AppRunner();
        Activity000 home = Robolectric.buildActivity(Activity000.class).setup().get();
        ListView list = home.findViewById(android.R.id.list);
        // Row 0 must have this title, and the loop makes every row title unique: HashSet.add
        // returns false on a repeat, and the message names the repeated title.
        assertEquals("Tones and Voices", list.getItemAtPosition(0));
        Set<Object> titles = new HashSet<>();
        for (int i = 0; i < list.getCount(); i++)
            assertTrue(list.getItemAtPosition(i) + " twice", titles.add(list.getItemAtPosition(i)));

        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(Audio316201.class.getName(), opened.getComponent().getClassName());

        ActivityController<Audio316201> controller = Robolectric.buildActivity(Audio316201.class, opened).setup();
        Audio316201 screen = controller.get();
        runner.runServices();
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        // Four rows on this screen, the last being the live tone.
        assertEquals(4, recycler.getAdapter().getItemCount());
        assertEquals("Live tone", ((AudioItem) ((PlaylistAdapter) recycler.getAdapter()).getItem(3)).title);
        String texts = AppRunner.visibleTexts(recycler).toString();
        // visibleTexts gives texts in view order, so the prefix pins the first row's title,
        // description and state, then the second row's title and description.
        assertTrue(texts, texts.startsWith("[Beep, A short beep, Playing, Voice, A spoken sentence"));

        // Up arrives as the android.R.id.home item; the screen must start home and finish itself.
        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(Activity000.class.getName(), up.getComponent().getClassName());
        assertTrue(screen.isFinishing());
        controller.pause().stop().destroy();
    }

    @Test
    public void playbackSurvivesRotationAndLeavingTheScreen() throws Exception
    {
        AppRunner runner = new AppRunner();
        ActivityController<Audio316201> controller = Robolectric.buildActivity(Audio316201.class).setup();
        runner.runServices();
        RecyclerView recycler = controller.get().findViewById(R.id.recycler);
        // Row 1 is the Voice track.
        recycler.findViewHolderForAdapterPosition(1).itemView.performClick();
        runner.runServices();
        AudioService service = runner.service(AudioService.class);
        assertEquals("Voice", service.getCurrentItem().title);

        // recreate replaces the activity with a new instance, as a configuration change does,
        // while the service object from before is still the one asserted on.
        controller.recreate();
        runner.runServices();
        Audio316201 rotated = controller.get();
        // The new instance must show the playing track and the pause button with no further tap.
        assertEquals("Voice", ((TextView) rotated.findViewById(R.id.track_title)).getText().toString());
        assertEquals(View.VISIBLE, rotated.findViewById(R.id.pause).getVisibility());
        assertTrue(service.isPlaying());

        // leaving the screen leaves the track playing in the service
        controller.pause().stop();
        runner.runServices();
        assertTrue(service.isPlaying());
        assertEquals("Voice", service.getCurrentItem().title);
        controller.destroy();
    }
}
