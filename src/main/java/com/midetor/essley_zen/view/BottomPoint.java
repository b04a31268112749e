/*
 * Draws a horizontal row of dot indicators centred in the view, one dot per item, with the dot at
 * index nowOn in black and the rest in gray. setSize and setNowOn store the count and the selected
 * index, then redraw. onDraw places the dots pointSep px apart. The two paints are created in
 * onMeasure, so drawing relies on a measure pass having run first.
 */
package com.midetor.essley_zen.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.garvolin.library.APPLibrary;
import com.midetor.essley_zen.util.DpUtil;

public class BottomPoint extends View {

    private Paint pointOn;
    private Paint pointOff;
    private int size = 1;
    /**
     * Zero-based index of the highlighted dot; a value outside 0..size-1 leaves every dot gray.
     */
    private int nowOn = 0;
    /**
     * Horizontal distance in px between dot centres, not scaled by screen density.
     */
    private int pointSep = 40;


    public BottomPoint(Context context) {
        this(context, null);
    }

    public BottomPoint(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BottomPoint(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // AT_MOST and EXACTLY both take the offered size; only an unspecified spec falls back to
        // the screen width here and to 600 dp for the height.
        widthMeasureSpec = measureView(widthMeasureSpec, APPLibrary.screenW);
        heightMeasureSpec = measureView(heightMeasureSpec, DpUtil.dp2px(getContext(),600));
        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
        pointOn = new Paint();
        pointOn.setColor(Color.BLACK);
        pointOff = new Paint();
        pointOff.setColor(Color.GRAY);
    }


    /**
     * 测量尺寸大小
     *
     * @param measureSpec  测量规格
     * @param defaultValue 默认的值
     */
    private int measureView(int measureSpec, int defaultValue) {
        int result = 0;
        int specSize = MeasureSpec.getSize(measureSpec);
        int specMode = MeasureSpec.getMode(measureSpec);
        if (specMode == MeasureSpec.AT_MOST) {
            result = specSize;
        } else if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        } else {
            result = defaultValue;
        }
        return result;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The row is centred: for size 3, startX = centre - 40, so the dots sit at -40, 0 and
        // +40 px from the centre; for size 4 at -60, -20, +20 and +60.
        int startX = getWidth() / 2 - (size - 1) * pointSep / 2 ;
        for (int i = 0; i < size; i++) {
            if (i==nowOn){

                // Each dot has a fixed 10 px radius and sits on the vertical centre line.
                canvas.drawCircle(startX + i * pointSep, getHeight() / 2, 10, pointOn);
            }else {
                canvas.drawCircle(startX + i * pointSep, getHeight() / 2, 10, pointOff);

            }
        }

    }

    public void setSize(int size) {
        this.size = size;
        invalidate();
    }

    public void setNowOn(int nowOn) {
        this.nowOn = nowOn;
        invalidate();

    }
}
