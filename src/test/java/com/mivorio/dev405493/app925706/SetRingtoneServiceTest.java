/*
 * Tests for SetRingtoneService, which is run on an asset track with the alarm ringtone type. The
 * test collects the last segment of the action of each RINGTONE_SET or ERROR broadcast the service
 * sends. A present asset must end up as a media-store alarm entry under the alarms directory, with
 * the same bytes, and become the default alarm. A missing asset must yield only ERROR and leave
 * the default alarm unset.
 */
package com.mivorio.dev405493.app925706;

import static org.junit.Assert.assertArrayEquals;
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
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();

    private void setAlarm(String uri) {
        IntentFilter filter = new IntentFilter("com.mivorio.dev405493.app925706.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.mivorio.dev405493.app925706.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps the text after the last dot, so "...SetRingtoneService.RINGTONE_SET" is
                // stored as "RINGTONE_SET".
                broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev405493.app925706.SetRingtoneService.AUDIO_ITEM",
                new AudioItem(uri, "Placeholder track 1", "", TrackType.ASSET));
        // The asset is read from this folder, so "track1.wav" means the asset
        // Audio491533/track1.wav that the test compares against.
        intent.putExtra("com.mivorio.dev405493.app925706.SetRingtoneService.AUDIO_FOLDER", "Audio491533");
        intent.putExtra("com.mivorio.dev405493.app925706.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_ALARM);
        // handleIntent runs the work on the test thread. Idling then delivers the local broadcasts
        // to the receiver above.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void assetBecomesTheAlarmSound() throws Exception {
        setAlarm("track1.wav");

        // Exactly one broadcast, the success one, must arrive.
        assertEquals(List.of("RINGTONE_SET"), broadcasts);
        Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
        // The stored sound is compared byte for byte with the asset file in the source tree.
        try (InputStream copy = app.getContentResolver().openInputStream(alarm)) {
            assertArrayEquals(Files.readAllBytes(new File("src/main/assets/Audio491533/track1.wav").toPath()),
                    copy.readAllBytes());
        }
        try (Cursor sound = app.getContentResolver().query(alarm, null, null, null, null)) {
            assertTrue(sound.moveToFirst());
            assertEquals(1, sound.getInt(sound.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_ALARM)));
            // The entry's relative path must begin with the standard alarms directory.
            assertTrue(sound.getString(sound.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH))
                    .startsWith(Environment.DIRECTORY_ALARMS));
        }
    }

    @Test
    public void missingAssetChangesNothing() {
        setAlarm("missing.wav");

        assertEquals(List.of("ERROR"), broadcasts);
        // A null default alarm shows that the failed attempt set nothing.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}
