/*
 * Tests the three playlist managers, services that load, save, expand and cancel a screen's
 * playlist file. They report through a status read from the app and through local broadcasts. Each
 * Manager record reaches one manager's static current-playlist slot and its status, so the same
 * steps run against all three. A request is started as a service and the Device then idles, which
 * hands it to the manager, waits for its work and delivers the broadcasts that listen collects.
 * TrackArrays is installed as a shadow, so a test can supply its own track arrays or hold an
 * expand between two latches.
 */
package com.telderen.lagunaziamarwianaterdiamsepioffline;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrackArrays.class)
public class PlaylistManagerTest {
    /**
     * Every extra key shares this prefix: FILENAME, MAX_AGE_MILLISECS, SAVE_AFTER_EXPANDING and
     * the array ids in requests, and STATUS in broadcasts.
     */
    private static final String EXTRA = Device.PREFIX + "PlaylistManager.extra.";
    private final Device device = new Device();
    /**
     * Filled in delivery order by the receiver that listen registers; lastBroadcast and the STATUS
     * checks read its last entry.
     */
    private List<Intent> broadcasts;

    /**
     * One screen's manager, reached through the static slot its screen uses.
     */
    private static final class Manager {
        final String screen;
        final Class<?> type;
        /**
         * slot and setSlot read and write the manager class's static current playlist, which the
         * screens and the services share.
         */
        final Supplier<Playlist> slot;
        final Consumer<Playlist> setSlot;
        /**
         * Reads the status the manager last recorded, so it stays readable after the service has
         * been destroyed.
         */
        final Supplier<PlaylistStatus> status;

        Manager(String screen, Class<?> type, Supplier<Playlist> slot, Consumer<Playlist> setSlot,
                Supplier<PlaylistStatus> status) {
            this.screen = screen;
            this.type = type;
            this.slot = slot;
            this.setSlot = setSlot;
            this.status = status;
        }

        String file() {
            return screen + "_playlist.json";
        }

        /**
         * The screen name, a fixed infix, then the screen name from index 5; for Audio604801 that
         * gives Audio604801/playlist_1044414_911592_604801.
         */
        String id() {
            return screen + "/playlist_1044414_911592_" + screen.substring(5);
        }
    }

    private final Manager[] managers = {
            new Manager("Audio604801", Audio604801_PlaylistManager.class, Audio604801_PlaylistManager::getCurrentPlaylist,
                    Audio604801_PlaylistManager::setCurrentPlaylist, () -> Audio604801_PlaylistManager.readStatus(device.app)),
            new Manager("Audio604805", Audio604805_PlaylistManager.class, Audio604805_PlaylistManager::getCurrentPlaylist,
                    Audio604805_PlaylistManager::setCurrentPlaylist, () -> Audio604805_PlaylistManager.readStatus(device.app)),
            new Manager("Audio604808", Audio604808_PlaylistManager.class, Audio604808_PlaylistManager::getCurrentPlaylist,
                    Audio604808_PlaylistManager::setCurrentPlaylist, () -> Audio604808_PlaylistManager.readStatus(device.app))};

