/*
 * Small graphics helpers: dp and pixel conversion, CSS colour strings, bitmap scaling that keeps
 * the aspect ratio, and action-bar menu items whose icons are rendered from SVG assets.
 */
package de.seltatec.android.core.utils.graphics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.caverock.androidsvg.SVG;

public class ImageUtils {

    public static int dpToPx(Context context, int dp) {
        // Rounds to the nearest pixel, so at density 1.5 one dp becomes 2 px and 24 dp become 36
        // px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static float pxToDp(Context context, int px) {
        return px / context.getResources().getDisplayMetrics().density;
    }

    /**
     * CSS colour "#RRGGBB"; the alpha is left to the caller (as CSS opacity).
     */
    public static String toHtmlColor(int color) {
        // Masking with 0xFFFFFF drops the alpha byte, so 0x80FF0000 becomes "#FF0000".
        return String.format("#%06X", color & 0xFFFFFF);
    }

    /**
     * Scales to the given width keeping the aspect ratio, and down to the height when one is given.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
        if (width <= 0) {
            // A width of zero or less means no scaling, and the same bitmap object is returned.
            return bitmap;
        }
        float scale = (float) width / bitmap.getWidth();
        if (height > 0) {
            // The smaller factor wins, so the result fits both limits. For example, 200x100 scaled
            // to width 100 and height 30 uses min(0.5, 0.3) and gives 60x30.
            scale = Math.min(scale, (float) height / bitmap.getHeight());
        }
        // Each side is kept at least 1 px, because a zero-sized bitmap can't be created.
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)), Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }

    /**
     * Adds an always-shown item titled with the asset path, its SVG icon tinted with color.
     */
    public static MenuItem addSvgMenuItem(Menu menu, String assetPath, int color, Context context) {
        // The asset path doubles as the title. The call then chains through the tinting overload
        // to the one that renders.
        return addSvgMenuItem(menu, assetPath, assetPath, color, context);
    }

    public static MenuItem addSvgMenuItem(Menu menu, String assetPath, String title, int color, Context context) {
        MenuItem item = addSvgMenuItem(menu, assetPath, title, context);
        // The icon is null when rendering failed in the base overload, so the tint is skipped in
        // that case.
        if (item.getIcon() != null) {
            item.getIcon().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
        return item;
    }

    /**
     * Adds an always-shown item with the SVG asset as its icon in the asset's own colours.
     */
    public static MenuItem addSvgMenuItem(Menu menu, String assetPath, String title, Context context) {
        // The item is added before rendering, so it stays in the menu with only its title when the
        // asset can't be read or rendered.
        MenuItem item = menu.add(title);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        try {
            SVG svg = SVG.getFromAsset(context.getAssets(), assetPath);
            // The SVG is drawn into a 24 dp square ARGB bitmap and fitted to that rectangle.
            int size = dpToPx(context, 24);
            Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            svg.renderToCanvas(new Canvas(bitmap), new RectF(0, 0, size, size));
            item.setIcon(new BitmapDrawable(context.getResources(), bitmap));
        } catch (Exception e) {
            Log.e("SELTATEC", "could not render menu icon " + assetPath + ": " + e.getMessage());
        }
        return item;
    }
}
