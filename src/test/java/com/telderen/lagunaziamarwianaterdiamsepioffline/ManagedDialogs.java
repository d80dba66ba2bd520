/*
 * Shadows Activity so that showDialog, dismissDialog and removeDialog run the framework's own code
 * instead of the versions in ShadowActivity. Each override forwards through a Robolectric
 * reflector whose @Direct methods call the real Activity method and skip this shadow, which would
 * otherwise be called again.
 */
package com.telderen.lagunaziamarwianaterdiamsepioffline;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Lets the framework manage an activity's dialogs as a device does: onPrepareDialog runs on every
 * showDialog, and shown dialogs come back after the activity is recreated.
 */
@Implements(Activity.class)
public class ManagedDialogs extends ShadowActivity {
    /**
     * Robolectric injects the Activity that this shadow belongs to, and each forward runs on it.
     */
    @RealObject
    private Activity activity;

    @Implementation
    protected void showDialog(int id) {
        reflector(Real.class, activity).showDialog(id);
    }

    @Implementation
    protected boolean showDialog(int id, Bundle args) {
        // The boolean that the real two-argument showDialog returns is passed through unchanged.
        return reflector(Real.class, activity).showDialog(id, args);
    }

    @Implementation
    protected void dismissDialog(int id) {
        reflector(Real.class, activity).dismissDialog(id);
    }

    @Implementation
    protected void removeDialog(int id) {
        reflector(Real.class, activity).removeDialog(id);
    }

    @ForType(Activity.class)
    interface Real {
        @Direct
        void showDialog(int id);

        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }
}
