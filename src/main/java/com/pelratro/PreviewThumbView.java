package com.pelratro;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

/**
 * Preview of a video thumbnail, a plain shape, with the rating bar along its bottom.
 */
public class PreviewThumbView extends PreviewBarView {
    private final Paint thumbPaint = new Paint();

    public PreviewThumbView(Context context, AttributeSet attrs) {
        super(context, attrs);
        thumbPaint.setColor(0xFF555555);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRect(0, 0, getWidth(), getHeight(), thumbPaint);
        super.onDraw(canvas);
    }
}
