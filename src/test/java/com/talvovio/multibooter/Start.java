/*
 * Launches one app screen under Robolectric with the real manifest, resources and assets, prints
 * its visible text and writes it to a PNG. The screen is chosen by the activity system property,
 * and the output file by screenshot. The decor view is measured, laid out and drawn into a bitmap
 * by hand at one fixed 1080 by 2200 size.
 */
package com.talvovio.multibooter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start (README): launches one of the app's screens as Android would, with the app's manifest,
 * resources and assets, prints its text and draws it to a PNG. -Dactivity names the screen
 * (a class in com.talvovio.multibooter, or settings.SettingsActivity); -Dscreenshot the PNG.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        // Without the property the launcher screen, VirtualUsbActivity, is shown.
        String name = System.getProperty("activity", "VirtualUsbActivity");
        // The name is appended after the package and a dot, so "settings.SettingsActivity" reaches
        // the subpackage; asSubclass throws ClassCastException for a class that is not an
        // Activity.
        Class<? extends Activity> type = Class.forName("com.talvovio.multibooter." + name)
                .asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type).setup().get();
        View root = activity.getWindow().getDecorView();
        // Measured and laid out at exactly the bitmap's size, so the drawing has a size and fills
        // the whole image.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2200, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 2200);
        System.out.println("== " + activity.getClass().getName());
        print(root);
        // ARGB_8888 keeps full colour and alpha for the PNG.
        Bitmap bitmap = Bitmap.createBitmap(1080, 2200, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String file = System.getProperty("screenshot", "target/screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect on the result.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== drawn to " + file);
    }

    /**
     * Prints depth first in child order; a view that is not VISIBLE is skipped together with
     * everything under it, and empty texts are not printed.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
