/*
 * Runs as a JUnit test but acts as the app's entry point. It launches MainActivity with the
 * launcher intent, then builds each activity of the same package that the front screen starts,
 * stopping when a screen starts nothing in the package. After each launch, settle() pumps the main
 * looper so that server responses are handled. It then prints the front screen's class and visible
 * texts and draws its decor view into a PNG. NATIVE graphics mode makes the drawing produce real
 * pixels.
 */
package com.velritec;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The program's start (not a test; ./start.sh runs it): MainActivity launched as the launcher
 * does, then each screen it opens in front of itself. The front screen's visible texts are printed
 * and its picture is saved as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProgramStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity front = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        settle();

        Intent next;
        // The loop stops at the first missing intent, an intent with no explicit component, or one
        // aimed at another package. Only the next started intent of each screen is followed.
        while ((next = shadowOf(front).getNextStartedActivity()) != null
                && next.getComponent() != null && app.getPackageName().equals(next.getComponent().getPackageName())) {
            // asSubclass throws ClassCastException if the named class is not an Activity.
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            front = Robolectric.buildActivity(type, next).setup().get();
            settle();
        }

        View screen = front.getWindow().getDecorView();
        System.out.println("Screen: " + front.getClass().getName());
        printTexts(screen);

        // The bitmap takes the decor view's laid-out size. A zero width or height makes
        // createBitmap throw.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        File file = new File("target/screen.png");
        FileOutputStream out = new FileOutputStream(file);
        try {
            // PNG is lossless, so the quality value 100 has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    /**
     * Lets the answers of the servers arrive and be handled on the main thread.
     */
    private static void settle() throws InterruptedException {
        // Twenty rounds of idling with a 100 ms sleep, about two seconds, give background threads
        // time to post their results. The final idle handles whatever was posted during the last
        // sleep.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void printTexts(View view) {
        // A hidden view is skipped together with all its children.
        if (!view.isShown()) {
            return;
        }
        // Non-empty TextView texts are printed as they are. Other leaf views, such as image
        // buttons, are printed by their content description in brackets.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view.getContentDescription() != null && !(view instanceof ViewGroup)) {
            System.out.println("  [" + view.getContentDescription() + "]");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
