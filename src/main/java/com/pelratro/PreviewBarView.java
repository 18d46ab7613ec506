package com.pelratro;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/**
 * Preview of the rating bar along the bottom of the view: the like part, then the dislike part, in
 * the colours that ScriptManager gives each style, at the chosen thickness.
 */
public class PreviewBarView extends View {
    // Indexed by bar style: 0 classic, 1 modern.
    private static final int[] LIKE_COLORS = { 0xFF006600, 0xFF2793E6 };
    private static final int[] DISLIKE_COLORS = { 0xFFCC0000, 0xFFCCCCCC };
    private static final float LIKE_SHARE = 0.7f;

    private final Paint paint = new Paint();
    private int barStyle = 1;
    private int barThickness = 5;

    public PreviewBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColorScheme(int style) {
        barStyle = style;
        invalidate();
    }

    public void setBarValue(int thickness) {
        barThickness = thickness;
        invalidate();
    }

    /**
     * Also moves the time node, laid out at the bottom of the bar's area, so that its centre sits
     * on the bar.
     */
    public void setBarValue(int thickness, ImageView timeNode) {
        setBarValue(thickness);
        timeNode.setTranslationY((timeNode.getLayoutParams().height - getBarHeight()) / 2f);
    }

    private float getBarHeight() {
        return barThickness * getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float bottom = getHeight();
        float top = bottom - getBarHeight();
        float split = getWidth() * LIKE_SHARE;
        paint.setColor(LIKE_COLORS[barStyle]);
        canvas.drawRect(0, top, split, bottom, paint);
        paint.setColor(DISLIKE_COLORS[barStyle]);
        canvas.drawRect(split, top, getWidth(), bottom, paint);
    }
}
