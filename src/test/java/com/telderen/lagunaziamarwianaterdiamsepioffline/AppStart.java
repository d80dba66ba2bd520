/*
 * Renders the app's first screens under Robolectric and prints and saves what they show. start
 * gets the launcher activity from the package manager, opens it through Device and passes it to
 * show. When the screen property is set, start clicks that list position, opens the activity the
 * click started and shows it as well. show lays out the window at a fixed 480 by 800 pixels,
 * prints every visible non-empty text depth first and writes the drawing as a PNG.
 */
package com.telderen.lagunaziamarwianaterdiamsepioffline;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as its launcher icon would, prints the texts on the screen and saves a picture
 * of it as target/app-start.png. With -Dscreen=N it then opens the N-th entry (0 to 2) and shows
 * that screen too, as target/app-screen-N.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Device device = new Device();
        // The class named in the launch intent is loaded by reflection and must be an Activity
        // subclass, or asSubclass throws ClassCastException.
        Activity launcher = device.open(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch).get();
        show(launcher, "app-start");
        String screen = System.getProperty("screen");
        if (screen != null && screen.length() > 0) {
            // The first child of the content frame must be a ListView; the property is parsed as
            // the item position, and a non-number makes parseInt throw.
            ViewGroup list = (ViewGroup) launcher.findViewById(android.R.id.content);
            ((android.widget.ListView) list.getChildAt(0)).performItemClick(null, Integer.parseInt(screen), 0);
            // The click does not show the new activity by itself; the shadow returns the intent
            // passed to startActivity, which is then opened the same way.
            Intent next = shadowOf(launcher).getNextStartedActivity();
            Activity opened = device.open(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).get();
            show(opened, "app-screen-" + screen);
        }
    }

    private static void show(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // EXACTLY specs force a 480 by 800 window whatever size the views ask for, which matches
        // the bitmap below.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        System.out.println("== " + activity.getTitle());
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target directory must already exist, or FileOutputStream throws.
        File file = new File("target/" + name + ".png");
        FileOutputStream out = new FileOutputStream(file);
        // PNG is lossless, so a quality of 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("saved " + file.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // A view that is invisible or gone is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
