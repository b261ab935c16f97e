/*
 * Brings the app up on Robolectric with the in-process server and the launch. It then builds the
 * landing page from the intent the launch returns and dumps what that page shows. The dump has
 * three parts: a PNG of its window drawn in native graphics mode, its visible text, and the screen
 * it starts next, if any.
 */
package com.branevia.mobile;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.branevia.mobile.activities.LandingPageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The app's start on Robolectric as its host (README): the stand-in server in-process, the
 * launcher (splash) as Android starts it, then the landing page it opens. Saves a screenshot of
 * that screen to target/screen.png and prints its visible text. Not a test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        TestSupport.server();
        Intent landing = TestSupport.launch();
        Activity screen = Robolectric.buildActivity(LandingPageActivity.class, landing).setup().get();
        // Peeked, not taken, so the intent stays queued; it is null when the landing page starts
        // nothing.
        Intent next = org.robolectric.Shadows.shadowOf(screen).peekNextStartedActivity();
        View root = screen.getWindow().getDecorView();
        // Sized from the laid-out decor view, so the image matches the window. For PNG, the
        // quality 100 passed to compress is ignored.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        // The target folder must already exist, or FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + screen.getClass().getSimpleName() + " (target/screen.png)");
        printText(root);
        if (next != null) {
            System.out.println("It opens next: " + next.getComponent().getShortClassName());
        }
    }

    private static void printText(View view) {
        // A hidden or gone view ends the walk for its whole subtree, so text inside it is never
        // printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printText(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
