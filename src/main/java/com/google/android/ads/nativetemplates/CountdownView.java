/*
 * Draws a filled circle inside a stroked ring and shrinks the ring's arc one step per Handler
 * tick. setMaxTime sets how many ticks run and how many degrees each tick takes. start posts the
 * first tick, and each tick reports the remaining count to the listener, requests a redraw,
 * decrements the count, updates the arc and posts the next tick 80 ms later. Window focus calls
 * start and cancel, so the ticks run only while the window has focus.
 */
package com.google.android.ads.nativetemplates;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

/**
 * Circular countdown view: a filled inner circle with an outer arc that advances on each tick.
 */
public class CountdownView extends View {
    // 倒计时个数
    private int mMaxSeconds = 0;
    // 控制旋转的原始角度
    private float mStartAngle = 0;
    // 控制旋转的扫过角度
    private float mSweepAngle = 360;
    // 控制旋转的临时变量
    private float mTempAngle0 = 0;
    /**
     * Sweep used by drawOutCircle, always mTempAngle0 minus 360. It runs from 0 before the first
     * tick through negative values back up to 0, and a negative sweep makes drawArc go
     * counterclockwise.
     */
    private float mTempAngle1 = 0;
    // 控制旋转的速度
    private float mRateAngle = 0;
    /**
     * Ring stroke width in pixels. It is also how far both the inner disc and the ring's oval are
     * inset from the view edge.
     */
    private float mOutCircleWidth = 5f;
    private int mOutCircleColor = getResources().getColor(R.color.gnt_color_primary);
    private int mInCircleColor = Color.WHITE;
    private CountdownHandler mHandler = null;
    private static final int ACTION_RESTART = 1;
    private static final int DELAY_TIME = 80;

    public CountdownView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 通知监听器当前剩余的倒计时
     */
    private void countDown(){
        if (mListener != null) {
            mListener.onCountDown(mMaxSeconds);
        }
    }

    /**
     * 重启倒计时
     */
    public void start() {
        // start() reuses the remaining mMaxSeconds and angles, so regaining focus resumes the
        // countdown rather than restarting it. A pending tick is dropped, so one chain runs.
        if (null == mHandler) {
            // The no-argument Handler binds to the calling thread's Looper, so start must run on a
            // Looper thread such as the UI thread.
            mHandler = new CountdownHandler();
        }
        mHandler.removeMessages(ACTION_RESTART);
        mHandler.sendEmptyMessage(ACTION_RESTART);
    }

    /**
     * 停止倒计时
     */
    public void cancel() {
        if (null != mHandler) {
            mHandler.removeCallbacksAndMessages(null);
        }

        // Every queued tick was removed first, so dropping the handler ends the chain and the next
        // start builds a fresh one.
        mHandler = null;
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (hasWindowFocus) {
            start();
        } else {
            cancel();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawInCircle(canvas);
        drawOutCircle(canvas);
    }

    /**
     * 构造圆形的方法
     */
    public void drawInCircle(Canvas canvas) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(mInCircleColor);
        paint.setStyle(Paint.Style.FILL);
        float left = mOutCircleWidth;
        float top = mOutCircleWidth;
        float right = getWidth()-mOutCircleWidth;
        float bottom = getHeight()-mOutCircleWidth;
        RectF oval = new RectF(left, top, right, bottom);//圆形的外接矩形
        canvas.drawArc(oval,mStartAngle,
                mSweepAngle,false,paint);

    }

    public void drawOutCircle(Canvas canvas) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(mOutCircleColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(mOutCircleWidth);
        float left = 0;
        float top = 0;
        float right = getWidth()-left;
        float bottom = getHeight()-top;
        // The stroke is centred on this oval, so it spans from half to one and a half stroke
        // widths in from the view edge and overlaps the rim of the inner disc.
        RectF oval = new RectF(left+mOutCircleWidth, top+mOutCircleWidth, right-mOutCircleWidth, bottom-mOutCircleWidth);//圆形的外接矩形
        // mTempAngle1 is 0 until the first tick, so no ring is drawn before then.
        canvas.drawArc(oval,mStartAngle,
                mTempAngle1,false,paint);
    }

    /**
     * 设置最大倒计时个数
     */
    public void setMaxTime(int maxSeconds) {
        // A value of zero gives an infinite float rate rather than an exception, but handleMessage
        // then never advances the angles, because it needs at least one tick.
        mMaxSeconds = maxSeconds;
        // 设置倒计时的速度
        mRateAngle = mSweepAngle/mMaxSeconds;
    }

    /**
     * 设置外圈圆圈的颜色
     */
    public void setOutCicleColor(int color) {
        mOutCircleColor = color;
    }

    /**
     * 设置外圈圆圈的宽度
     */
    public void setOutCicleWidth(int loadingWidth) {
        mOutCircleWidth = loadingWidth;
    }

    /**
     * 设置内圈填充圆圈的颜色
     */
    public void setInCicleColor(int color) {
        mInCircleColor = color;
    }

    /**
     * 绑定倒计时监听器
     */
    public void addCountdownListener(CountdownListener listener) {
        mListener = listener;
    }

    /**
     * 倒计时监听接口
     */
    public interface CountdownListener {
        void onCountDown(int residueTime);
    }

    private CountdownListener mListener;

    private class CountdownHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == ACTION_RESTART) {
                // The listener gets the count before it is decremented. Starting at 3, it hears 3,
                // 2 and 1 on the ticks and 0 from the else branch, which posts nothing further.
                if (mMaxSeconds >= 1) {
                    //通知监听器
                    countDown();
                    // invalidate only schedules onDraw, which runs after this message returns and
                    // so sees the angles updated below.
                    invalidate();
                    mMaxSeconds --;
                    mTempAngle0 += mRateAngle;
                    // With 5 ticks the rate is 72: the first tick sets mTempAngle0 to 72 and the
                    // sweep to -288, and the fifth sets 360 and 0, which empties the ring.
                    mTempAngle1 = mTempAngle0 - 360;
                    //延迟执行
                    mHandler.sendEmptyMessageDelayed(ACTION_RESTART, DELAY_TIME);
                } else {
                    countDown();
                }

            }
        }
    }
}
