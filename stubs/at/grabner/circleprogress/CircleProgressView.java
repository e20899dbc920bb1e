// Stand-in for CircleProgressView (at.grabner:circleprogress): a View that draws a filled circle with
// a progress arc (value 0..100) and the value as text; setValueAnimated animates to the new value.
package at.grabner.circleprogress;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class CircleProgressView extends View {

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private ValueAnimator animator;
    private float value;

    public CircleProgressView(Context context, AttributeSet attrs) {
        // Custom attributes in attrs are not read here, so colours set in the layout take no
        // effect; the library reads its cpv_ attributes.
        super(context, attrs);
        fillPaint.setColor(Color.TRANSPARENT);
        rimPaint.setStyle(Paint.Style.STROKE);
        rimPaint.setColor(0xFFDDDDDD);
        barPaint.setStyle(Paint.Style.STROKE);
        barPaint.setStrokeCap(Paint.Cap.ROUND);
        barPaint.setColor(0xFF5C8DBC);
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setFillCircleColor(int color) {
        fillPaint.setColor(color);
        invalidate();
    }

    public void setValueAnimated(float newValue) {
        if (animator != null) animator.cancel();
        // Values are clamped to a fixed 0..100 here, while the library's view has a configurable
        // maximum (setMaxValue).
        animator = ValueAnimator.ofFloat(value, Math.max(0, Math.min(100, newValue)));
        animator.setDuration(300);
        animator.addUpdateListener(a -> {
            value = (Float) a.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom());
        float stroke = size / 10f;
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2f + stroke / 2f;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2f + stroke / 2f;
        bounds.set(left, top, left + size - stroke, top + size - stroke);
        rimPaint.setStrokeWidth(stroke);
        barPaint.setStrokeWidth(stroke);
        textPaint.setTextSize(size / 4f);
        canvas.drawOval(bounds, fillPaint);
        canvas.drawOval(bounds, rimPaint);
        canvas.drawArc(bounds, -90, 360f * value / 100f, false, barPaint);
        canvas.drawText(Math.round(value) + "%", bounds.centerX(), bounds.centerY() - (textPaint.ascent() + textPaint.descent()) / 2f, textPaint);
    }
}
