/*
 * Starts whichever activity the package manager resolves for this app's launcher intent and lets
 * the main looper run. It then prints the window's view tree and the first activity the launcher
 * started, if any. When the screenshot system property names a file, the decor view is also drawn
 * into a bitmap and written to that file as a PNG.
 */
package com.lansatro.rigid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: resolves the launcher, starts it, and prints its view tree
 * (mvn -q test -Dtest=RunApp; -Dscreenshot=FILE also writes a PNG of the window).
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    @Test
    public void run() throws Exception {
        // setPackage restricts resolution to this app, so another app's launcher activity cannot
        // be chosen.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(main, 0);
        // asSubclass throws ClassCastException right here if the resolved class is not an
        // Activity.
        Class<? extends Activity> cls = Class.forName(launcher.activityInfo.name)
                .asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, main).setup().get();
        // Runs the messages posted during setup, so work the activity queued is done before
        // anything is printed.
        shadowOf(Looper.getMainLooper()).idle();

        View root = activity.getWindow().getDecorView();
        print(root, "");
        // peek leaves the intent queued, unlike getNextStartedActivity, which removes it.
        Intent next = shadowOf(activity).peekNextStartedActivity();
        System.out.println("started: " + (next == null ? "nothing" : next.getComponent()));

        String shot = System.getProperty("screenshot");
        if (shot != null) {
            // The bitmap takes the size of the laid-out decor view; a zero width or height would
            // make createBitmap throw.
            Bitmap bm = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bm));
            FileOutputStream out = new FileOutputStream(shot);
            // PNG is lossless, so the quality value of 100 has no effect.
            bm.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        }
    }

    /**
     * Walks the view tree depth-first and prints one line per view, indenting each level two more
     * spaces. A line holds the class name, the id's entry name after # when the view has an id,
     * the quoted text for a TextView, and GONE or INVISIBLE when the view is not visible. For
     * example, a visible TextView with id title showing Hi prints as TextView #title "Hi".
     */
    private static void print(View v, String indent) {
        String id = v.getId() == View.NO_ID ? "" : " #" + v.getResources().getResourceEntryName(v.getId());
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        String vis = v.getVisibility() == View.VISIBLE ? "" : v.getVisibility() == View.GONE ? " GONE" : " INVISIBLE";
        System.out.println(indent + v.getClass().getSimpleName() + id + text + vis);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                print(g.getChildAt(i), indent + "  ");
            }
        }
    }
}
