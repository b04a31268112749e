/*
 * Draws a horizontal track with a knob in the middle that can be tapped or dragged left and right,
 * and reports the outcome to a listener. A drag only counts when it starts in the middle fifth of
 * the width. onTouchEvent moves the knob by moveX, clamped to a third of the width, and shows the
 * next or previous icon once the limit is reached. On release it calls onRight or onLeft, or
 * onDown and onTip for a press that barely moved. Every release resets the gesture state so the
 * knob snaps back to the centre, and setOnPlay and setOnPause swap the icon drawn on the knob.
 */
package com.midetor.essley_zen.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.garvolin.library.APPLibrary;
import com.midetor.essley_zen.R;
import com.midetor.essley_zen.util.DpUtil;

public class SlideButton extends View {
    private Bitmap bg, guide, play, slide, left, right;
    private Paint nodePaint;
    private RectF rect = new RectF();
    /**
     * Reference layout of 250 x 60 units; every rect is scaled from these to the real size. The
     * play icon spans 118.5..131.5, centred on 125, which is 237..263 px at a width of 500, and
     * moves with the knob.
     */
    private float width = 250, heigth = 60;
    /**
     * Set while the knob sits at the right or left limit; the matching icon is then drawn over the
     * play icon.
     */
    private boolean showRight = false, showLeft = false;
    /**
     * Knob offset in px from its resting place, clamped to ±checkPoint while dragging and zero at
     * rest.
     */
    float moveX = 0;
    float downX;
    float downY;
    /**
     * Drag limit: a third of the width using integer division, e.g. 600 px gives 200. It is set on
     * the first touch while still zero and kept afterwards.
     */
    float checkPoint ;
    private SlideButton.OnSlideButtonListener onSlideButtonListener;
    /**
     * 2 means the current gesture started on the knob area; 0 means the gesture is ignored.
     */
    int downIn = 0;
    /**
     * Set once the knob moves more than width/40 in either direction, which turns a press from a
     * tap into a drag.
     */
    boolean outPlay = false;
    /**
     * Makes onTip fire once per arrival at a limit; cleared when the knob leaves the limit or on
     * release.
     */
    boolean haveTip = false;

    public SlideButton(Context context) {
        this(context, null);
    }

