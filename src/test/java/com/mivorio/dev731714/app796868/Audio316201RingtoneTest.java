/*
 * Covers the actions in Audio316201's long-press menu that set a track as the ringtone,
 * notification sound or alarm sound, plus sharing. setUp mounts external storage, builds the
 * screen and runs its services, and tearDown destroys the screen. The first test walks the
 * permission path in order. The write-settings dialog leads to the system settings screen. Its
 * result leads to the WRITE_EXTERNAL_STORAGE request, and granting that sets the sound. Each
 * result is checked through the media store's title for the default sound. Later tests cover
 * refusals shown as toasts and the share intent.
 */
package com.mivorio.dev731714.app796868;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The first screen's context menu: ringtone, notification and alarm sound, and share. */
@RunWith(RobolectricTestRunner.class)
public class Audio316201RingtoneTest
{
    private Application app;
    private AppRunner runner;
    private ActivityController<Audio316201> controller;
    private Audio316201 screen;

    @Before
    public void setUp() throws Exception
    {
        app = RuntimeEnvironment.getApplication();
        // Storage starts mounted; one test unmounts it later to reach the no-storage refusal.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        runner = new AppRunner();
        controller = Robolectric.buildActivity(Audio316201.class).setup();
        screen = controller.get();
        runner.runServices();
    }

    @After
    public void tearDown()
    {
        // The screen lets go of its receivers, which would otherwise hear the next test's services.
        controller.pause().stop().destroy();
    }

    private void setWriteSettingsAllowed(boolean allowed)
    {
        // The WRITE_SETTINGS app op mode controls whether the screen sees itself as allowed to
        // change system sounds. ERRORED stands for denied.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
            Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** The title the media store gives the default sound of a type, or null when none is set. */
    private String defaultSoundTitle(int type)
    {
        // No default sound of this type has been set when the URI is null.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        if (uri == null)
            return null;
        // The default's URI points at a media store row; its TITLE column holds the track title
        // set.
        Cursor row = app.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.TITLE}, null, null, null);
        row.moveToFirst();
        String title = row.getString(0);
        row.close();
        return title;
    }

    @Test
    public void eachSoundIsSetFromTheContextMenuOnceThePermissionsAreGiven() throws Exception
    {
        // Denied first, so picking a sound must go through the permission dialog.
        setWriteSettingsAllowed(false);
        ShadowActivity shadow = shadowOf(screen);

        AppRunner.pickFromContextMenu(screen, 0, "Set as ringtone");
        android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.write_settings_permission_request),
            ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        // Accepting the dialog starts the system's manage-write-settings screen for a result.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted, so the started activity can be read next.
        AppRunner.idle();
        ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());

        setWriteSettingsAllowed(true);
        // The setting is allowed before the result comes back, so the screen moves on to ask for
        // storage.
        shadow.receiveResult(settings.intent, 0, null);
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // Granting in the shadow and calling onRequestPermissionsResult below delivers the answer
        // the system would give.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            new int[]{PackageManager.PERMISSION_GRANTED});
        // Running the services lets the set finish, so Beep becomes the default ringtone.
        runner.runServices();
        assertEquals("Beep", defaultSoundTitle(RingtoneManager.TYPE_RINGTONE));

        // The permissions are given now, so the other two are set at once.
        assertNull(defaultSoundTitle(RingtoneManager.TYPE_NOTIFICATION));
        // With both permissions held, no dialog or request appears; picking the entry sets Voice
        // at once.
        AppRunner.pickFromContextMenu(screen, 1, "Set as notification sound");
        runner.runServices();
        assertEquals("Voice", defaultSoundTitle(RingtoneManager.TYPE_NOTIFICATION));

        // The alarm default must be empty before it is set, so the title read afterwards can only
        // come from this pick.
        assertNull(defaultSoundTitle(RingtoneManager.TYPE_ALARM));
        AppRunner.pickFromContextMenu(screen, 0, "Set as alarm sound");
        runner.runServices();
        assertEquals("Beep", defaultSoundTitle(RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void liveStreamAndMissingStorageAreRefusedWithTheirToasts() throws Exception
    {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Row 3 is a live stream, which is refused with a toast before any work starts.
        AppRunner.pickFromContextMenu(screen, 3, "Set as notification sound");
        assertEquals("A live stream cannot be set as the notification sound", ShadowToast.getTextOfLatestToast());

        // Removing storage after setUp makes the next pick fail the storage check.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        AppRunner.pickFromContextMenu(screen, 0, "Set as alarm sound");
        assertEquals("Unable to set the alarm sound: no external storage", ShadowToast.getTextOfLatestToast());

        // Neither refusal starts a service.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void shareSendsTheTrack() throws Exception
    {
        // The row's share sends a plain-text intent naming that row's track, Voice.
        AppRunner.pickFromContextMenu(screen, 1, "Share");
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Voice", sent.getStringExtra(Intent.EXTRA_TEXT));

        // The options-menu share names the track playing since the screen opened, Beep.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.share));
        sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Beep", sent.getStringExtra(Intent.EXTRA_TEXT));
    }
}
