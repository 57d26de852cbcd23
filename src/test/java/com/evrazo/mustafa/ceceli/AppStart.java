package com.evrazo.mustafa.ceceli;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app as Android would, with Robolectric as its host, and writes a picture of the
 * screen to target/app-start.png. Run it with the README's start command; it is not a test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Each shipped track lasts 3000 ms, as in the screen tests.
        AppHost host = new AppHost(3000);
        Audio618854 screen = Robolectric.buildActivity(Audio618854.class).setup().get();
        // The done check always returns true, so this is a single pass: started services are
        // delivered and the looper idled once before the picture is taken.
        host.run(() -> true);
        View window = screen.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        // The drawing yields real pixels only because the class runs in NATIVE graphics mode.
        window.draw(new Canvas(picture));
        // FileOutputStream does not create the target directory, so it must already exist.
        try (FileOutputStream out = new FileOutputStream("target/app-start.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
