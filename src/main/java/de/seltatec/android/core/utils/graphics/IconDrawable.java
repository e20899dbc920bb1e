/*
 * Draws a round badge: an optional filled disc, an optional 1 dp ring, and a tinted icon inset
 * inside them. The constructor converts the padding and ring width to pixels once. draw paints the
 * fill, then the ring, then the icon, all in the current bounds. getBitmap sets the bounds to the
 * intrinsic size and renders the whole badge into a new bitmap.
 */
package de.seltatec.android.core.utils.graphics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.content.res.AppCompatResources;

/**
 * An icon resource drawn in primaryColor (its own colours when null) on a circle filled with
 * fillColor and ringed with borderColor (each left out when null), inset by padding dp.
 */
public class IconDrawable extends Drawable {

    private final Drawable icon;
    private final Integer fillColor;
    private final Integer borderColor;
    private final int inset;
    private final float borderWidth;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public IconDrawable(Context context, int iconResId, Integer primaryColor, Integer fillColor, Integer borderColor, int padding) {
        // mutate gives this drawable its own state, so the colour filter does not tint other users
        // of the same icon resource.
        icon = AppCompatResources.getDrawable(context, iconResId).mutate();
        if (primaryColor != null) {
            icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        this.fillColor = fillColor;
        this.borderColor = borderColor;
        // The inset applies on each side, so the intrinsic size grows by twice the padding in
        // pixels.
        inset = ImageUtils.dpToPx(context, padding);
        borderWidth = ImageUtils.dpToPx(context, 1);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // The circle fits the shorter side, so non-square bounds get a centred circle rather than
        // an oval.
        float radius = Math.min(bounds.width(), bounds.height()) / 2f;
        if (fillColor != null) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(fillColor);
            canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), radius, paint);
        }
        if (borderColor != null) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(borderWidth);
            paint.setColor(borderColor);
            // A stroke is centred on its path, so shrinking the radius by half the stroke width
            // keeps the whole ring inside the bounds. For example, a 24 px radius and a 2 px width
            // put the ring at 23 px.
            canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), radius - borderWidth / 2, paint);
        }
        // The icon bounds are recomputed on every draw, so changes to this drawable's bounds carry
        // over to the icon.
        icon.setBounds(bounds.left + inset, bounds.top + inset, bounds.right - inset, bounds.bottom - inset);
        icon.draw(canvas);
    }

    @Override
    public int getIntrinsicWidth() {
        return icon.getIntrinsicWidth() + 2 * inset;
    }

    @Override
    public int getIntrinsicHeight() {
        return icon.getIntrinsicHeight() + 2 * inset;
    }

    /**
     * The icon rendered at its intrinsic size.
     */
    public Bitmap getBitmap() {
        // Bitmap.createBitmap rejects a width or height of zero or less, so both sides are clamped
        // to at least 1 pixel.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, getIntrinsicWidth()), Math.max(1, getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
        setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        draw(new Canvas(bitmap));
        return bitmap;
    }

    @Override
    public void setAlpha(int alpha) {
        // Only the icon takes the alpha. The fill and ring are drawn with their own colours
        // unchanged.
        icon.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        // This replaces the icon's filter, including the primaryColor tint set in the constructor.
        icon.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
