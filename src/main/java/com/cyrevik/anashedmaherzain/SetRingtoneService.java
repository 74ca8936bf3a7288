package com.cyrevik.anashedmaherzain;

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
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Sets a track as a system sound: it registers a copy of the track (an asset under the playlist's
 * folder, or a file) with the media store in the public folder for that kind of sound, makes it the
 * default sound of that type and reports RINGTONE_SET, or ERROR, by local broadcast.
 */
public class SetRingtoneService extends IntentService {

    private static final String BASE_NAME = "com.cyrevik.anashedmaherzain.SetRingtoneService.";
    private static final String EXTRA_AUDIO_ITEM = BASE_NAME + "AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = BASE_NAME + "AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = BASE_NAME + "RINGTONE_TYPE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The intent must carry an item: it is read before the try block, whose catch is what
        // sends ERROR.
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // The types are RingtoneManager's: 1 ringtone, 2 notification, 4 alarm.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Any type other than alarm or notification goes to the ringtones folder.
        String dir = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
        String name = new File(AudioItem.normalizeUri(item.uri)).getName();
        String result = "ERROR";
        // With a folder given, the asset is opened under it; otherwise item.uri is the asset path
        // itself. Both streams are closed on every path.
        try (InputStream in = item.isAsset() ? this.getAssets().open(folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri)
                : new FileInputStream(AudioItem.normalizeUri(item.uri))) {
            ContentValues values = new ContentValues();
            // From Android 10 the media store places the file itself and refuses a given path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, dir);
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            } else {
                File publicDir = Environment.getExternalStoragePublicDirectory(dir);
                // Before Android 10 the full path is chosen here, so its folder must exist first.
                publicDir.mkdirs();
                values.put(MediaStore.MediaColumns.DATA, new File(publicDir, name).getAbsolutePath());
            }
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // The MIME type is guessed from the name's extension and is null when it is unknown.
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
            // Each flag is true only for its own type, so an unknown type sets none of them.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri uri = this.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // A null uri means the store refused the row: nothing is copied and the result stays
            // ERROR.
            if (uri != null) {
                try (OutputStream out = this.getContentResolver().openOutputStream(uri)) {
                    byte[] buffer = new byte[8192];
                    // Copies in 8 KB chunks until read returns -1 at the end of the stream.
                    for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                        out.write(buffer, 0, n);
                    }
                }
                // The default changes only after the whole copy succeeded, so it never points at a
                // partial file.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                result = "RINGTONE_SET";
            }
        } catch (IOException | RuntimeException e) {
            // Unreadable tracks, such as web files, and refused writes are reported as ERROR.
        }
        // The action is BASE_NAME plus RINGTONE_SET or ERROR, and receivers' filters must include
        // the default category.
        Intent broadcastIntent = new Intent(BASE_NAME + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
