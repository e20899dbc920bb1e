package de.seltatec.android.view.common.recyclerview;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

/**
 * A {@link android.support.v7.widget.RecyclerView.ItemDecoration} used for
 * decorating pagination for a {@link android.support.v7.widget.RecyclerView}.
 */
public class LinePagerIndicatorDecoration extends RecyclerView.ItemDecoration {

    /**
     * The density is read once, from the system resources, when the class loads. All the pixel
     * sizes below are derived from it.
     */
    private static final float density =
            Resources.getSystem().getDisplayMetrics().density;

    private final int itemOffsetBottom = (int) (16 * density);


    private int activeColor = Color.WHITE;
    private int inactiveColor = 0x66ffffff;

    private final float strokeWidth = 2 * density;
    private final float dotWidth = 16 * density;

    private final float dotSpacing = 4 * density;

    private final Interpolator interpolator = new AccelerateDecelerateInterpolator();

    private final Paint paint;

    public LinePagerIndicatorDecoration() {
        paint = new Paint();
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // Reserves a strip under every item. onDrawOver centres the indicator line vertically in
        // that strip.
        outRect.bottom = itemOffsetBottom;
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDrawOver(c, parent, state);
        // init variables
        int itemCount = parent.getAdapter().getItemCount();
        // center horizontally, calculate width and subtract half from center
        float totalLength = dotWidth * itemCount;
        // Using max(0, …) keeps the spacing at 0 for an empty adapter instead of going negative.
        // With density 2, five items need 5*32 + 4*8 = 192 px.
        float paddingBetweenItems = Math.max(0, itemCount - 1) * dotSpacing;
        float indicatorTotalWidth = totalLength + paddingBetweenItems;
        float indicatorStartX = (parent.getWidth() - indicatorTotalWidth) / 2F;
        // center vertically in the allotted space
        float indicatorPosY = parent.getHeight() - itemOffsetBottom / 2F;

        // Draw the inactive dots in light color
        drawInactiveDots(c, indicatorStartX, indicatorPosY, itemCount);

        // find active page (which should be highlighted)
        LinearLayoutManager layoutManager = (LinearLayoutManager) parent.getLayoutManager();
        int activePosition = layoutManager.findFirstVisibleItemPosition();
        // Returns -1 when no item is visible, for example with an empty adapter. In that case only
        // the inactive lines are drawn.
        if (activePosition == -1) {
            return;
        }

        View activeChild = layoutManager.findViewByPosition(activePosition);

        // find offset of active page (if the user is scrolling) and draw the active page in dark color
        int left = activeChild.getLeft();
        int width = activeChild.getWidth();

        // When the user swipes left, the first visible page's left edge goes negative. For
        // example, left -270 with width 1080 gives a raw progress of 0.25 before easing. At rest
        // it gives 0, which drawActiveDots treats as no swipe.
        float progress = interpolator.getInterpolation(left * -1 / (float) width);
        drawActiveDots(c, indicatorStartX, indicatorPosY, activePosition, progress, itemCount);
    }

    // Draw the inactive dots
    private void drawInactiveDots(Canvas c,
                                  float indicatorStartX,
                                  float indicatorPosY,
                                  int itemCount)
    {
        // width of item indicator including padding
        final float itemWidth = dotWidth + dotSpacing;
        float start = indicatorStartX;
        // The paint is shared with drawActiveDots, so its colour has to be set before every pass.
        paint.setColor(inactiveColor);
        // draw the line for every item
        for (int i = 0; i < itemCount; i++) {
            c.drawLine(start, indicatorPosY, start + dotWidth, indicatorPosY, paint);
            start += itemWidth;
        }
    }

    // Highlight the active dot
    private void drawActiveDots(Canvas c,
                                float indicatorStartX,
                                float indicatorPosY,
                                int highlightPosition,
                                float progress,
                                int itemCount)
    {
        // width of item indicator including padding
        final float itemWidth = dotWidth + dotSpacing;
        paint.setColor(activeColor);
        if (progress == 0F) {
            // no swipe, draw a normal indicator
            float highlightStart = indicatorStartX + itemWidth * highlightPosition;
            c.drawLine(highlightStart, indicatorPosY,
                    highlightStart + dotWidth, indicatorPosY, paint);
        }
        else {
            // The active line is trimmed from its start by the swipe progress. The trimmed length
            // then grows on the next line, so the highlight slides across.
            float highlightStart = indicatorStartX + itemWidth * highlightPosition;
            // calculate partial highlight
            float partialLength = dotWidth * progress;
            // draw the cut off highlight
            c.drawLine(highlightStart + partialLength, indicatorPosY,
                    highlightStart + dotWidth, indicatorPosY, paint);
            // draw the highlight overlapping to the next item as well
            if (highlightPosition < itemCount - 1) {
                highlightStart += itemWidth;
                c.drawLine(highlightStart, indicatorPosY,
                        highlightStart + partialLength, indicatorPosY, paint);
            }
        }
    }
}
