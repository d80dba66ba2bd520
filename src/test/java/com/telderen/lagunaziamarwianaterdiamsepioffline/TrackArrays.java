package com.telderen.lagunaziamarwianaterdiamsepioffline;

import android.content.res.Resources;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Gives a screen other track arrays, as another build of the app would ship (network tracks, a
 * missing asset); the screen, its PlaylistManager and the services all read them.
 */
@Implements(Resources.class)
public class TrackArrays extends ShadowResources {
    /**
     * Static, so entries stay from test to test until clear(); keys are resource ids.
     */
    private static final Map<Integer, String[]> ARRAYS = new HashMap<>();
    /**
     * When set, a worker thread that reads an array waits here until it opens, after counting
     * down reached, so that a test can act while a job is under way.
     */
    static volatile CountDownLatch gate;
    static volatile CountDownLatch reached;
    @RealObject
    private Resources real;

    /**
     * Sets the screen's tracks: each a file, a title, a description and a type.
     */
    static void use(String screen, String[]... tracks) {
        String[] parts = {"files", "titles", "descriptions", "types"};
        for (int part = 0; part < 4; part++) {
            String[] values = new String[tracks.length];
            for (int i = 0; i < tracks.length; i++) {
                values[i] = tracks[i][part];
            }
            try {
                // For screen "Audio604801" and part "titles" this sets
                // R.array.Audio604801_track_titles; a screen without that array throws
                // IllegalArgumentException.
                ARRAYS.put(R.array.class.getField(screen + "_track_" + parts[part]).getInt(null), values);
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException(e);
            }
        }
    }

    @Implementation
    protected String[] getStringArray(int id) throws InterruptedException {
        // Only threads off the main looper wait, so the main thread never blocks; reached must be
        // set whenever gate is.
        if (gate != null && Looper.myLooper() != Looper.getMainLooper()) {
            reached.countDown();
            gate.await();
        }
        String[] values = ARRAYS.get(id);
        // The copy keeps callers from changing the stored values; ids never set go to the real
        // Resources.
        return values != null ? values.clone() : reflector(Real.class, real).getStringArray(id);
    }

    static void clear() {
        ARRAYS.clear();
        gate = null;
    }

    @ForType(Resources.class)
    interface Real {
        @Direct
        String[] getStringArray(int id);
    }
}
