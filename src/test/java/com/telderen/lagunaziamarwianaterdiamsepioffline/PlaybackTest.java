/*
 * Drives the three player screens and AudioService through a Device that runs the started services
 * and advances the main looper. The tests check playback state, the current track, the controls,
 * the seek bar, repeat and shuffle modes, the notification, share and error display. Each helper
 * clicks a view, row or menu item and then idles the Device, so the service's answer reaches the
 * screen before any assertion. Every track reports TRACK_MILLIS, 3000 ms, so advancing by that
 * much reaches a track's end.
 */
package com.telderen.lagunaziamarwianaterdiamsepioffline;

import android.app.Notification;
import android.content.Intent;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * JUnit builds a new instance for each test, so every test gets the process state that the
     * Device constructor resets.
     */
    private final Device device = new Device();

    private AudioService service() {
        // The Device treats AudioService as bound and never destroys it, so this returns the same
        // instance the screens talk to for the whole test.
        return device.service(AudioService.class);
    }

    private <A extends AndromoActivity> A open(Class<A> screen) {
        // Opening runs the screen up to resumed and then idles, so the screen's first request has
        // reached AudioService before the test looks.
        return device.open(screen, new Intent(device.app, screen)).get();
    }

    private void clickRow(AndromoActivity screen, int position) {
        RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so
        // position must be a visible row.
        rows.findViewHolderForAdapterPosition(position).itemView.performClick();
        device.idle();
    }

    private void click(AndromoActivity screen, int id) {
        screen.findViewById(id).performClick();
        device.idle();
    }

    private void menu(AndromoActivity screen, int id) {
        shadowOf(screen).clickMenuItem(id);
        device.idle();
    }

    private static String text(AndromoActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static boolean shown(AndromoActivity screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private String current() {
        return service().getCurrentItem().title;
    }

    @Test
    public void tappingARowPlaysThatTrackOnEachScreen() {
        // The three screens, each paired with the title at its row 1, which the click below picks.
        Class<?>[] screens = {Audio604801.class, Audio604805.class, Audio604808.class};
        String[] second = {"Marwian Tide", "Harbour Lights", "Night Current"};
        for (int i = 0; i < 3; i++) {
            AndromoActivity screen = open(screens[i].asSubclass(AndromoActivity.class));
            clickRow(screen, 1);
            assertEquals(AudioService.PlaybackState.Playing, service().getPlaybackState());
            assertEquals(second[i], current());
            assertEquals(second[i], text(screen, R.id.track_title));
            // The seek bar's maximum is the 3000 ms duration that the media info provider reports,
            // and the total time shows it as 0:03.
            assertEquals(Device.TRACK_MILLIS, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
            assertEquals("0:03", text(screen, R.id.time_total));
            assertTrue(shown(screen, R.id.pause));
            assertFalse(shown(screen, R.id.play));
            RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
            assertTrue(rows.findViewHolderForAdapterPosition(1).itemView.isActivated());
            // Advancing 1000 ms lets the playback progress update run, so the current time reads
            // 0:01.
            device.advance(1000);
            assertEquals("0:01", text(screen, R.id.time_current));
        }
    }

    @Test
    public void controlsWorkWhilePlayingAndWhileStopped() {
        Audio604801 screen = open(Audio604801.class);
        // Without any tap, the screen's first row is already the current track once the screen
        // opens.
        assertEquals("Laguna Dawn", current());
        click(screen, R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service().getPlaybackState());
        assertTrue(shown(screen, R.id.play));
        click(screen, R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service().getPlaybackState());
        click(screen, R.id.next);
        assertEquals("Marwian Tide", current());
        click(screen, R.id.prev);
        assertEquals("Laguna Dawn", current());
        menu(screen, R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service().getPlaybackState());
        assertTrue(shown(screen, R.id.play));

        // Stopped: only the list's index moves and the list is redrawn.
        click(screen, R.id.next);
        // Next while stopped leaves the service stopped and only moves the activated row from 0 to
        // 1.
        assertEquals(AudioService.PlaybackState.Stopped, service().getPlaybackState());
        RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
        assertTrue(rows.findViewHolderForAdapterPosition(1).itemView.isActivated());
        click(screen, R.id.prev);
        click(screen, R.id.prev);
        // From row 1, a first prev goes to row 0 and a second wraps to row 2, the last of three;
        // play then starts that row's track.
        assertTrue(rows.findViewHolderForAdapterPosition(2).itemView.isActivated());
        click(screen, R.id.play);
        assertEquals("Terdiam Evening", current());
    }

    @Test
    public void draggingTheSeekBarSeeksAndThePausedTimeBlinks() {
        Audio604801 screen = open(Audio604801.class);
        click(screen, R.id.pause);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calls the listener as a user drag would, with fromUser set, at 2000 ms; idle lets the
        // seek reach the service and the label update.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        device.idle();
        assertEquals(2000, service().getPosition());
        assertEquals("0:02", text(screen, R.id.time_current));

        View time = screen.findViewById(R.id.time_current);
        boolean visible = time.getVisibility() == View.VISIBLE;
        device.advance(500);
        // While paused, each 500 ms step flips the time label's visibility, so two steps bring it
        // back to where it started.
        assertEquals(!visible, time.getVisibility() == View.VISIBLE);
        device.advance(500);
        assertEquals(visible, time.getVisibility() == View.VISIBLE);

        click(screen, R.id.play);
        device.advance(500);
        // Once playing again the label stays visible through the same steps.
        assertEquals(View.VISIBLE, time.getVisibility());
        device.advance(500);
        assertEquals(View.VISIBLE, time.getVisibility());

        // A screen left while paused stops its blink.
        for (Class<? extends AndromoActivity> type : java.util.Arrays.asList(Audio604801.class, Audio604805.class, Audio604808.class)) {
            ActivityController<? extends AndromoActivity> left = device.open(type, new Intent(device.app, type));
            click(left.get(), R.id.pause);
            // The paused screen is paused, stopped and destroyed, and its label must then keep its
            // visibility, so no blink update touches a destroyed screen.
            left.pause().stop().destroy();
            View blinking = left.get().findViewById(R.id.time_current);
            int before = blinking.getVisibility();
            device.advance(500);
            // The screen's simple name is the failure message, so a failing screen is named.
            assertEquals(type.getSimpleName(), before, blinking.getVisibility());
        }
    }

    @Test
    public void atATracksEndTheRepeatModeDecidesWhatPlays() {
        Audio604801 screen = open(Audio604801.class);
        // At the end of the first row's track, with the default repeat mode, the next track plays.
        device.advance(Device.TRACK_MILLIS);
        assertEquals("Marwian Tide", current());
        clickRow(screen, 2);
        device.advance(Device.TRACK_MILLIS);
        // Row 2 is the last of three, and at its end playback stops instead of wrapping.
        assertEquals(AudioService.PlaybackState.Stopped, service().getPlaybackState());

        clickRow(screen, 2);
        // From off, one click on the indicator sets ONE_TRACK, so the end of row 2 replays row 2.
        click(screen, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
        device.advance(Device.TRACK_MILLIS);
        assertEquals("Terdiam Evening", current());
        assertEquals(AudioService.PlaybackState.Playing, service().getPlaybackState());

        // A second click gives all-tracks repeat, and the end of the last row now wraps to row 0,
        // Laguna Dawn.
        click(screen, R.id.indicator_repeat);
        device.advance(Device.TRACK_MILLIS);
        assertEquals("Laguna Dawn", current());
    }

    @Test
    public void shuffleAndRepeatButtonsAndMenusSetModesThatLast() {
        ActivityController<Audio604801> controller = device.open(Audio604801.class,
                new Intent(device.app, Audio604801.class));
        Audio604801 screen = controller.get();
        click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
        click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());

        ImageView repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
        click(screen, R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        // getCreatedFromResId tells which drawable resource the indicator image was loaded from.
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        click(screen, R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        click(screen, R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());

        // The options menu sets the same modes as the indicators; ONE_TRACK is checked before the
        // screen goes away.
        menu(screen, R.id.repeat_mode_single);
        menu(screen, R.id.shuffle_mode_on);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
        // After this screen is destroyed, a newly opened one must still show both modes: checked
        // menu items and the repeat-one icon.
        controller.pause().stop().destroy();

        Audio604801 again = open(Audio604801.class);
        // A support-library MenuBuilder lets the test call onCreateOptionsMenu and
        // onPrepareOptionsMenu itself and read back the checked state.
        Menu options = new MenuBuilder(again);
        again.onCreateOptionsMenu(options);
        again.onPrepareOptionsMenu(options);
        assertTrue(options.findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
                shadowOf(((ImageView) again.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void theNotificationReopensTheOwningScreenAndAutoPlayTrackPlaysThatTrack() {
        open(Audio604805.class);
        // The service's last foreground notification is titled with the playing track, and its
        // content intent reopens Audio604805 with fromNotification set.
        Notification notification = shadowOf(service()).getLastForegroundNotification();
        assertEquals("Sepio Breeze", shadowOf(notification).getContentTitle());
        Intent reopen = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Audio604805.class.getName(), reopen.getComponent().getClassName());
        assertTrue(reopen.getBooleanExtra("fromNotification", false));
        // Opening from that intent keeps the current track, so after a pause Sepio Breeze is still
        // current.
        click(device.open(Audio604805.class, reopen).get(), R.id.pause);
        assertEquals("Sepio Breeze", current());

        // AutoPlayTrack 1 makes Audio604808 play its row 1, Night Current, as soon as it opens.
        Intent launch = new Intent(device.app, Audio604808.class).putExtra("AutoPlayTrack", 1);
        device.open(Audio604808.class, launch);
        assertEquals("Night Current", current());
        assertEquals(AudioService.PlaybackState.Playing, service().getPlaybackState());
    }

    @Test
    public void shareSendsTheListeningToTextAndGoToCurrentTrackToasts() {
        Audio604801 screen = open(Audio604801.class);
        menu(screen, R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Laguna Dawn", share.getStringExtra(Intent.EXTRA_TEXT));
        menu(screen, R.id.goto_current_track);
        // This is the toast the goto_current_track item shows on this screen.
        assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());

        // After stop, a screen opened with fromNotification shares a fixed text instead of a track
        // title.
        menu(screen, R.id.stop);
        Audio604808 idle = device.open(Audio604808.class, new Intent(device.app, Audio604808.class)
                .putExtra("fromNotification", true)).get();
        menu(idle, R.id.share);
        assertEquals("Listening to Laguna Ziamar Wianaterdiam Sepio",
                shadowOf(idle).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aTrackThatCannotBePlayedShowsTheServiceErrorInTheTitle() {
        // With no media info for any source the player cannot prepare a track, so the service
        // stays stopped and the screen puts the error in the title.
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        Audio604801 screen = open(Audio604801.class);
        assertEquals(AudioService.PlaybackState.Stopped, service().getPlaybackState());
        assertEquals("This track cannot be played", text(screen, R.id.track_title));
    }
}
