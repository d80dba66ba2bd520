/*
 * Handles each request on the IntentService worker thread, one at a time. It reads the item,
 * folder and type extras, picks the public directory for the type, copies the track's bytes there
 * with open and copy, replaces any media-store row for that path and makes the new row the default
 * sound of the type. An IOException or RuntimeException at any step replaces the success intent
 * with an ERROR one, so each request sends exactly one local broadcast.
 */
package com.telderen.lagunaziamarwianaterdiamsepioffline;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track to the public Ringtones, Notifications or Alarms folder, adds it to the media
 * store and makes it the default sound of that type (RINGTONE_TYPE is a RingtoneManager type).
 * Broadcasts RINGTONE_SET, or ERROR with the reason.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.telderen.lagunaziamarwianaterdiamsepioffline.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing item extra leaves item null; the first use then throws a NullPointerException,
        // which the catch turns into an ERROR broadcast.
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result = new Intent(PREFIX + "RINGTONE_SET");
        try {
            // TYPE_NOTIFICATION and TYPE_ALARM get their own folders; every other type, including
            // the TYPE_RINGTONE default, goes to Ringtones.
            String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            // The result of mkdirs is not checked; a directory that cannot be made shows up as an
            // IOException when the copy opens the target.
            dir.mkdirs();
            File target = new File(dir, item.url.substring(item.url.lastIndexOf('/') + 1));
            copy(open(item, folder), target);
            String path = target.getAbsolutePath();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, path);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            String mimeType = URLConnection.guessContentTypeFromName(target.getName());
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            // The audio table is chosen from the path, so the row lands in the table for the
            // volume that holds the copy.
            Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
            // An earlier copy of the same file is replaced.
            getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
            Uri uri = getContentResolver().insert(table, values);
            if (uri == null) {
                throw new IOException("The media store did not take " + path);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result.putExtra(PREFIX + "AUDIO_ITEM", item);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            result = new Intent(PREFIX + "ERROR");
            // String.valueOf turns an exception without a message into the text "null" instead of
            // a null extra.
            result.putExtra("com.telderen.lagunaziamarwianaterdiamsepioffline.extra.ERROR_MESSAGE", String.valueOf(e.getMessage()));
        }
        // Receivers must list CATEGORY_DEFAULT in their filter, because an intent only matches a
        // filter that has all of its categories.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * The track's bytes: an asset under its playlist folder, a network address or a file.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.needsAssetFile()) {
            // With folder "Audio604801" and url "tide.ogg" this opens the asset
            // "Audio604801/tide.ogg"; a null or empty folder opens the url as the asset path.
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
        }
        if (item.isRemote()) {
            return new URL(item.url).openStream();
        }
        return new FileInputStream(item.url);
    }

    private static void copy(InputStream in, File target) throws IOException {
        OutputStream out = new FileOutputStream(target);
        try {
            byte[] buffer = new byte[8192];
            // read returns -1 at the end of the stream; each pass writes only the n bytes it read.
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            out.close();
            in.close();
        }
    }
}