    @Before
    public void listen() {
        List<String> actions = new ArrayList<>();
        for (Manager manager : managers) {
            for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                actions.add(Device.PREFIX + manager.screen + ".PlaylistManager.broadcast." + name);
            }
        }
        broadcasts = device.record(actions.toArray(new String[0]));
    }

    /**
     * Builds the action from the screen name, adds the given extras, starts the manager and idles
     * until it has worked and broadcast.
     */
    private void send(Manager manager, String action, Intent extras) {
        Intent intent = new Intent(Device.PREFIX + manager.screen + ".PlaylistManager.action." + action, null, device.app, manager.type);
        device.app.startService(intent.putExtras(extras));
        device.idle();
    }

    /**
     * An EXPAND request as the manager's screen sends it.
     */
    private Intent expand(Manager manager) throws ReflectiveOperationException {
        // Carries the four array resource ids found by name, the file name and
        // SAVE_AFTER_EXPANDING, so a successful expand also ends with the list saved.
        return new Intent(Device.PREFIX + manager.screen + ".PlaylistManager.action.EXPAND", null, device.app, manager.type)
                .putExtra(EXTRA + "FILES_RES_ID", array(manager, "files"))
                .putExtra(EXTRA + "TITLES_RES_ID", array(manager, "titles"))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array(manager, "descriptions"))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", array(manager, "types"))
                .putExtra(EXTRA + "FILENAME", manager.file()).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private String lastBroadcast() {
        String action = broadcasts.get(broadcasts.size() - 1).getAction();
        // Keeps what follows the last dot, so an action ending in broadcast.PLAYLIST_SAVED gives
        // PLAYLIST_SAVED.
        return action.substring(action.lastIndexOf('.') + 1);
    }

    /**
     * Builds the list that the screen's arrays describe, under the screen's id and with no manager
     * involved, to compare with what the managers produce.
     */
    private Playlist shippedList(Manager manager) throws ReflectiveOperationException {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(device.app);
        builder.id = manager.id();
        return builder.withResources(device.app, array(manager, "files"), array(manager, "titles"),
                array(manager, "descriptions"), array(manager, "types")).build();
    }

    private static int array(Manager manager, String part) throws ReflectiveOperationException {
        // Reads the R.array constant named screen + "_track_" + part by reflection; a name with no
        // such field throws NoSuchFieldException.
        return R.array.class.getField(manager.screen + "_track_" + part).getInt(null);
    }

    @Test
    public void aSavedPlaylistLoadsBackWithItsTracksOrderIndexAndModes() throws Exception {
        for (Manager manager : managers) {
            Playlist saved = shippedList(manager);
            saved.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
            saved.setCurrentIndex(1);
            // Shuffle, all-tracks repeat and a manual advance from index 1 leave the state away
            // from the defaults, so the load below must restore it from the file.
            saved.advance(Playlist.AdvanceReason.MANUAL);
            manager.setSlot.accept(saved);
            send(manager, "SAVE", new Intent().putExtra(EXTRA + "FILENAME", manager.file()));
            assertEquals(PlaylistStatus.SAVED, manager.status.get());
            assertEquals("PLAYLIST_SAVED", lastBroadcast());

            // With the slot cleared, whatever is there after LOAD came from the file.
            manager.setSlot.accept(null);
            send(manager, "LOAD", new Intent().putExtra(EXTRA + "FILENAME", manager.file())
                    .putExtra(EXTRA + "MAX_AGE_MILLISECS", 60000L));
            assertEquals(PlaylistStatus.FRESH, manager.status.get());
            assertEquals("PLAYLIST_LOADED", lastBroadcast());
            Playlist loaded = manager.slot.get();
            assertEquals(saved.id, loaded.id);
            assertEquals(saved.currentIndex(), loaded.currentIndex());
            assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
            assertTrue(loaded.sameTracksAs(saved));
            assertEquals(saved.currentItem().title, loaded.currentItem().title);
        }
    }

    @Test
    public void staleMissingAndDamagedFilesAreNotLoaded() throws Exception {
        Manager manager = managers[0];
        manager.setSlot.accept(shippedList(manager));
        send(manager, "SAVE", new Intent().putExtra(EXTRA + "FILENAME", manager.file()));
        File file = device.app.getFileStreamPath(manager.file());
        String text = new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8");
        long twoDaysAgo = System.currentTimeMillis() - 2 * 86400000L;
        // Rewrites savedAt in the saved JSON to two days ago, so with a one-day maximum age of
        // 86400000 ms the load reports STALE.
        write(manager.file(), text.replaceAll("\"savedAt\":\\d+", "\"savedAt\":" + twoDaysAgo));
        Intent load = new Intent().putExtra(EXTRA + "FILENAME", manager.file());
        send(manager, "LOAD", new Intent(load).putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L));
        assertEquals(PlaylistStatus.STALE, manager.status.get());
        assertEquals("PLAYLIST_NOT_LOADED", lastBroadcast());
        assertEquals("STALE", broadcasts.get(broadcasts.size() - 1).getStringExtra(EXTRA + "STATUS"));
        // With a maximum age of 0 the same two-day-old file loads.
        send(manager, "LOAD", new Intent(load).putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L));
        assertEquals("PLAYLIST_LOADED", lastBroadcast());

        assertTrue(file.delete());
        // After the file is deleted the same request ends in NOT_FOUND.
        send(manager, "LOAD", load);
        assertEquals(PlaylistStatus.NOT_FOUND, manager.status.get());
        assertEquals("PLAYLIST_NOT_LOADED", lastBroadcast());

        // Truncated JSON fails to parse and ends in ERROR_LOADING.
        write(manager.file(), "{\"tracks\": [");
        send(manager, "LOAD", load);
        assertEquals(PlaylistStatus.ERROR_LOADING, manager.status.get());
        assertEquals("PLAYLIST_NOT_LOADED", lastBroadcast());

        // For each manager an empty JSON object is also a loading error, and its NOT_LOADED
        // broadcast carries ERROR_LOADING as STATUS.
        for (Manager each : managers) {
            write(each.file(), "{}");
            send(each, "LOAD", new Intent().putExtra(EXTRA + "FILENAME", each.file()));
            assertEquals(PlaylistStatus.ERROR_LOADING, each.status.get());
            assertEquals("ERROR_LOADING", broadcasts.get(broadcasts.size() - 1).getStringExtra(EXTRA + "STATUS"));
        }
    }

    private void write(String name, String text) throws Exception {
        // Writes into the app's private files directory, the place where getFileStreamPath and the
        // managers find the file.
        FileOutputStream out = device.app.openFileOutput(name, Context.MODE_PRIVATE);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    private Intent playWaitingFor(Manager manager) {
        Intent load = new Intent(Device.PREFIX + manager.screen + ".PlaylistManager.action.LOAD", null, device.app, manager.type)
                .putExtra(EXTRA + "FILENAME", manager.file());
        // A PLAY for track 1 of this manager's list, named by id, that carries a PendingIntent for
        // the manager's LOAD so the service can ask for the list.
        return new Intent(Device.PREFIX + "audio.action.PLAY", null, device.app, AudioService.class)
                .putExtra(Device.PREFIX + "extra.TRACK_INDEX", 1)
                .putExtra(Device.PREFIX + "extra.PLAYLIST_ID", manager.id())
                .putExtra(Device.PREFIX + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(device.app, 1, load, 0));
    }

    @Test
    public void expandBuildsTheListFromTheArraysAndSavesIt() throws Exception {
        for (Manager manager : managers) {
            Playlist.PlaylistBuilder shell = new Playlist.PlaylistBuilder(device.app);
            shell.id = manager.id();
            // Only the id goes in the slot and no tracks, so the PLAY below finds nothing yet to
            // play.
            manager.setSlot.accept(shell.build());
            // A PLAY that waits for this list, whose file is not saved yet, plays once it expands.
            device.app.startService(playWaitingFor(manager));
            device.idle();
            // Clears what the PLAY caused, so the count below covers only the expand: first
            // PLAYLIST_EXPANDED, then one more.
            broadcasts.clear();
            device.app.startService(expand(manager));
            device.idle();
            assertEquals(2, broadcasts.size());
            assertTrue(broadcasts.get(0).getAction().endsWith("PLAYLIST_EXPANDED"));
            assertEquals(PlaylistStatus.SAVED, manager.status.get());
            Playlist expanded = manager.slot.get();
            assertEquals(device.app.getResources().getStringArray(array(manager, "titles"))[0], expanded.itemAt(0).title);
            // The expanded list has the same tracks as one built straight from the arrays, and the
            // file now exists.
            assertTrue(expanded.sameTracksAs(shippedList(manager)));
            assertTrue(device.app.getFileStreamPath(manager.file()).exists());
            AudioService service = device.service(AudioService.class);
            // The waiting PLAY has played row 1 of the expanded list.
            assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
            assertEquals(expanded.itemAt(1).title, service.getCurrentItem().title);
        }
    }

    @Test
    public void aCancelledExpandAndMissingInputsEndInTheirErrorStatus() throws Exception {
        for (Manager manager : managers) {
            manager.setSlot.accept(shippedList(manager));
            broadcasts.clear();
            TrackArrays.gate = new CountDownLatch(1);
            // New latches for each manager: the test waits on reached and later opens gate.
            TrackArrays.reached = new CountDownLatch(1);
            device.app.startService(expand(manager));
            // deliverStarts hands EXPAND to the manager without waiting for it; idle would wait on
            // work that is held at the gate.
            device.deliverStarts();
            // Waits up to 10 s for the expand to reach TrackArrays, so the CANCEL below arrives
            // while the expand is under way.
            assertTrue(TrackArrays.reached.await(10, TimeUnit.SECONDS));
            device.app.startService(new Intent(Device.PREFIX + manager.screen + ".PlaylistManager.action.CANCEL", null,
                    device.app, manager.type));
            device.deliverStarts();
            // Opening the gate lets the expand go on and meet the cancel; idle waits for it to
            // end, and gate goes back to null so later loads are not held.
            TrackArrays.gate.countDown();
            device.idle();
            TrackArrays.gate = null;
            assertEquals(PlaylistStatus.CANCELLED_EXPANDING, manager.status.get());
            // Only the cancel's broadcast arrives, with CANCELLED_EXPANDING as STATUS.
            assertEquals(1, broadcasts.size());
            assertEquals("CANCELLED_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));

            manager.setSlot.accept(null);
            // With the slot empty SAVE has no list to write and ends in ERROR_SAVING.
            send(manager, "SAVE", new Intent().putExtra(EXTRA + "FILENAME", manager.file()));
            assertEquals(PlaylistStatus.ERROR_SAVING, manager.status.get());
            // An EXPAND that has a file name but no array ids ends in ERROR_EXPANDING and
            // broadcasts ERROR.
            send(manager, "EXPAND", new Intent().putExtra(EXTRA + "FILENAME", manager.file()));
            assertEquals(PlaylistStatus.ERROR_EXPANDING, manager.status.get());
            assertEquals("ERROR", lastBroadcast());
        }
    }

    @Test
    public void aPlayThatWaitsForItsListStartsOnceTheManagerLoadsIt() throws Exception {
        Manager manager = managers[1];
        manager.setSlot.accept(shippedList(manager));
        send(manager, "SAVE", new Intent().putExtra(EXTRA + "FILENAME", manager.file()));
        // The TITLE extra names the track, and the manager's own buildLoadIntent replaces the
        // test's LOAD intent under the same key.
        Intent play = playWaitingFor(manager).putExtra(Device.PREFIX + "extra.TITLE", "Harbour Lights")
                .putExtra(Device.PREFIX + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(device.app, 1,
                        Audio604805_PlaylistManager.buildLoadIntent(device.app, manager.file()), 0));
        device.app.startService(play);
        device.idle();
        AudioService service = device.service(AudioService.class);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals("Harbour Lights", service.getCurrentItem().title);
        // The service now holds the list the manager loaded, under this manager's id.
        assertEquals(manager.id(), service.getPlaylist().id);
    }

    @Test
    public void onlyNetworkTracksMakeAListExpandable() {
        for (Manager manager : managers) {
            // The shipped arrays hold no network tracks, so none of the three lists needs
            // expanding.
            assertFalse(Playlist.needsExpansion(device.app, arrayOrFail(manager, "types"), arrayOrFail(manager, "files")));
        }
        // Replaces Audio604801's arrays with two rows of four strings, where only the second row's
        // file is an http URL; that alone makes the list need expanding.
        TrackArrays.use("Audio604801", new String[]{"a.ogg", "A", "", "asset"},
                new String[]{"http://example.invalid/b.ogg", "B", "", ""});
        assertTrue(Playlist.needsExpansion(device.app, R.array.Audio604801_track_types, R.array.Audio604801_track_files));
    }

    private static int arrayOrFail(Manager manager, String part) {
        try {
            return array(manager, part);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void aScreenWithNetworkTracksLoadsExpandsRefreshesAndSavesThroughItsManager() {
        // URLs on the loopback address, port 9, so these tracks count as network tracks while
        // pointing only at this machine.
        String host = "http://" + java.net.InetAddress.getLoopbackAddress().getHostAddress() + ":9/";
        TrackArrays.use("Audio604801", new String[]{host + "one.ogg", "One", "", "remote"},
                new String[]{host + "two.ogg", "Two", "", "remote"});
        ActivityController<Audio604801> controller = device.open(Audio604801.class, new android.content.Intent(device.app, Audio604801.class));
        Audio604801 screen = controller.get();
        RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
        // Opening the screen made its manager expand the two network tracks and save the list to
        // Audio604801_playlist.json.
        assertEquals(2, rows.getAdapter().getItemCount());
        assertEquals(PlaylistStatus.SAVED, managers[0].status.get());
        assertTrue(device.app.getFileStreamPath("Audio604801_playlist.json").exists());

        // The refresh item sits in the action bar, so it is looked up from the decor view and not
        // from the content.
        View refresh = screen.getWindow().getDecorView().findViewById(R.id.refresh);
        assertNotNull(refresh);
        refresh.performClick();
        // Right after the click a progress bar is shown, and it is gone once idle has let the
        // manager finish.
        assertNotNull(findProgress(screen.getWindow().getDecorView()));
        device.idle();
        assertNull(findProgress(screen.getWindow().getDecorView()));
        assertEquals(PlaylistStatus.SAVED, managers[0].status.get());

        rows.findViewHolderForAdapterPosition(1).itemView.performClick();
        device.idle();
        AudioService service = device.service(AudioService.class);
        assertEquals("Two", service.getCurrentItem().title);
        Playlist before = service.getPlaylist();
        // Stopping the screen while row 1 plays saves the list again.
        controller.pause().stop();
        device.idle();
        assertEquals(PlaylistStatus.SAVED, managers[0].status.get());
        controller.restart().start().resume();
        device.idle();
        Playlist adopted = service.getPlaylist();
        // After the restart the service holds a new Playlist object, the one now in the manager's
        // slot, still at index 1.
        assertTrue(adopted != before);
        assertSame(adopted, Audio604801_PlaylistManager.getCurrentPlaylist());
        assertEquals(1, adopted.currentIndex());
        assertEquals("Two", ((TextView) rows.findViewHolderForAdapterPosition(1).itemView
                .findViewById(android.R.id.text1)).getText().toString());
    }

    /**
     * Depth-first search for a shown ProgressBar that is not a seek bar, because the screen's
     * SeekBar is also a ProgressBar.
     */
    private static ProgressBar findProgress(View view) {
        if (view instanceof ProgressBar && !(view instanceof android.widget.AbsSeekBar) && view.isShown()) {
            return (ProgressBar) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                ProgressBar found = findProgress(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
