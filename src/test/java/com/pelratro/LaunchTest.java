/*
 * Launches MainActivity as the launcher does and checks that it shows the home page with the
 * toolbar visible. It then saves a PNG of the window for inspection. It does not extend AppTest,
 * so no static state is reset first. NATIVE graphics mode makes drawing the decor view produce
 * real pixels.
 */
package com.pelratro;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Button;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: MainActivity launched as Android's launcher starts it. Prints the URL
 * it loaded and writes a screenshot of its window to target/screenshots/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchTest {

    @Test
    public void launcherStartLoadsHomePageAndShowsToolbar() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).create().start().resume().visible().get();
        // Drains the posted work, so the home URL load has been issued before the URL is read.
        shadowOf(getMainLooper()).idle();

        RPWebView webView = activity.findViewById(R.id.webView);
        System.out.println("Loaded URL: " + webView.getUrl());
        // The launcher intent has no link, so this is the home URL from the bundled config.
        assertEquals("https://m.youtube.com/", webView.getUrl());
        assertEquals(View.VISIBLE, activity.getToolbar().getVisibility());
        assertEquals("Refresh", ((Button) activity.findViewById(R.id.btnRefreshStop)).getText().toString());

        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The screenshot.dir system property overrides the default target/screenshots folder;
        // mkdirs creates it if missing.
        File dir = new File(System.getProperty("screenshot.dir", "target/screenshots"));
        dir.mkdirs();
        File png = new File(dir, "MainActivity.png");
        // try-with-resources closes the file even if compress fails the assertion.
        try (OutputStream out = new FileOutputStream(png)) {
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }
}