    public SlideButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlideButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        widthMeasureSpec = measureView(widthMeasureSpec, APPLibrary.screenW);
        // AT_MOST and EXACTLY both take the offered size; an unspecified spec uses the screen
        // width and 600 dp.
        heightMeasureSpec = measureView(heightMeasureSpec, DpUtil.dp2px(getContext(), 600));
        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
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
        // Later layers cover earlier ones: the knob over the track, the play icon over the knob,
        // and the right or left icon over the play icon.
        drawBg(canvas);
        drawSlide(canvas);
        drawPlay(canvas);
        drawRightActionBg(canvas);
        drwaLeftActionBg(canvas);
    }

    private void init() {
        nodePaint = new Paint();
        nodePaint.setAntiAlias(true);
        bg = BitmapFactory.decodeResource(getContext().getResources(), R.mipmap.music_bg);
        guide = BitmapFactory.decodeResource(getContext().getResources(), R.mipmap.music_guide);
        play = BitmapFactory.decodeResource(getContext().getResources(), R.mipmap.music_play);
        slide = BitmapFactory.decodeResource(getContext().getResources(), R.mipmap.music_slide);
        left = BitmapFactory.decodeResource(getContext().getResources(), R.mipmap.music_pre);
        right = BitmapFactory.decodeResource(getContext().getResources(), R.mipmap.music_next);

    }

    private void drawPlay(Canvas canvas) {
        rect.set(getWidth() * 118.5f / width + moveX, getHeight() * 23.5f / heigth, getWidth() * 131.5f / width + moveX, getHeight() * 36.5f / heigth);
        canvas.drawBitmap(play, null, rect, nodePaint);
    }

    private void drawSlide(Canvas canvas) {
        // The knob spans 92.5..157.5 of 250, 65 units wide and centred like the play icon, and
        // shifts by moveX.
        rect.set(getWidth() * 92.5f / width + moveX, getHeight() * 9.5f / heigth, getWidth() * 157.5f / width + moveX, getHeight() * 49.5f / heigth);
        canvas.drawBitmap(slide, null, rect, nodePaint);
    }

    private void drawBg(Canvas canvas) {
        rect.set(0, 0, getWidth(), getHeight());
        canvas.drawBitmap(bg, null, rect, nodePaint);
        // The guide strip spans 30..220 across and 25..35 down the reference layout.
        rect.set(getWidth() * 30f / width, getHeight() * 25f / heigth, getWidth() * 220f / width, getHeight() * 35f / heigth);
        canvas.drawBitmap(guide, null, rect, nodePaint);
    }

    private void drawRightActionBg(Canvas canvas) {
        if (showRight) {
            // Uses the same rect as the play icon, so the next icon covers it in place.
            rect.set(getWidth() * 118.5f / width + moveX, getHeight() * 23.5f / heigth, getWidth() * 131.5f / width + moveX, getHeight() * 36.5f / heigth);
            canvas.drawBitmap(right, null, rect, nodePaint);
        }

    }

    private void drwaLeftActionBg(Canvas canvas) {
        if (showLeft) {
            rect.set(getWidth() * 118.5f / width + moveX, getHeight() * 23.5f / heigth, getWidth() * 131.5f / width + moveX, getHeight() * 36.5f / heigth);
            canvas.drawBitmap(left, null, rect, nodePaint);
        }
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (checkPoint==0){
            checkPoint=getWidth() / 3;

        }


        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                if (downIn == 2) {
                    // The offset is measured from the press point, so the knob moves by the same
                    // distance as the finger.
                    moveX = event.getX() - downX;
                    if (moveX > checkPoint) {
                        moveX = checkPoint;
                    } else if (moveX < -checkPoint) {
                        moveX = -checkPoint;
                    }
                    // After clamping, moveX equals ±checkPoint only at a limit, so these branches
                    // fire exactly while the knob is pinned there.
                    if (moveX >= checkPoint) {

                        showRight = true;
                        if (!haveTip) {
                            onSlideButtonListener.onTip();
                        }
                        haveTip = true;

                    } else if (moveX <= -checkPoint) {
                        showLeft = true;
                        if (!haveTip) {
                            onSlideButtonListener.onTip();
                        }
                        haveTip = true;
                    } else {
                        haveTip = false;
                        showLeft = false;
                        showRight = false;
                    }
                    invalidate();

                    // E.g. width 600 gives 15 px. Once passed, outPlay stays set until release,
                    // even if the knob returns.
                    if (moveX > getWidth() / 40 || moveX < -getWidth() / 40) {

                        outPlay = true;
                    }

                }
                break;
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getX();
                // Only presses in the middle fifth arm a drag, e.g. 240..360 px of a 600 px view.
                if (downX > getWidth() * 2f / 5 && downX < getWidth() * 3f / 5) {
                    downIn = 2;
                }

                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture calls nothing and is reset as a release is.
                downIn = 0;
            case MotionEvent.ACTION_UP:
                // A release at a limit picks right or left, while a release that never passed the
                // tap threshold fires onDown then onTip. The two never both fire, since reaching a
                // limit always passes the threshold.
                if (downIn == 2) {
                    if (moveX >= checkPoint) {
                        onSlideButtonListener.onRight();
                    } else if (moveX <= -checkPoint) {
                        onSlideButtonListener.onLeft();
                    }
                    if (outPlay != true) {
                        onSlideButtonListener.onDown();
                        onSlideButtonListener.onTip();
                    }
                }
                // This reset runs for every up and cancel, so the knob snaps back and the next
                // press starts clean.
                downIn = 0;
                haveTip = false;
                outPlay = false;
                showLeft = false;
                showRight = false;
                moveX = 0;
                invalidate();
                break;
        }

        return true;
    }

    public void setOnSlideButtonListener(SlideButton.OnSlideButtonListener onSlideButtonListener) {
        this.onSlideButtonListener = onSlideButtonListener;
    }


    public interface OnSlideButtonListener {
        void onRight();

        void onLeft();

        void onDown();

        void onTip();

    }

    /**
     * Decodes the bitmap again on each call and redraws; setOnPause does the same with the pause
     * image.
     */
    public void setOnPlay() {
        play = BitmapFactory.decodeResource(getContext().getResources(), R.mipmap.music_play);
        invalidate();
    }

    public void setOnPause() {
        play = BitmapFactory.decodeResource(getContext().getResources(), R.mipmap.music_pause);
        invalidate();
    }
}
