/*
 * Checks the launcher under Robolectric. A Device opens MainActivity from the package's own launch
 * intent, and the test walks the three list entries in turn. For each entry it clicks the entry
 * and opens the activity that the launcher recorded as started. It then checks that screen's
 * title, its rows, its player controls and that Up leads back to MainActivity.
 */
package com.telderen.lagunaziamarwianaterdiamsepioffline;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void launcherListsTheScreensEachOpensWithItsTracksAndUpReturns() {
        // A fresh Device clears the app's process-wide state, so the launcher and every screen
        // start with no playlist or service left over.
        Device device = new Device();
        Intent launch = device.app.getPackageManager().getLaunchIntentForPackage(device.app.getPackageName());
        MainActivity launcher = device.open(MainActivity.class, launch).get();
        // The list is read as the first child of the content frame, so this relies on the ListView
        // being the root of the launcher's content view.
        ListView list = (ListView) ((android.view.ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        // In each inner array, index 0 is both the launcher entry and the screen title, and the
        // rest are that screen's rows in order; an array of length 4 means 3 rows.
        String[][] tracks = {
                {"Laguna Tones", "Laguna Dawn", "Marwian Tide", "Terdiam Evening"},
                {"Sepio Sounds", "Sepio Breeze", "Harbour Lights"},
                {"Night Lagoon", "Quiet Lagoon", "Night Current"}};
        assertEquals(3, list.getCount());
        for (int i = 0; i < 3; i++) {
            assertEquals(tracks[i][0], list.getItemAtPosition(i));
            // The click passes position i and id i with no view; Robolectric only records the
            // activity the launcher starts, so the next lines fetch that intent and open it.
            list.performItemClick(null, i, i);
            Intent next = shadowOf(launcher).getNextStartedActivity();
            Activity screen = device.open(classOf(next), next).get();
            assertEquals(tracks[i][0], screen.getTitle().toString());
            RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
            assertEquals(tracks[i].length - 1, rows.getAdapter().getItemCount());
            for (int row = 1; row < tracks[i].length; row++) {
                // Array entry `row` is adapter position `row - 1`; findViewByPosition finds it
                // because setup() has already laid the rows out.
                View view = rows.getLayoutManager().findViewByPosition(row - 1);
                assertEquals(tracks[i][row], ((TextView) view.findViewById(android.R.id.text1)).getText().toString());
            }
            assertNotNull(screen.findViewById(R.id.seekbar));
            assertEquals(View.VISIBLE, screen.findViewById(R.id.music_controls).getVisibility());
            assertEquals(View.GONE, screen.findViewById(R.id.contentAdLayout).getVisibility());

            // Up arrives as android.R.id.home; the screen answers by starting MainActivity and
            // finishing itself.
            shadowOf(screen).clickMenuItem(android.R.id.home);
            Intent up = shadowOf(screen).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
            assertTrue(screen.isFinishing());
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
