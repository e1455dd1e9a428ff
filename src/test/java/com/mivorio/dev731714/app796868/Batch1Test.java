package com.mivorio.dev731714.app796868;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

/**
 * A rule of the batch 1 screens that the first screen lacks: a refreshed playlist reaches the
 * service with the place of the track it plays, so next goes on from there.
 */
@RunWith(RobolectricTestRunner.class)
public class Batch1Test
{
    private static final String[] SCREENS = {"Audio621930", "Audio621935", "Audio621940", "Audio621944",
        "Audio621949", "Audio621953", "Audio621956", "Audio621961", "Audio621980"};

    @Test
    public void afterARefreshNextPlaysTheTrackAfterThePlayingOne() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        for (String name : SCREENS)
        {
            app.getSharedPreferences("com.mivorio.dev731714.app796868.AudioActivity", Context.MODE_PRIVATE)
                .edit().clear().commit();
            AppRunner runner = new AppRunner();
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName("com.mivorio.dev731714.app796868." + name).asSubclass(Activity.class)).setup();
            runner.runServices();
            Activity screen = controller.get();
            AudioService service = runner.service(AudioService.class);

            ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(1).itemView.performClick();
            runner.runServices();
            screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
            runner.runServices();
            screen.findViewById(R.id.next).performClick();
            runner.runServices();

            assertEquals(name, "Tone", service.getCurrentItem().title);
            controller.pause().stop().destroy();
            service.startService(new Intent(service.getStopAction(), null, app, AudioService.class));
            runner.runServices();
        }
    }
}
