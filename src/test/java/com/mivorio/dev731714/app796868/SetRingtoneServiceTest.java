/*
 * Robolectric tests that call SetRingtoneService's onHandleIntent directly with an AudioItem, an
 * empty folder and a RingtoneManager type, then check what it leaves behind. setUp records the
 * action of each RINGTONE_SET or ERROR local broadcast in order. run() calls the handler on the
 * test thread and idles the main looper so the broadcasts arrive before the assertions. For a
 * found track, the default sound of that type must point to a media-store row under that type's
 * public folder, flagged for that type only, with the expected content length. A missing track
 * must broadcast ERROR and set nothing.
 */
package com.mivorio.dev731714.app796868;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest
{
    private Application app;
    private final List<String> results = new ArrayList<>();

    @Before
    public void setUp()
    {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.mivorio.dev731714.app796868.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                results.add(intent.getAction());
            }
        }, filter);
    }

    private void run(String uri, int type)
    {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_ITEM",
            new AudioItem(uri, "Beep", "", AudioItem.TrackType.ASSET));
        intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_FOLDER", "");
        intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_TYPE", type);
        // Calling onHandleIntent after create() runs the work here on the test thread, so its
        // results exist when run() returns.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // LocalBroadcastManager delivers through the main looper, so the looper is idled before
        // results is read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void eachTypeSetsItsDefaultSoundFromTheTrack() throws Exception
    {
        // The three arrays are parallel: index i pairs a type with its public folder and its
        // media-store flag.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
            MediaStore.Audio.AudioColumns.IS_ALARM};
        for (int i = 0; i < types.length; i++)
        {
            run("beep.wav", types[i]);

            // Each pass is expected to add one broadcast, so the broadcast from pass i sits at
            // index i.
            assertEquals("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_SET", results.get(i));
            Uri set = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            Cursor row = app.getContentResolver().query(set, null, null, null, null);
            assertTrue(row.moveToFirst());
            String data = row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
            // The copied file must lie under this type's folder in external storage.
            assertTrue(data, data.startsWith(new File(Environment.getExternalStorageDirectory(), folders[i]).getPath() + "/"));
            for (String flag : flags)
                assertEquals(flag.equals(flags[i]), row.getInt(row.getColumnIndexOrThrow(flag)) == 1);
            row.close();
            InputStream copy = app.getContentResolver().openInputStream(set);
            assertEquals(4044, copy.readAllBytes().length);
            copy.close();
            // Types later in the array must still be unset, which shows each pass changes only its
            // own type's default.
            for (int j = i + 1; j < types.length; j++)
                assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, types[j]));
        }
    }

    @Test
    public void missingTrackBroadcastsErrorAndLeavesTheSoundAlone()
    {
        run("no-such-track.wav", RingtoneManager.TYPE_NOTIFICATION);

        assertEquals("com.mivorio.dev731714.app796868.SetRingtoneService.ERROR", results.get(0));
        // The notification default stays null when the track is not found.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }
}
