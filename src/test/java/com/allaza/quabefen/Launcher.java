/*
 * Runs one Robolectric test from a plain main method. The test starts SplashScreenActivity, lets
 * the main looper run, and then starts whatever activity the splash screen launched, using the
 * intent it sent. It then prints the texts of the visible views on that screen and draws its
 * window into a PNG file. The process exit code shows whether the test passed.
 */
package com.allaza.quabefen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.allaza.quabefen.activities.SplashScreenActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

/**
 * Starts the app under Robolectric as Android would: the Application binds the sharing service,
 * the launcher activity waits for it and opens the share screen, whose texts are printed and
 * which is drawn to target/share-screen.png.
 */
public class Launcher {

    public static void main(String[] args) {
        // JUnitCore runs the nested test class outside any IDE or build test task. The stack trace
        // of each failure goes to standard error.
        Result result = JUnitCore.runClasses(Run.class);
        for (org.junit.runner.notification.Failure f : result.getFailures()) {
            System.err.println(f.getTrace());
        }
        // Exit code 0 when every test passed, otherwise 1, so a script can check the result.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h720dp-xhdpi")
    public static class Run {
        @Test
        public void start() throws IOException, ClassNotFoundException {
            Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
            // Runs the tasks posted to the main looper within 2 seconds, so work the splash screen
            // delays can start the next activity.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            // Null if the splash screen started no activity within that time, and then the next
            // line fails the test.
            Intent next = shadowOf(splash).getNextStartedActivity();
            // Builds the started activity from its class name and passes the same intent, so it
            // sees the extras the splash screen set.
            Activity main = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                    .setup().get();
            // Gives the new screen 3 seconds of looper time to finish its posted work before it is
            // read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

            View root = main.getWindow().getDecorView();
            System.out.println("Screen: " + main.getClass().getSimpleName() + " \"" + main.getTitle() + "\"");
            printTexts(root);

            // The bitmap takes the decor view's laid-out size. createBitmap throws if the width or
            // height is 0.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // Written to the target directory, which must already exist or the FileOutputStream
            // fails.
            File png = new File("target", "share-screen.png").getAbsoluteFile();
            // try-with-resources closes the stream even if compress throws.
            try (FileOutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality value 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Picture of the screen: " + png);
        }

        private static void printTexts(View view) {
            // A view that is not VISIBLE is skipped along with all its children, so hidden texts
            // are never printed.
            if (view.getVisibility() != View.VISIBLE) {
                return;
            }
            // Only non-empty texts are printed, each indented by two spaces.
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                System.out.println("  " + ((TextView) view).getText());
            }
            if (view instanceof ViewGroup) {
                // Goes through the children depth first in child order, so texts print in the
                // order they appear in the hierarchy.
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    printTexts(((ViewGroup) view).getChildAt(i));
                }
            }
        }
    }
}
