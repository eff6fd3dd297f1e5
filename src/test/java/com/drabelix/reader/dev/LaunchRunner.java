/*
 * Drives one launch of the app inside Robolectric and prints what is on screen. launch gets the
 * launcher intent from the package manager, builds that activity, and moves the main looper's
 * clock three seconds ahead. It then builds whatever activity the first one recorded as started,
 * using the recorded intent. After waiting up to ten seconds for a dialog, it prints the texts of
 * the activity and of any showing dialog, and hands the activity to Screenshots for a PNG.
 */
package com.drabelix.reader.dev;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drabelix.reader.internal.TestSupport;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Run by LaunchApp through JUnitCore (not a unit test): starts the manifest's launcher activity,
 * lets the splash's 3 s pass, follows the activity it starts, prints the visible texts and saves a
 * screenshot.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchRunner {

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull("no MAIN/LAUNCHER activity in the manifest", launch);
        System.out.println("[launch] launcher activity: " + launch.getComponent().getClassName());
        // setup() takes the activity through create, start and resume and makes it visible, so its
        // decor view exists for print.
        Activity activity = Robolectric.buildActivity(activityClass(launch), launch).setup().get();
        print(activity);

        // idleFor advances the paused main looper's fake clock and runs every task that falls due,
        // so anything posted with a delay of up to 3 s fires without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull("the splash started nothing", next);
        System.out.println("[launch] started: " + next.getComponent().getClassName() + " todo=" + next.getStringExtra("todo"));
        // The shadow only records the started intent, so the next activity is built here from that
        // intent, extras included.
        activity = Robolectric.buildActivity(activityClass(next), next).setup().get();

        // the upgrade check answers in the background
        TestSupport.waitUntil(() -> ShadowDialog.getLatestDialog() != null, 10000);
        print(activity);
        // The boolean from waitUntil is ignored, so after ten seconds with no dialog the run
        // carries on and dialog may be null.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("[launch] dialog:");
            printTexts(dialog.getWindow().getDecorView());
        }

        File out = new File("target/screenshots/launch.png");
        Screenshots.save(activity, out);
        System.out.println("[launch] screenshot: " + out.getAbsolutePath());
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) throws ClassNotFoundException {
        return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
    }

    private static void print(Activity activity) {
        System.out.println("[launch] " + activity.getClass().getSimpleName() + " visible texts:");
        printTexts(activity.getWindow().getDecorView());
    }

    private static void printTexts(View v) {
        // isShown is false if the view or any ancestor is not visible, so hidden branches are
        // skipped whole.
        if (!v.isShown()) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) {
                // A view with an id is labelled with its resource entry name after '#'; a view
                // without one gets no label.
                String id = v.getId() == View.NO_ID ? "" : " #" + v.getResources().getResourceEntryName(v.getId());
                System.out.println("  " + v.getClass().getSimpleName() + id + ": " + t);
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) printTexts(g.getChildAt(i));
        }
    }
}
