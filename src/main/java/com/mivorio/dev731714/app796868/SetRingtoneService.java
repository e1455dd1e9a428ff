package com.mivorio.dev731714.app796868;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification sound or alarm sound. The track (an asset, or a
 * remote file fetched by its URL) is copied into the public Ringtones, Notifications or Alarms
 * folder of external storage, entered in the media store with the matching IS_ flag, and made the
 * default sound of that type. From Android 10 the media store writes the file (scoped storage);
 * before that the file is written directly and entered by its path. The result is broadcast
 * locally as RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService
{
    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
            return;

        AudioItem item = intent.getParcelableExtra("com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_FOLDER");
        int type = intent.getIntExtra("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_TYPE",
            RingtoneManager.TYPE_RINGTONE);

        String action = "com.mivorio.dev731714.app796868.SetRingtoneService.ERROR";
        try
        {
            Uri uri = saveTrack(item, folder, type);
            if (uri != null)
            {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                action = "com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_SET";
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        catch (SecurityException e)
        {
            // WRITE_SETTINGS or the storage permission was taken back after the screen asked.
            e.printStackTrace();
        }

        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Copies the track into the public folder of its type and enters it in the media store,
     * returning its media store URI. Asset tracks of a playlist folder are stored as folder/uri;
     * remote tracks are read from their URL. The copy keeps the track's file name.
     */
    private Uri saveTrack(AudioItem item, String folder, int type) throws IOException
    {
        String path = item.uri;
        if (item.isAsset() && (folder != null) && !"".equals(folder))
            path = folder + "/" + path;
        String name = Uri.parse(path).getLastPathSegment();
        String directoryName = getDirectoryName(type);

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE,
            ((item.title != null) && (item.title.length() > 0)) ? item.title : name);
        values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        Uri uri = null;
        InputStream in = item.isAsset() ? getAssets().open(path) : new URL(path).openStream();
        try
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            {
                // The media store places the file in the folder and hands out a stream to fill it.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directoryName);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri != null)
                    copy(in, getContentResolver().openOutputStream(uri));
            }
            else
            {
                // The file is written first, so the media store reads the whole track.
                File directory = Environment.getExternalStoragePublicDirectory(directoryName);
                directory.mkdirs();
                File file = new File(directory, name);
                copy(in, new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            }
        }
        finally
        {
            in.close();
        }
        return uri;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException
    {
        try
        {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1)
                out.write(buffer, 0, count);
        }
        finally
        {
            out.close();
        }
    }

    private static String getDirectoryName(int type)
    {
        switch (type)
        {
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_RINGTONE:
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }
}
