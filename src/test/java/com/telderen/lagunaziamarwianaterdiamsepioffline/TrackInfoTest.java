/*
 * Checks the per-track context menu and the info and share actions of the Audio screens. A test
 * first replaces a screen's track rows through TrackArrays and supplies tags through
 * ShadowMediaMetadataRetriever, keyed by source. It then chooses a menu item through Device and
 * reads the resulting dialog, toast or started intent. Info may come from an asset's tags, a
 * remote URL's tags or a Shoutcast status page served by a local server, with fallbacks when a
 * source fails and no second fetch of a stream URL that failed. Servers a test starts are added to
 * servers and closed after it.
 */
package com.telderen.lagunaziamarwianaterdiamsepioffline;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TrackArrays.class, ManagedDialogs.class})
public class TrackInfoTest {
    private final Device device = new Device();
    // Servers started by a test, closed in closeServers after the test so that their ports are
    // freed.
    private final List<AutoCloseable> servers = new ArrayList<>();

    @After
    public void closeServers() throws Exception {
        for (AutoCloseable server : servers) {
            server.close();
        }
    }

    private <A extends AndromoActivity> A open(Class<A> screen) {
        return device.open(screen, new Intent(device.app, screen)).get();
    }

    /**
     * The text of a section of the shown info dialog, null when the section is hidden.
     */
    private static String section(int id) {
        // Reads the most recent dialog and returns null for a hidden section, so tests can assert
        // a section is absent with assertNull.
        TextView text = (TextView) ShadowDialog.getLatestDialog().findViewById(id);
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    // Registers all four tags for one data-source key; the key must match how the retriever's
    // source is set, either an asset key or a URL string.
    private static void tags(String source, String title, String artist, String album, String year) {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
    }

    @Test
    public void theContextMenuOffersTheTrackActionsUnderItsTitle() {
        Audio604801 screen = open(Audio604801.class);
        // Opens the context menu for row 1; the header is that row's title.
        ContextMenuBuilder menu = Device.contextMenu(screen, 1);
        assertEquals("Marwian Tide", menu.getHeaderTitle().toString());
        String[] titles = {"Track info", "Set as ringtone", "Set as notification sound", "Set as alarm sound", "Share"};
        assertEquals(titles.length, menu.size());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], menu.getItem(i).getTitle().toString());
            // Every item carries the row as its item id, which is how the screen knows which track
            // was chosen.
            assertEquals(1, menu.getItem(i).getItemId());
        }
        // Without a phone type, rebuilding the menu must drop the ringtone item.
        shadowOf((TelephonyManager) device.app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(findTitle(Device.contextMenu(screen, 1), "Set as ringtone"));
    }

    // Returns the first item with the given title, or null when none has it.
    private static MenuItem findTitle(ContextMenu menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(title)) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    @Test
    public void anAssetTracksInfoComesFromItsTags() {
        // Maps every file-descriptor source to the key asset, so the tags below apply to any asset
        // opened by descriptor.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        tags("asset", "Laguna Dawn (tagged)", "Laguna Ensemble", "Audio 604801", "2024");
        Audio604801 screen = open(Audio604801.class);
        device.choose(screen, 0, "Track info");
        assertEquals("Laguna Dawn (tagged)", section(R.id.title_text));
        assertEquals("Laguna Ensemble", section(R.id.artist_text));
        assertEquals("Audio 604801", section(R.id.album_text));
        assertEquals("2024", section(R.id.year_text));
        // An asset track has no status section.
        assertNull(section(R.id.shoutcast_text));

        // The same tags apply on Audio604808, yet the expected title is the row's title while the
        // artist comes from the tags, and the row's description is shown.
        Audio604808 other = open(Audio604808.class);
        device.choose(other, 1, "Track info");
        assertEquals("Night Current", section(R.id.title_text));
        assertEquals("Laguna Ensemble", section(R.id.artist_text));
        assertEquals("A high tone carried by the current.", section(R.id.description_text));
    }

    @Test
    public void anAssetThatCannotBeOpenedGivesItsToastOrATitleOnlyDialog() {
        // The same unopenable asset gives a toast on Audio604801 but a dialog built from the row
        // alone on Audio604808, with the artist section hidden.
        TrackArrays.use("Audio604801", new String[]{"missing.ogg", "Missing", "Not shipped", "asset"});
        device.choose(open(Audio604801.class), 0, "Track info");
        assertEquals("Unable to get the track info: the track file cannot be opened", ShadowToast.getTextOfLatestToast());

        TrackArrays.use("Audio604808", new String[]{"missing.ogg", "Missing", "Not shipped", "asset"});
        device.choose(open(Audio604808.class), 0, "Track info");
        assertEquals("Missing", section(R.id.title_text));
        assertNull(section(R.id.artist_text));
        assertEquals("Not shipped", section(R.id.description_text));
    }

    @Test
    public void aRemoteTracksInfoIsReadFromItsUrl() throws IOException {
        HttpStandIn web = new HttpStandIn(0);
        servers.add(web);
        String url = web.url("/far.ogg");
        TrackArrays.use("Audio604805", new String[]{url, "Far Away", "On a server", "remote"});
        // Tags are keyed by the URL string, so they are found only when the retriever is given
        // that URL.
        tags(url, "Far Away (tagged)", "Remote Band", "Web Album", "2020");
        device.choose(open(Audio604805.class), 0, "Track info");
        assertEquals("Far Away (tagged)", section(R.id.title_text));
        assertEquals("Remote Band", section(R.id.artist_text));
        assertEquals("2020", section(R.id.year_text));
    }

    @Test
    public void aLiveStreamsInfoComesFromTheShoutcastStatusPageOnEachScreen() throws IOException {
        ShoutcastStandIn station = new ShoutcastStandIn(0);
        servers.add(station);
        for (String name : new String[]{"Audio604801", "Audio604805", "Audio604808"}) {
            TrackArrays.use(name, new String[]{station.streamUrl(), "Laguna Radio", "Live all day", "live"});
            AndromoActivity screen = open(screenClass(name));
            device.choose(screen, 0, "Track info");
            String lineSep = System.getProperty("line.separator");
            // The title joins the row's title, a blank line and the song title taken from the
            // station's status.
            assertEquals("Laguna Radio" + lineSep + lineSep + "Evening Tide", section(R.id.title_text));
            assertEquals("Stream is online" + lineSep + "Listeners: 12 (9 unique)" + lineSep + "Peak listeners: 40"
                    + lineSep + "Maximum listeners: 100" + lineSep + "Bitrate: 128 kbit/s", section(R.id.shoutcast_text));
            assertEquals("Live all day", section(R.id.description_text));
        }
        // Exactly one status request per screen: each of the three screens fetched once.
        assertEquals(3, station.statusRequests.get());
    }

    private static Class<? extends AndromoActivity> screenClass(String name) {
        try {
            return Class.forName(Device.PREFIX + name).asSubclass(AndromoActivity.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void aStreamUrlThatFailedIsNotFetchedAgain() throws IOException {
        HttpStandIn notShoutcast = new HttpStandIn(0);
        servers.add(notShoutcast);
        notShoutcast.put("/7.html", "text/html", "<html><body>Welcome</body></html>".getBytes());
        // Row 0's server answers with a plain HTML page, and row 1's URL points at port 9 on
        // loopback; both must show no status section.
        TrackArrays.use("Audio604805", new String[]{notShoutcast.url("/stream"), "Not a Station", "", "live"},
                new String[]{"http://" + java.net.InetAddress.getLoopbackAddress().getHostAddress() + ":9/stream",
                        "Closed Station", "", "live"});
        Audio604805 screen = open(Audio604805.class);
        for (int row = 0; row < 2; row++) {
            for (int attempt = 0; attempt < 2; attempt++) {
                device.choose(screen, row, "Track info");
                assertEquals(row == 0 ? "Not a Station" : "Closed Station", section(R.id.title_text));
                assertNull(section(R.id.shoutcast_text));
            }
        }
        // Two info requests for row 0 reached its server only once, so a failed stream URL is
        // remembered and not fetched again.
        assertEquals(1, notShoutcast.requests.get());
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheFetch() {
        List<Runnable> held = new ArrayList<>();
        // Queued tasks are held rather than run, so the fetch is still pending when the progress
        // dialog is cancelled.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        Audio604801 screen = open(Audio604801.class);
        device.choose(screen, 0, "Track info");
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        progress.cancel();
        device.idle();
        // The held fetch finishes only after the cancel; since the latest dialog is still the
        // progress one, its result must open no new dialog.
        for (Runnable task : held) {
            task.run();
        }
        device.idle();
        assertFalse(progress.isShowing());
        assertTrue(ShadowDialog.getLatestDialog() == progress);
    }

    @Test
    public void theInfoDialogKeepsItsScrollPositionWhenTheScreenTurns() {
        // 80 lines make the description long enough for the dialog to scroll to 120.
        StringBuilder longText = new StringBuilder();
        for (int i = 0; i < 80; i++) {
            longText.append("Line ").append(i).append('\n');
        }
        TrackArrays.use("Audio604808", new String[]{"quiet_lagoon.ogg", "Quiet Lagoon", longText.toString(), "asset"});
        ActivityController<Audio604808> controller = device.open(Audio604808.class, new Intent(device.app, Audio604808.class));
        device.choose(controller.get(), 0, "Track info");
        Dialog before = ShadowDialog.getLatestDialog();
        ScrollView scroll = (ScrollView) before.findViewById(R.id.scrollview);
        scroll.scrollTo(0, 120);
        assertEquals(120, scroll.getScrollY());
        // Recreation builds a new dialog instance, which must restore the scroll position of the
        // old one.
        controller.recreate();
        device.idle();
        Dialog after = ShadowDialog.getLatestDialog();
        assertNotSame(before, after);
        assertEquals(120, after.findViewById(R.id.scrollview).getScrollY());
    }

    @Test
    public void shareInTheContextMenuSendsTheTracksDetails() throws IOException {
        Audio604801 screen = open(Audio604801.class);
        device.choose(screen, 2, "Share");
        // Row 2's share text holds only the title, since that asset row has no album, year or URL
        // to add.
        assertEquals("Listening to Terdiam Evening",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        String url = "http://" + java.net.InetAddress.getLoopbackAddress().getHostAddress() + ":9/song.ogg";
        TrackArrays.use("Audio604805", new String[]{url, "Song", "", "remote"});
        // A saved playlist for Audio604805, with savedAt set to the current time, gives the track
        // an album and year that its row arrays lack; the share text shows both, plus the URL.
        String saved = "{\"id\":\"Audio604805/playlist_1044414_911592_604805\",\"source\":\"AUTOMATIC\",\"shuffleMode\":\"SEQUENTIAL\","
                + "\"repeatMode\":\"OFF\",\"savedAt\":" + System.currentTimeMillis() + ",\"tracks\":[{\"url\":\"" + url
                + "\",\"title\":\"Song\",\"album\":\"A\",\"year\":\"1999\",\"source\":\"REMOTE\"}]}";
        java.io.FileOutputStream out = device.app.openFileOutput("Audio604805_playlist.json", Context.MODE_PRIVATE);
        out.write(saved.getBytes("UTF-8"));
        out.close();
        Audio604805 other = open(Audio604805.class);
        device.choose(other, 0, "Share");
        assertEquals("Listening to Song (A, 1999) " + url,
                shadowOf(other).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }
}
