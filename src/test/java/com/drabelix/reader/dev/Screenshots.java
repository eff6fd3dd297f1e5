/*
 * Draws an activity's decor view into an ARGB bitmap and writes it as a PNG. The main looper is
 * drained first so that pending layout runs. If the view still has no size, it is measured and
 * laid out at the full display size before drawing.
 */
package com.drabelix.reader.dev;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Draws an activity's window into a PNG (needs @GraphicsMode(NATIVE)). */
public final class Screenshots {
    private Screenshots() {
    }

    public static File save(Activity activity, File out) throws IOException {
        shadowOf(Looper.getMainLooper()).idle();
        View decor = activity.getWindow().getDecorView();
        // createBitmap throws on a width or height of zero, hence the fallback to the display
        // size.
        if (decor.getWidth() <= 0 || decor.getHeight() <= 0) {
            DisplayMetrics dm = activity.getResources().getDisplayMetrics();
            decor.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, dm.widthPixels, dm.heightPixels);
        }
        Bitmap bmp = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bmp));
        // getAbsoluteFile keeps getParentFile from returning null for a bare file name; the result
        // of mkdirs is not checked.
        out.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(out)) {
            if (!bmp.compress(Bitmap.CompressFormat.PNG, 100, fos)) throw new IOException("compress failed");
        }
        return out;
    }
}
