package com.mivorio.dev731714.app796868;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * Every screen of the home screen's list opens from it and lists its tracks.
 */
@RunWith(RobolectricTestRunner.class)
public class EveryScreenTest
{
    @Test
    public void everyScreenOpensFromHomeWithItsTracks() throws Exception
    {
        AppRunner runner = new AppRunner();
        Activity000 home = Robolectric.buildActivity(Activity000.class).setup().get();
        String[] classes = home.getResources().getStringArray(R.array.activity_000_classes);
        ListView list = home.findViewById(android.R.id.list);
        assertEquals(classes.length, list.getCount());

        List<String> failures = new ArrayList<String>();
        for (int i = 0; i < classes.length; i++)
        {
            try
            {
                list.performItemClick(null, i, i);
                Intent opened = shadowOf(home).getNextStartedActivity();
                assertEquals(classes[i], opened.getComponent().getClassName());
                ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                    Class.forName(classes[i]).asSubclass(Activity.class), opened).setup();
                Activity screen = controller.get();
                runner.runServices();
                assertEquals(list.getItemAtPosition(i), screen.getTitle().toString());

                String name = classes[i].substring(classes[i].lastIndexOf('.') + 1);
                String[] titles = screen.getResources().getStringArray(screen.getResources()
                    .getIdentifier(name + "_track_titles", "array", screen.getPackageName()));
                RecyclerView recycler = screen.findViewById(R.id.recycler);
                assertTrue("no tracks", recycler.getAdapter().getItemCount() > 0);
                assertEquals(titles[0], ((AudioItem) ((PlaylistAdapter) recycler.getAdapter()).getItem(0)).title);
                controller.pause().stop().destroy();
            }
            catch (Throwable e)
            {
                failures.add(classes[i] + ": " + e);
            }
        }
        assertTrue(failures.toString(), failures.isEmpty());
    }
}
