/*
 * Renders drawables and views into ARGB_8888 bitmaps, and stores a bitmap as a PNG in the app's
 * files directory.
 */
package com.belmetor.squidvpn.browser.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.belmetor.squidvpn.utils.CommonsUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class UIUtils {

    public static Bitmap drawable2Bitmap(Context context, int resId) {
        Drawable drawable = ContextCompat.getDrawable(context, resId);
        // createBitmap rejects zero or negative sizes, so a drawable without an intrinsic size,
        // which reports -1, gets a 1×1 bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()), Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        drawable.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * 截取View的内容
     */
    public static Bitmap createBitmapFromViewCache(View view) {
        return loadBitmapFromViewBySystem(view);
    }

    public static Bitmap loadBitmapFromViewBySystem(View view) {
        // A view that is not yet laid out has size 0 and gives a 1×1 bitmap; the view draws its
        // current state directly onto the canvas.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Keeps a site's icon as a PNG under files/icons; returns its path, or "" without an icon.
     */
    public static String saveUrlIcon(String id, Bitmap icon) {
        if (icon == null) {
            return "";
        }
        File dir = new File(CommonsUtils.getAppContext().getFilesDir(), "icons");
        // If the directory can't be made, opening the file throws, and the catch returns "".
        dir.mkdirs();
        // Saving under the same id overwrites the earlier icon.
        File file = new File(dir, id + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value has no effect.
            icon.compress(Bitmap.CompressFormat.PNG, 100, out);
            return file.getPath();
        } catch (IOException e) {
            return "";
        }
    }
}
