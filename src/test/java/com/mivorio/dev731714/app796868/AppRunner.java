package com.mivorio.dev731714.app796868;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays the part of Android around the app under Robolectric: one instance of each service of the
 * manifest, bound services handing out their real binders, and started services running the
 * intents the app sends them, as the system would.
 */
public class AppRunner
{
    public static final int TRACK_MILLIS = 1000;

    private final Map<String, Service> services = new HashMap<String, Service>();
    private int startId;

    /** Creates the manifest's bound services and registers their binders for bindService. */
    public AppRunner() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        // Each run is a new process: the statics that outlive a test under Robolectric, the
        // support library's LocalBroadcastManager (with earlier tests' receivers) and the cache
        // maps, start empty.
        clearStatic(LocalBroadcastManager.class, "mInstance");
        clearStatic(AudioCacheService.class, "cacheMaps");
        // Robolectric's MediaPlayer decodes nothing: every source plays as a track of a second.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES);
        for (ServiceInfo serviceInfo : info.services)
        {
            Class<?> type = Class.forName(serviceInfo.name);
            if (IntentService.class.isAssignableFrom(type))
                continue;
            ComponentName component = new ComponentName(app, serviceInfo.name);
            Service service = (Service) service(type);
            Intent bindIntent = new Intent().setComponent(component);
            IBinder binder = service.onBind(bindIntent);
            // A binding is matched by its intent, action included: a plain intent names the
            // service, the screens bind AudioCacheService with its START action, and AudioService,
            // which the screens bind with their own actions, also answers every other intent.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindIntent, component, binder);
            if (type == AudioCacheService.class)
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent("com.mivorio.dev731714.app796868.AudioCache.action.START").setComponent(component),
                    component, binder);
            if (type == AudioService.class)
                shadowOf(app).setComponentNameAndServiceForBindService(component, binder);
        }
    }

    @SuppressWarnings("unchecked")
    public <T> T service(Class<T> type)
    {
        Service service = services.get(type.getName());
        if (service == null)
        {
            service = Robolectric.buildService((Class<? extends Service>) type).create().get();
            services.put(type.getName(), service);
        }
        return (T) service;
    }

    /**
     * Runs every intent the app has started services with, and what those start in turn, each
     * followed by the main looper's pending work (local broadcasts), until nothing is left.
     */
    public void runServices() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null)
        {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(type))
            {
                // An IntentService runs each intent in a new instance's onHandleIntent.
                Service service = Robolectric.buildService((Class<? extends Service>) type).create().get();
                Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            }
            else
                ((Service) service(type)).onStartCommand(intent, 0, ++startId);
            idle();
        }
    }

    private static void clearStatic(Class<?> type, String name) throws Exception
    {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    public static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper on as the given time passes. */
    public static void idleFor(long milliseconds)
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milliseconds));
    }

    /** The texts a person sees under a view: shown TextViews' texts and icons' descriptions. */
    public static List<String> visibleTexts(View view)
    {
        List<String> texts = new ArrayList<String>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts)
    {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if ((view instanceof TextView) && (((TextView) view).getText().length() > 0))
            texts.add(((TextView) view).getText().toString());
        else if (!(view instanceof ViewGroup) && (view.getContentDescription() != null))
            texts.add("[" + view.getContentDescription() + "]");
        if (view instanceof ViewGroup)
        {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                collect(group.getChildAt(i), texts);
        }
    }

    /**
     * Picks "Track info" (context menu group 6) for a row and returns the info dialog once it
     * shows: the lookup answers from a worker thread.
     */
    public static AlertDialog trackInfo(Activity screen, int position) throws Exception
    {
        ShadowDialog.reset();
        screen.onContextItemSelected(new RoboMenu(screen).add(6, position, 0, ""));
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end)
        {
            idle();
            if ((ShadowDialog.getLatestDialog() instanceof AlertDialog) && ShadowDialog.getLatestDialog().isShowing())
                return (AlertDialog) ShadowDialog.getLatestDialog();
            Thread.sleep(20);
        }
        throw new AssertionError("no track info dialog");
    }

    /** Long-presses a row, as a person does, and returns the entries of the context menu that opens. */
    private static ListView openContextMenu(Activity screen, int position)
    {
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        recycler.scrollToPosition(position);
        idle();
        recycler.getLayoutManager().findViewByPosition(position).performLongClick();
        return ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    /** The titles of a row's context menu, which is closed again. */
    public static List<String> contextMenu(Activity screen, int position)
    {
        ListView list = openContextMenu(screen, position);
        List<String> entries = new ArrayList<String>();
        for (int i = 0; i < list.getCount(); i++)
            entries.add(list.getItemAtPosition(i).toString());
        ShadowDialog.getLatestDialog().dismiss();
        return entries;
    }

    /** Long-presses a row and picks an entry of the context menu that opens. */
    public static void pickFromContextMenu(Activity screen, int position, String entry)
    {
        ListView list = openContextMenu(screen, position);
        for (int i = 0; i < list.getCount(); i++)
        {
            if (entry.equals(list.getItemAtPosition(i).toString()))
            {
                list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
                return;
            }
        }
        throw new AssertionError(entry + " is not in the context menu");
    }

    /** Taps a screen on a new home screen and opens what the tap starts. */
    public static <T extends Activity> ActivityController<T> openFromHome(Class<T> type)
    {
        Activity000 home = Robolectric.buildActivity(Activity000.class).setup().get();
        int position = java.util.Arrays.asList(home.getResources().getStringArray(R.array.activity_000_classes))
            .indexOf(type.getName());
        ((ListView) home.findViewById(android.R.id.list)).performItemClick(null, position, position);
        return Robolectric.buildActivity(type, shadowOf(home).getNextStartedActivity()).setup();
    }
}
