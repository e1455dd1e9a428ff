/*
 * Main sets the screen property, then runs this class's single test through JUnit. Robolectric
 * builds the package's launch activity and prints its class, title and visible texts. When a
 * screen name is given, it finds that row in the home list, clicks it, builds the activity the
 * click asked for and prints it the same way. The StreamServer is started before the test and
 * stopped after it.
 */
package com.mivorio.dev731714.app796868;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/**
 * Starts the app under Robolectric on its home screen and prints what it shows; with
 * -Dscreen=NAME (a screen's class or title) it taps that screen on the home screen and prints the
 * screen. The stand-in StreamServer runs at stream_server_base for the run. Not a test: run it
 * alone, see README.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
    private StreamServer server;

    public static void main(String[] args)
    {
        // Set before JUnitCore creates the Robolectric runner, so the run sees it.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        if (args.length > 0)
            System.setProperty("screen", args[0]);
        // The process exit code is 0 when the test passed and 1 otherwise.
        System.exit(new JUnitCore().run(StartApp.class).wasSuccessful() ? 0 : 1);
    }

    @Before
    public void startServer() throws Exception
    {
        server = StreamServer.start(RuntimeEnvironment.getApplication().getString(R.string.stream_server_base));
    }

    @After
    public void stopServer()
    {
        server.stop();
    }

    @Test
    public void start() throws Exception
    {
        AppRunner runner = new AppRunner();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
            .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The class name comes from the launch intent's component. setup() takes the activity
        // through create, start and resume.
        Activity home = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
            .asSubclass(Activity.class), launch).setup().get();
        print(home);

        // With no argument the default is empty, so only the home screen is printed.
        String screen = System.getProperty("screen", "");
        if (screen.isEmpty())
            return;
        String[] classes = home.getResources().getStringArray(R.array.activity_000_classes);
        ListView list = home.findViewById(android.R.id.list);
        int position = -1;
        // The loop never breaks, so the last match wins. A name matches by class suffix
        // ("Audio316201" matches "com...Audio316201") or by the list item's text at the same
        // position.
        for (int i = 0; i < classes.length; i++)
        {
            if (classes[i].endsWith("." + screen) || screen.equals(list.getItemAtPosition(i)))
                position = i;
        }
        if (position == -1)
            throw new IllegalArgumentException("No screen " + screen + " among " + Arrays.asList(classes));
        list.performItemClick(list.getChildAt(position), position, position);
        // Robolectric records the started intent instead of opening the activity, so it is taken
        // from the shadow and built here.
        Intent opened = shadowOf(home).getNextStartedActivity();
        Activity activity = Robolectric.buildActivity(Class.forName(opened.getComponent().getClassName())
            .asSubclass(Activity.class), opened).setup().get();
        // Runs after the new screen's setup, so anything that screen queued with the runner is
        // handled before printing.
        runner.runServices();
        print(activity);
    }

    private static void print(Activity activity)
    {
        System.out.println("Started " + activity.getClass().getName() + " \"" + activity.getTitle()
            + "\", visible texts:");
        for (String text : AppRunner.visibleTexts(activity.getWindow().getDecorView()))
            System.out.println("  " + text);
    }
}
