/*
 * Tests, under Robolectric, the row context-menu entries that make a track the ringtone,
 * notification or alarm sound. Each test launches the screen through the SystemHost rule, which
 * also runs started services and idles loopers. Before each test, storage is mounted, both grants
 * are given and a local receiver records the service's RINGTONE_SET and ERROR actions in arrival
 * order. Tests then change a grant, the storage state or the phone type to steer each path, and
 * check the broadcasts, toasts, dialogs and the system's default sounds. After each test the
 * receiver is unregistered and the screen destroyed.
 */
package com.cyrevik.anashedmaherzain;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Setting a track as ringtone, notification or alarm sound from a row's context menu.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * Prefix of the broadcast actions the receiver listens for; tests compare full action strings
     * built from it.
     */
    private static final String PREFIX = "com.cyrevik.anashedmaherzain.SetRingtoneService.";

    @Rule
    public final SystemHost host = new SystemHost();
    /**
     * Field initializers run in declaration order, so the rule exists first and the screen is
     * already launched and run through the host when grants() starts.
     */
    private final ActivityController<Audio524329> controller = this.host.launch();
    private final Audio524329 activity = this.controller.get();
    /**
     * Tests index this by request order, so the first pick's result must be at index 0.
     */
    private final List<String> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the action is kept, so the tests can check which outcome came but not its
            // extras.
            RingtoneTest.this.broadcasts.add(intent.getAction());
        }
    };

    /** Mounted storage, the storage grant and the write-settings grant, as the system holds them. */
    @Before
    public void grants() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(this.host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With the op allowed, an entry goes straight to setting the sound; tests that want the
        // dialog call writeSettings(MODE_ERRORED) again.
        this.writeSettings(AppOpsManager.MODE_ALLOWED);
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        // LocalBroadcastManager matches only when every category of an intent is in the filter, so
        // an intent that carries CATEGORY_DEFAULT needs it here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this.activity).registerReceiver(this.receiver, filter);
    }

    /** Ends the screen, so its receivers leave the process-wide broadcast manager. */
    @After
    public void finish() {
        // The broadcast manager lives for the whole process, so a receiver left here would record
        // the next test's broadcasts.
        LocalBroadcastManager.getInstance(this.activity).unregisterReceiver(this.receiver);
        this.controller.pause().stop().destroy();
    }

    /** The user's choice in the system's write-settings screen. */
    private void writeSettings(int mode) {
        // Sets the op for this app's uid and package on the shadow, which is what the screen's
        // write-settings check reads.
        shadowOf((AppOpsManager) this.activity.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), this.activity.getPackageName(), mode);
    }

    /** The entry of this group in the context menu of this row, or null when it is absent. */
    private MenuItem entry(int position, int group) {
        RecyclerView list = this.activity.findViewById(R.id.recycler);
        // findViewByPosition gives null for a row that is not laid out, so the list is scrolled
        // and the host run first.
        list.scrollToPosition(position);
        this.host.run();
        // A fresh builder each time, so items from an earlier call never mix in.
        ContextMenuBuilder menu = new ContextMenuBuilder(this.activity);
        list.getLayoutManager().findViewByPosition(position).createContextMenu(menu);
        // Returns the first item whose group matches; in these tests groups 1, 2 and 3 pick the
        // ringtone, notification and alarm entries.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        // The phoneless-device test relies on this null when the ringtone entry is not offered.
        return null;
    }

    private void pick(MenuItem entry) {
        // The screen must report the item as handled; the host run then lets the started service
        // finish and send its broadcast.
        assertTrue(this.activity.onContextItemSelected(entry));
        this.host.run();
    }

    private AlertDialog dialog() {
        // Valid only while the latest dialog is the screen's AlertDialog, as in the write-settings
        // test.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void click(int button) {
        this.dialog().getButton(button).performClick();
        this.host.run();
    }

    @Test
    public void eachEntryMakesTheAssetTrackTheDefaultSoundOfItsType() throws IOException {
        String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] columns = {MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.TITLE, MediaStore.Audio.AudioColumns.IS_RINGTONE,
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM};
        byte[] tone;
        try (InputStream in = this.activity.getAssets().open("tone_mid.wav")) {
            tone = in.readAllBytes();
        }
        ContentResolver resolver = this.activity.getContentResolver();
        for (int i = 0; i < 3; i++) {
            this.pick(this.entry(1, i + 1));
            assertEquals(PREFIX + "RINGTONE_SET", this.broadcasts.get(i));
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(this.activity, 1 << i);
            // The uri is both read for its bytes and queried for the columns; try-with-resources
            // closes both.
            try (InputStream in = resolver.openInputStream(sound); Cursor row = resolver.query(sound, columns, null, null, null)) {
                assertArrayEquals(tone, in.readAllBytes());
                assertTrue(row.moveToFirst());
                assertTrue(row.getString(0).startsWith(dirs[i]));
                assertEquals("Middle tone", row.getString(1));
                for (int j = 0; j < 3; j++) {
                    // Columns 2 to 4 are the three flags in the order of dirs, so for i = 1 the
                    // expected flags are 0, 1, 0.
                    assertEquals(i == j ? 1 : 0, row.getInt(2 + j));
                }
            }
        }
    }

    @Test
    public void withoutWriteSettingsTheDialogLeadsToTheSystemScreenAndTheRequestCompletesOnReturn() {
        // First round: with the op denied, the notification entry shows the dialog and its
        // negative button is pressed, so nothing may be set even after the grant and a return.
        this.writeSettings(AppOpsManager.MODE_ERRORED);
        this.pick(this.entry(2, 2));
        this.click(DialogInterface.BUTTON_NEGATIVE);
        this.writeSettings(AppOpsManager.MODE_ALLOWED);
        // A later return from the settings screen finds no request to complete.
        this.activity.onActivityResult(50, Activity.RESULT_OK, null);
        this.host.run();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(this.activity, RingtoneManager.TYPE_NOTIFICATION));

        // Second round: both grants are now missing, so the alarm request must go through the
        // dialog, the settings screen and then the storage request.
        this.writeSettings(AppOpsManager.MODE_ERRORED);
        shadowOf(this.host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        this.pick(this.entry(2, 3));
        assertEquals(this.activity.getString(R.string.write_settings_permission_request),
                ((TextView) this.dialog().findViewById(android.R.id.message)).getText().toString());
        this.click(DialogInterface.BUTTON_POSITIVE);
        // The positive button must start the system screen for this package with request code 50,
        // the code the first round delivered by hand.
        ShadowActivity.IntentForResult settings = shadowOf(this.activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:com.cyrevik.anashedmaherzain", settings.intent.getDataString());
        assertEquals(50, settings.requestCode);
        this.writeSettings(AppOpsManager.MODE_ALLOWED);
        // Delivered through the activity's result path with the request code it was started with.
        shadowOf(this.activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        // The storage permission is asked for next; the system answers with the grant.
        ShadowActivity.PermissionsRequest request = shadowOf(this.activity).getLastRequestedPermission();
        shadowOf(this.host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The answer reuses the request's own code and permissions so the screen accepts it as its
        // own request's result.
        this.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        this.host.run();
        // Index 0 also shows the cancelled first round sent no broadcast.
        assertEquals(PREFIX + "RINGTONE_SET", this.broadcasts.get(0));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(this.activity, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void liveStreamsUnmountedStorageAndPhonelessDevicesGetTheirToasts() {
        // Row 4's ringtone entry gives the live-stream toast; unmounted storage then blocks row
        // 0's notification entry.
        this.pick(this.entry(4, 1));
        assertEquals("Unable to set a live stream as ringtone", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        this.pick(this.entry(0, 2));
        assertEquals("Unable to set the notification sound: no external storage", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Taken while the device still has a phone, so the item survives the change below.
        MenuItem ringtone = this.entry(0, 1);
        shadowOf((TelephonyManager) this.activity.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(this.entry(0, 1));
        // A ringtone request from a menu built before still reaches the screen.
        this.pick(ringtone);
        assertEquals("Unable to set a ringtone on a device without a phone", ShadowToast.getTextOfLatestToast());
        // None of the three refusals may reach the service's broadcasts.
        assertTrue(this.broadcasts.isEmpty());
    }

    @Test
    public void aTrackThatCannotBeCopiedReportsAnError() {
        // Row 3's notification request must end in ERROR as the first broadcast and leave no
        // notification sound set.
        this.pick(this.entry(3, 2));
        assertEquals(PREFIX + "ERROR", this.broadcasts.get(0));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(this.activity, RingtoneManager.TYPE_NOTIFICATION));
    }
}
