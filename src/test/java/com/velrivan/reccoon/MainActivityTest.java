/*
 * Resolves the launcher intent through the package manager, checks that it points at MainActivity,
 * and starts that activity with the resolved component. It then checks the record button's label,
 * draws the window's decor view into a bitmap and saves it as a PNG.
 */
package com.velrivan.reccoon;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as the launcher would and writes a picture of its main screen to the path in the
 * "screenshot" property (target/main-screen.png unless given).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    @Test
    public void theLauncherStartsTheMainScreen() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        // Takes the first matching activity; if none matched, get(0) throws and the test fails.
        ResolveInfo resolved = context.getPackageManager().queryIntentActivities(launcher, 0).get(0);
        assertEquals(MainActivity.class.getName(), resolved.activityInfo.name);

        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                launcher.setClassName(context, resolved.activityInfo.name)).setup().get();
        assertEquals("Record", main.recordButton.getText().toString());

        View screen = main.getWindow().getDecorView();
        // Setup has already laid out the decor view, so its width and height give the picture's
        // size, and native graphics mode lets draw produce real pixels.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        File file = new File(System.getProperty("screenshot", "target/main-screen.png"));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Main screen written to " + file.getAbsolutePath());
    }
}
