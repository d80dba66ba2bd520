/*
 * Checks how Playlist moves between tracks. At a track's end, the repeat mode decides whether play
 * stops, repeats the track or wraps to the start, while manual moves wrap at both ends even with
 * repeat off. With shuffle and repeat-all, each pass visits the tracks in one fixed permuted
 * order, and that order can be copied to another playlist with the same tracks.
 */
package com.telderen.lagunaziamarwianaterdiamsepioffline;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Builds a playlist of count tracks named track0.ogg, track1.ogg and so on, passing the same
     * array as both files and titles, with empty description and type arrays; a count of 0 gives
     * an empty playlist.
     */
    private static Playlist tracks(int count) {
        String[] files = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = "track" + i + ".ogg";
        }
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio604801/list", "list");
        return builder.addTracks(files, files, new String[0], new String[0]).build();
    }

    @Test
    public void atTheEndOfATrackTheRepeatModeDecidesAndManualMovesWrap() {
        Playlist playlist = tracks(3);
        playlist.setCurrentIndex(2);
        // With the playlist's initial repeat mode, the end of the last track (index 2 of 3)
        // returns false and leaves the index unchanged.
        assertFalse(playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, playlist.currentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK reports that play goes on but keeps index 2, so the same track plays again.
        assertTrue(playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, playlist.currentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps from the last index 2 to 0.
        assertTrue(playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, playlist.currentIndex());

        playlist.repeatMode = Playlist.RepeatMode.OFF;
        // With repeat OFF, previous from index 0 still wraps to the last index 2, and a manual
        // advance from 2 wraps back to 0.
        assertTrue(playlist.previous());
        assertEquals(2, playlist.currentIndex());
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.currentIndex());
        // An empty playlist has no track to move to, so even a manual advance returns false.
        assertFalse(tracks(0).advance(Playlist.AdvanceReason.MANUAL));
    }

    @Test
    public void shuffledPlayVisitsEveryTrackOnceARoundInOneNewOrder() {
        Playlist playlist = tracks(40);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        List<Integer> first = new ArrayList<>();
        List<Integer> second = new ArrayList<>();
        // 80 track ends make two full passes over 40 tracks: the first 40 indexes go to first and
        // the next 40 go to second.
        for (int i = 0; i < 80; i++) {
            playlist.advance(Playlist.AdvanceReason.TRACK_ENDED);
            (i < 40 ? first : second).add(playlist.currentIndex());
        }
        // 40 distinct indexes prove that each track plays once per pass, and equal lists prove
        // that the second pass repeats the first order instead of reshuffling.
        assertEquals(40, new HashSet<>(first).size());
        assertEquals(first, second);
        List<Integer> sequential = new ArrayList<>();
        for (int i = 0; i < 40; i++) {
            sequential.add(i);
        }
        // The chance that a random order of 40 tracks comes out sequential is one in 40 factorial,
        // so this check is effectively deterministic.
        assertNotEquals(sequential, first);

        Playlist copy = tracks(40);
        copy.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Copying succeeds between playlists with the same 40 tracks, but returns false for a
        // 3-track playlist.
        assertTrue(copy.copyShuffleOrder(playlist));
        assertTrue(copy.sameTracksAs(playlist));
        assertFalse(copy.copyShuffleOrder(tracks(3)));
    }
}
