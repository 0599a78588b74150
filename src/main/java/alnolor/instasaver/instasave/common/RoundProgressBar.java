/*
 * Draws a circular progress indicator inside the largest square that fits within the padding.
 * setProgress stores a clamped percentage and asks for a redraw, and onDraw turns that percentage
 * into the sweep of an arc laid over a fixed background ring.
 */
package alnolor.instasaver.instasave.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A progress ring: a faint full circle with an arc over it that grows clockwise from the top as
 * the progress goes from 0 to 100.
 */
public class RoundProgressBar extends View {

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int progress;

    public RoundProgressBar(Context context) {
        this(context, null);
    }

    public RoundProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The stroke is 3 dp in pixels, for example 9 px at density 3. Both paints use the same
        // width, so the arc covers the ring exactly.
        float strokeWidth = 3 * getResources().getDisplayMetrics().density;
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(strokeWidth);
        ringPaint.setColor(0x66ffffff);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(strokeWidth);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(Color.WHITE);
    }

    /**
     * Values outside 0 to 100 are clamped.
     */
    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(100, progress));
        // This only schedules onDraw. The new value appears on the next frame, not right away.
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Strokes are centred on the path, so the oval is inset by half the stroke width. Without
        // this inset, the outer half of the ring would be cut off at the square's edge.
        float half = ringPaint.getStrokeWidth() / 2;
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom());
        // This centres the square in the padded area. With width 200, height 100 and no padding,
        // size is 100, left is 50 and top is 0.
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2;
        oval.set(left + half, top + half, left + size - half, top + size - half);
        canvas.drawArc(oval, 0, 360, false, ringPaint);
        // An angle of 0 points to three o'clock, so starting at -90 begins at twelve. Progress 25
        // gives a sweep of 90 degrees, which is a clockwise quarter of the ring.
        canvas.drawArc(oval, -90, 360f * progress / 100, false, progressPaint);
    }
}
