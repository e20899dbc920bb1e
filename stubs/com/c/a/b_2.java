// Stand-in for the unidentified SVG library behind com.c.a: b_2 is a parsed SVG;
// a(Context) renders it with AndroidSVG into a BitmapDrawable at the screen density.
package com.c.a;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;

import com.caverock.androidsvg.SVG;

public class b_2 {

    private final SVG svg;

    b_2(SVG svg) {
        this.svg = svg;
    }

    public BitmapDrawable a(Context context) {
        RectF box = svg.getDocumentViewBox();
        float w = svg.getDocumentWidth() > 0 ? svg.getDocumentWidth() : box != null ? box.width() : 24;
        float h = svg.getDocumentHeight() > 0 ? svg.getDocumentHeight() : box != null ? box.height() : 24;
        float density = context.getResources().getDisplayMetrics().density;
        int pw = Math.max(1, Math.round(w * density)), ph = Math.max(1, Math.round(h * density));
        Bitmap bitmap = Bitmap.createBitmap(pw, ph, Bitmap.Config.ARGB_8888);
        svg.renderToCanvas(new Canvas(bitmap), new RectF(0, 0, pw, ph));
        return new BitmapDrawable(context.getResources(), bitmap);
    }
}
