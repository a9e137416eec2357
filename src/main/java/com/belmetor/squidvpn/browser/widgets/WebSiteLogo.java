/*
 * Custom view that draws a filled circle in the primary color with a single bold white label, "E"
 * by default, centred in it. setName swaps the label and calls invalidate, so onDraw repaints with
 * the new text.
 */
package com.belmetor.squidvpn.browser.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.belmetor.squidvpn.R;
import com.belmetor.squidvpn.utils.CommonsUtils;

public class WebSiteLogo extends View {

    private Paint mPaint;
    private Rect bounds;

    private String name;


    public WebSiteLogo(Context context) {
        super(context);
        name = "E";
        mPaint = new Paint();
        bounds = new Rect();
    }

    public WebSiteLogo(Context context, AttributeSet attrs) {
        super(context, attrs);
        name = "E";
        mPaint = new Paint();
        bounds = new Rect();
    }

    public WebSiteLogo(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        name = "E";
        mPaint = new Paint();
        bounds = new Rect();
    }

    public String getName() {
        return name;
    }

    /**
     * name must be non-null, because onDraw calls name.length().
     */
    public void setName(String name) {
        this.name = name;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The drawing area is the view size minus CommonsUtils.dip2px(4f) on each axis, and the
        // circle and text are centred in that area.
        int mMeasureWidth = getWidth() - CommonsUtils.dip2px(4f);
        int mMeasureHeight = getHeight() - CommonsUtils.dip2px(4f);

        mPaint.setAntiAlias(true);
        mPaint.setColor(getContext().getResources().getColor(R.color.color_primary));

        int cx = mMeasureWidth / 2;
        int cy = mMeasureHeight / 2;
        // The radius uses only the width, so a view taller than it is wide gets a circle sized by
        // its width.
        int radius = mMeasureWidth / 2;
        canvas.drawCircle(cx, cy, radius, mPaint);

        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTypeface(Typeface.create(Typeface.DEFAULT_BOLD, Typeface.BOLD));
        // Converts 20 sp to pixels with the display metrics, so the text follows the user's font
        // scale.
        int tSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20.0F, this.getResources().getDisplayMetrics());
        mPaint.setTextSize(tSize);

        mPaint.setColor(Color.WHITE);

        mPaint.getTextBounds(name, 0, name.length(), bounds);

        Paint.FontMetricsInt fontMetrics = mPaint.getFontMetricsInt();
        // Ascent is negative, so descent minus ascent is the full text height. For example, ascent
        // -40 and descent 10 give cy + 25 - 10, a baseline 15 px below cy, which centres the
        // glyphs vertically.
        int baseline = cy + (fontMetrics.descent - fontMetrics.ascent) / 2 - fontMetrics.descent;

        canvas.drawText(name, cx, baseline, mPaint);

    }


}
