/*
 * Drives the set-as-sound flow of the Audio screens under Robolectric. A context-menu choice leads
 * through checks for the write-settings app-op and the external-storage permission, then to the
 * service that copies the track, inserts a media row and makes it a default sound, or else to a
 * refusal toast. The Device object records the service's RINGTONE_SET and ERROR broadcasts into
 * results. MediaStoreStandIn is registered under the MediaStore authority, so a test can read back
 * each inserted row. Each test sets the app-op and the storage grant before it makes a choice,
 * because the screen checks them when the choice is made.
 */
package com.telderen.lagunaziamarwianaterdiamsepioffline;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.content.DialogInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TrackArrays.class, ManagedDialogs.class})
public class RingtoneTest {
    // The one runtime permission these tests grant, deny or ask about.
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private final Device device = new Device();
    // Intents broadcast by SetRingtoneService, filled by the Device recorder set up in setUp, in
    // broadcast order.
    private List<Intent> results;

    /**
     * The device's media store: it takes the inserted rows and tells their media type.
     */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * Static because the provider instance is created by Robolectric and not reachable from
         * the test; setUp clears the list so rows never carry over between tests.
         */
        static final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // The returned id is the 1-based row count, so the first insert yields a URI ending in
            // /1, which the default-ringtone check expects.
            return Uri.withAppendedPath(uri, String.valueOf(rows.size()));
        }

        @Override
        public String getType(Uri uri) {
            // Reverses insert: the last path segment minus one indexes rows, and the row's stored
            // MIME type is returned; a non-numeric segment throws NumberFormatException.
            return rows.get(Integer.parseInt(uri.getLastPathSegment()) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        /**
         * Delete and update report zero rows and query returns null, so inserts are the only
         * effect a test can observe.
         */
        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Before
    public void setUp() {
        MediaStoreStandIn.rows.clear();
        // Registering under MediaStore.AUTHORITY routes the content resolver's media-store calls
        // to MediaStoreStandIn.
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        // Only these two service actions are recorded; each test counts or inspects them in
        // results.
        results = device.record(Device.PREFIX + "SetRingtoneService.RINGTONE_SET", Device.PREFIX + "SetRingtoneService.ERROR");
    }

    // Sets the WRITE_SETTINGS app-op for this app's uid and package; MODE_ERRORED stands for the
    // user having refused.
    private void mayWriteSettings(boolean allowed) {
        shadowOf((AppOpsManager) device.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), device.app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private <A extends AndromoActivity> A open(Class<A> screen) {
        return device.open(screen, new Intent(device.app, screen)).get();
    }

    // Clicks a button of the most recent AlertDialog, then idles so that work posted by the click
    // runs before the next assertion.
    private void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        device.idle();
    }

    /**
     * Answers the screen's pending permission request as the system's dialog does.
     */
    private void grant(AndromoActivity screen, boolean granted) {
        // The screen's permission request shows up as a started activity for result; the reply
        // carries one-element arrays naming the storage permission and its result.
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{STORAGE})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                        new int[]{granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        shadowOf(screen).receiveResult(request.intent, android.app.Activity.RESULT_OK, answer);
        device.idle();
    }

    @Test
    public void withoutWriteSettingsTheSystemScreenIsOpenedAndTheChoiceGoesOn() {
        mayWriteSettings(false);
        shadowOf(device.app).grantPermissions(STORAGE);
        Audio604801 screen = open(Audio604801.class);
        device.choose(screen, 0, "Set as alarm sound");
        // Confirming the explanation dialog must open the system write-settings screen, with
        // request code 50.
        answer(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, request.intent.getAction());
        assertEquals(50, request.requestCode);
        // The app-op is allowed before the result comes back, so the screen's re-check passes and
        // the pending alarm choice goes on to the service.
        mayWriteSettings(true);
        shadowOf(screen).receiveResult(request.intent, android.app.Activity.RESULT_OK, null);
        device.idle();
        assertEquals(1, results.size());

        mayWriteSettings(false);
        device.choose(screen, 1, "Set as notification sound");
        // This time the explanation is refused. A later result for code 50, even with the app-op
        // now allowed, must not resume the choice, so results stays at one broadcast.
        answer(DialogInterface.BUTTON_NEGATIVE);
        mayWriteSettings(true);
        screen.onActivityResult(50, android.app.Activity.RESULT_OK, null);
        device.idle();
        assertEquals(1, results.size());
    }

    @Test
    public void theStoragePermissionIsAskedAndOnlyAGrantGoesOn() {
        mayWriteSettings(true);
        Audio604805 screen = open(Audio604805.class);
        String[] choices = {"Set as ringtone", "Set as notification sound", "Set as alarm sound"};
        // Request codes 1, 2 and 3 match ringtone, notification and alarm in that order; each
        // request is denied, and nothing may reach the service.
        for (int code = 1; code <= 3; code++) {
            device.choose(screen, 0, choices[code - 1]);
            assertEquals(code, shadowOf(screen).getLastRequestedPermission().requestCode);
            grant(screen, false);
        }
        assertTrue(results.isEmpty());

        // With the rationale flag set, the screen first shows the storage explanation instead of
        // asking at once.
        shadowOf(device.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        device.choose(screen, 1, "Set as alarm sound");
        assertEquals("To set the sound, the app needs to save the track to your storage.",
                ((android.widget.TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message))
                        .getText().toString());
        answer(DialogInterface.BUTTON_POSITIVE);
        // After the explanation is confirmed, the request still carries the alarm's code 3.
        assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
        grant(screen, true);
        // The grant resumes the choice: one broadcast names the row's track, and the copy sits in
        // the public Alarms directory under the track's file name.
        assertEquals(1, results.size());
        assertEquals("Harbour Lights", ((AudioItem) results.get(0).getParcelableExtra(
                Device.PREFIX + "SetRingtoneService.AUDIO_ITEM")).title);
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS),
                "harbour_lights.ogg").exists());
    }

    @Test
    public void theServiceCopiesTheTrackRegistersItAndMakesItTheDefaultSound() {
        mayWriteSettings(true);
        shadowOf(device.app).grantPermissions(STORAGE);
        Audio604808 screen = open(Audio604808.class);
        device.choose(screen, 1, "Set as ringtone");
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES),
                "night_current.ogg");
        // A copy of non-zero length in the public Ringtones directory shows the track's bytes were
        // written.
        assertTrue(copy.length() > 0);
        ContentValues row = MediaStoreStandIn.rows.get(0);
        assertEquals(copy.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals("Night Current", row.getAsString(MediaStore.MediaColumns.TITLE));
        // getAsBoolean returns null for a missing key, so assertEquals(false, ...) requires
        // IS_ALARM to be present and explicitly false.
        assertTrue(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        assertEquals(false, row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
        assertEquals(Device.PREFIX + "SetRingtoneService.RINGTONE_SET", results.get(0).getAction());
        // The default ringtone must be the content URI for the copy's path plus the /1 that
        // MediaStoreStandIn's first insert returned.
        assertEquals(MediaStore.Audio.Media.getContentUriForPath(copy.getAbsolutePath()) + "/1",
                String.valueOf(RingtoneManager.getActualDefaultRingtoneUri(device.app, RingtoneManager.TYPE_RINGTONE)));

        // Audio604801's only track now points at gone.ogg; the service must answer with an ERROR
        // broadcast whose message names that file.
        TrackArrays.use("Audio604801", new String[]{"gone.ogg", "Gone", "", "asset"});
        Audio604801 broken = open(Audio604801.class);
        device.choose(broken, 0, "Set as ringtone");
        assertEquals(Device.PREFIX + "SetRingtoneService.ERROR", results.get(1).getAction());
        assertTrue(results.get(1).getStringExtra(Device.PREFIX + "extra.ERROR_MESSAGE").contains("gone.ogg"));
    }

    @Test
    public void eachRefusalShowsItsToastAndStartsNothing() {
        mayWriteSettings(true);
        shadowOf(device.app).grantPermissions(STORAGE);
        // With storage removed, the choice ends in a toast; mounted storage is restored right
        // after so later steps are unaffected.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        Audio604801 screen = open(Audio604801.class);
        device.choose(screen, 0, "Set as notification sound");
        assertEquals("Unable to set the notification sound: no external storage", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // A storage grant for code 1 with no track selected from a menu gives its own toast.
        screen.onRequestPermissionsResult(1, new String[]{STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("Could not get the selected track", ShadowToast.getTextOfLatestToast());

        shadowOf((TelephonyManager) device.app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // A menu item with group id 1 and item id 0; on a device without a phone, the expected
        // toast shows the screen refuses the ringtone.
        screen.onContextItemSelected(new org.robolectric.fakes.RoboMenuItem(0) {
            @Override
            public int getGroupId() {
                return 1;
            }
        });
        device.idle();
        assertEquals("This device has no phone, so it has no ringtone", ShadowToast.getTextOfLatestToast());

        // A track of type live cannot become the alarm sound.
        TrackArrays.use("Audio604805", new String[]{"http://" + java.net.InetAddress.getLoopbackAddress().getHostAddress()
                + ":9/live", "Radio", "", "live"});
        device.choose(open(Audio604805.class), 0, "Set as alarm sound");
        assertEquals("Unable to set a live stream as the alarm sound", ShadowToast.getTextOfLatestToast());

        TrackArrays.use("Audio604801", new String[]{"http://" + java.net.InetAddress.getLoopbackAddress().getHostAddress()
                + ":9/far.ogg", "Far", "", "remote"});
        // Built directly with Robolectric and granted code 2 at once; the expected toast shows the
        // screen has no playlist at that point.
        Audio604801 loading = Robolectric.buildActivity(Audio604801.class).setup().get();
        loading.onRequestPermissionsResult(2, new String[]{STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("There is no playlist", ShadowToast.getTextOfLatestToast());
        // None of the refusals above may reach the service or insert a media row.
        assertTrue(results.isEmpty());
        assertTrue(MediaStoreStandIn.rows.isEmpty());
    }
}
