/*
 * Handles one request at a time on the IntentService worker thread. It opens the track from the
 * assets, the cache or the network, copies it into the public folder for the sound type, registers
 * it in the MediaStore and makes its URI the system default for that type. The outcome goes back
 * as a local broadcast whose action is the class prefix plus RINGTONE_SET or ERROR, so callers
 * learn of a failure only through that broadcast.
 */
package com.mivorio.dev405493.app925706;

import android.app.IntentService;
import android.content.ContentResolver;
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
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies it into the shared
 * folder for that sound type, adds it to the MediaStore and sets it as the default.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Both the extra keys and the result broadcast actions are built on this prefix, so receivers
     * must filter on PREFIX + "RINGTONE_SET" and PREFIX + "ERROR".
     */
    private static final String PREFIX = "com.mivorio.dev405493.app925706.SetRingtoneService.";
    static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A request without a type is treated as a ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Starts as success and is switched to ERROR by any failure below, so exactly one
        // broadcast is sent per request.
        String result = "RINGTONE_SET";
        // The default is set only after addSound returned a URI, and try-with-resources closes the
        // input even when the copy or insert throws.
        try (InputStream in = openTrack(item, folder)) {
            RingtoneManager.setActualDefaultRingtoneUri(this, type, addSound(in, item, type));
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent(PREFIX + result);
        // An intent's categories must all appear in a receiver's filter, so listeners need
        // CATEGORY_DEFAULT in theirs.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Opens the asset, else the cached file, else the URL's content.
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // With a null or empty folder the asset path is the item URI alone; with folder
            // "songs" and uri "a.wav" it is "songs/a.wav".
            return getAssets().open((folder == null || folder.isEmpty()) ? item.uri : folder + "/" + item.uri);
        }
        String cachedFile = AudioCacheMap.findCachedFile(item.uri);
        // A cached copy is read from disk in preference to fetching the URL again.
        return (cachedFile != null) ? new FileInputStream(cachedFile) : new URL(item.uri).openStream();
    }

    /**
     * Copies the track into the shared folder for the sound type and adds it to the MediaStore as
     * that type of sound.
     * @return the sound's MediaStore URI
     */
    private Uri addSound(InputStream in, AudioItem item, int type) throws IOException {
        // Any type other than alarm or notification, including an unknown value, is stored among
        // ringtones.
        String directory = (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS
                : (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        String name = Uri.parse(item.uri).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
        // For the three known types exactly one of these flags is true; marking it as not music
        // keeps it out of music listings.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        Uri sound;
        // From Android Q the row is inserted first and the bytes written through the resolver;
        // before Q the file is written directly and then registered by its DATA path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The MediaStore keeps the file in the shared folder; the copy goes through it.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            sound = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (sound == null) {
                throw new IOException("MediaStore refused " + name);
            }
            try (OutputStream out = resolver.openOutputStream(sound)) {
                copy(in, out);
            } catch (IOException e) {
                // Removes the half-written row so a failed copy leaves no empty sound in the
                // MediaStore before rethrowing.
                resolver.delete(sound, null, null);
                throw e;
            }
        } else {
            File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
            // The mkdirs result is ignored; if the folder still cannot be made, FileOutputStream
            // throws and the request ends in ERROR.
            file.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                copy(in, out);
            }
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            // getContentUriForPath chooses the internal or external audio table from the file's
            // path.
            sound = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            if (sound == null) {
                throw new IOException("MediaStore refused " + file);
            }
        }
        return sound;
    }

    /**
     * Copies until end of stream without closing either stream; the callers' try-with-resources
     * own both.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }
}
