/*
 * Starts the main screen under Robolectric, prints its visible texts and saves a PNG of it.
 */
package com.syvabex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as Android's launcher does, under Robolectric: prints the text on the screen and
 * writes target/syvabex-start.png. Run with: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    @Test public void start() throws IOException {
        Activity activity = Views.launched().get();
        // Runs the pending main-thread work so the screen is laid out before it is read and drawn.
        shadowOf(Looper.getMainLooper()).idle();
        View screen = activity.getWindow().getDecorView();
        Views.texts(screen).forEach(System.out::println);
        // The bitmap takes the decor view's measured size, so the image covers the whole window.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // The path is relative to the working directory, so the target folder must exist there.
        try (OutputStream file = new FileOutputStream("target/syvabex-start.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, file);
        }
        System.out.println("Screen written to target/syvabex-start.png");
    }
}
