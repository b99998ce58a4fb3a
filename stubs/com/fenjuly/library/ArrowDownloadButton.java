// Stand-in for the ArrowDownloadButton view library (not served): a round button that draws its download progress as an arc.
package com.fenjuly.library;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class ArrowDownloadButton extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private float progress;
    private boolean downloading;

    public ArrowDownloadButton(Context context) {
        this(context, null);
    }

    public ArrowDownloadButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
    }

    public void setProgress(float progress) {
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    /**
     * Shows the downloading state.
     */
    public void startAnimating() {
        downloading = true;
        invalidate();
    }

    /**
     * Back to the idle state with no progress.
     */
    public void reset() {
        downloading = false;
        progress = 0;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float stroke = Math.max(2, Math.min(getWidth(), getHeight()) / 12f);
        paint.setStrokeWidth(stroke);
        bounds.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
        paint.setColor(Color.LTGRAY);
        canvas.drawOval(bounds, paint);
        paint.setColor(progress >= 100 ? Color.rgb(0x2e, 0x7d, 0x32) : Color.rgb(0x15, 0x65, 0xc0));
        if (downloading || progress > 0) {
            canvas.drawArc(bounds, -90, 360 * progress / 100, false, paint);
        } else {
            // idle: a downward arrow
            float cx = getWidth() / 2f, top = getHeight() * 0.3f, bottom = getHeight() * 0.7f, wing = getWidth() * 0.15f;
            canvas.drawLine(cx, top, cx, bottom, paint);
            canvas.drawLine(cx - wing, bottom - wing, cx, bottom, paint);
            canvas.drawLine(cx + wing, bottom - wing, cx, bottom, paint);
        }
    }
}
