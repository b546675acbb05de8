/*
 * Renders the watch home screen under Robolectric at a 240dp square, non-round size and saves what
 * it shows. It creates WaterListenerService first and idles the main looper, so data already
 * waiting is stored before HomeActivity is built. It then walks the decor view's visible tree and
 * prints each non-empty text. Last, it draws the laid-out view into a bitmap and writes a PNG to
 * the path in the "png" system property.
 */
package com.seltavio.drinkwaterpro;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.seltavio.drinkwaterpro.services.WaterListenerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's watch start: binds the data-layer listener as Play services does, so what the phone
 * pushed arrives, then runs HomeActivity, prints its texts and writes watch.png
 * (run with -Dtest=StartWatch).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w240dp-h240dp-notround")
public class StartWatch {

    @Test
    public void start() throws Exception {
        Robolectric.buildService(WaterListenerService.class).create();
        // Runs what the service's creation posted, so HomeActivity reads the stored values instead
        // of defaults.
        ShadowLooper.idleMainLooper();
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        View root = activity.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collect(root, texts);
        System.out.println("=== Screen texts\n" + texts);
        File png = new File(System.getProperty("png", "watch.png"));
        // The bitmap takes the decor view's size after setup() has laid it out; that size comes
        // from the 240dp qualifier.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("=== Wrote " + png.getAbsolutePath());
    }

    private static void collect(View view, StringBuilder out) {
        // A hidden or gone view is skipped with all its children, so a hidden reminder line is not
        // printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty TextViews are skipped so blank placeholders add no empty lines.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
