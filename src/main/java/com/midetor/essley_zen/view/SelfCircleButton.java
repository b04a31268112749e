/*
 * Draws a circular volume dial and turns drags around its centre into a sweep angle of 0 to 360
 * degrees, which it reports to a listener as a percentage. onTouchEvent passes each pair of
 * successive touch points through angle() to get the amount turned, clamps the running sum and
 * redraws. onDraw then paints the background, the rings, a gradient arc, 36 ticks, the percentage
 * text and the pointer, all from mSweepAngle. ChangeOnOff switches the dial off by saving and
 * zeroing the angle, and back on by restoring it; the on state also picks the background bitmap
 * and the number color. Every draw step shares one scratch rect and the radius field, so they must
 * run in the order onDraw calls them.
 */
package com.midetor.essley_zen.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.garvolin.library.APPLibrary;
import com.midetor.essley_zen.R;
import com.midetor.essley_zen.util.DpUtil;

public class SelfCircleButton extends View {

    private Paint nodePaint,outCirclePaint,innerCirclePaint,volumeArcPaint,graduatePaint,numberTextPaint,staticTextPaint;
    private Bitmap pointerStart,pointerEnd;
    private int STROKE_WIDTH;
    private RectF rect = new RectF();
    private float downX;
    private float downY;
    private float radius;
    /**
     * Current sweep in degrees, clockwise from the top. Every setter and the touch handler clamp
     * it to 0..360, and 3.6 degrees make one percent.
     */
    private float mSweepAngle;
    private String staticText = "音量";
    private Bitmap[] circle_bgs = new Bitmap[2];
    private SelfCircleButton.OnSelfCircleButtonListener onSelfCircleButtonListener;
    /**
     * On/off state; it picks between the two background bitmaps and the two number colors.
     */
    private Boolean switche = true;
    private int[]numberColors = new int[2];
    /**
     * Angle saved when the dial was switched off. Null means nothing is saved, and a touch that
     * turns the dial back on clears it.
     */
    private Float oldSweepAngle;

    public void setOnSelfCircleButtonListener(OnSelfCircleButtonListener onSelfCircleButtonListener) {
        this.onSelfCircleButtonListener = onSelfCircleButtonListener;
    }

    public SelfCircleButton(Context context) {
        this(context, null);
    }

    public SelfCircleButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SelfCircleButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Zero, so the radius expressions reduce to the smaller side of the view.
        STROKE_WIDTH = 0;
        nodePaint = new Paint();
        nodePaint.setAntiAlias(true);

        outCirclePaint = new Paint();
        outCirclePaint.setStyle(Paint.Style.FILL);
        outCirclePaint.setColor(Color.WHITE);

        innerCirclePaint = new Paint();
        innerCirclePaint.setStyle(Paint.Style.FILL);
        innerCirclePaint.setColor(Color.parseColor("#f8fafa"));



        volumeArcPaint = new Paint();
        volumeArcPaint.setStyle(Paint.Style.STROKE);
        volumeArcPaint.setStrokeWidth(DpUtil.dp2px(getContext(), 20));

        graduatePaint = new Paint();
        graduatePaint.setStyle(Paint.Style.STROKE);
        graduatePaint.setStrokeWidth(DpUtil.dp2px(getContext(), 2));
        graduatePaint.setStrokeCap(Paint.Cap.ROUND);
        numberTextPaint = new Paint();
        numberTextPaint.setStyle(Paint.Style.FILL);
        numberTextPaint.setStrokeWidth(DpUtil.dp2px(getContext(), 1));
        numberColors[0]=Color.parseColor("#13dbe7");
        numberColors[1]=Color.parseColor("#333333");

        staticTextPaint = new Paint();
        staticTextPaint.setStyle(Paint.Style.FILL);
        staticTextPaint.setColor(Color.parseColor("#333333"));
        staticTextPaint.setStrokeWidth(DpUtil.dp2px(getContext(), 1));

        circle_bgs[0] = BitmapFactory.decodeResource(getContext().getResources(), R.mipmap.circle_bg);
        circle_bgs[1] = BitmapFactory.decodeResource(getContext().getResources(), R.mipmap.circle_bg_off);

        pointerStart = BitmapFactory.decodeResource(getContext().getResources(), R.mipmap.pointer_start);
        // The pointer end image is enlarged by half, e.g. 40 x 40 px becomes 60 x 60 px.
        pointerEnd = scaleBitmap(BitmapFactory.decodeResource(getContext().getResources(), R.mipmap.pointer_end),1.5f);


    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        //画背景
        drawBg(canvas);
        //画外圈
        drawOutCircle(canvas);
        //画进行的圆弧
        drawVolumeArc(canvas);
        //画刻度
        drawGraduate(canvas);
        //画内圈
        drawInnerCircle(canvas);
        //画内部文字
        drawInnerText(canvas);
        //画控制点
        drawPointer(canvas);
    }

    /**
     * Returns a copy scaled by the same factor on both axes and recycles the source. The exception
     * is when createBitmap hands back the source itself, which must stay usable. A null bitmap
     * gives null.
     */
    private Bitmap scaleBitmap(Bitmap bitmap, float size) {
        if (bitmap == null) { return null; }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Matrix matrix = new Matrix();
        matrix.preScale(size, size);
        Bitmap newBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, false);
        if (newBitmap.equals(bitmap)) {
            return newBitmap;
        }
        bitmap.recycle();
        return newBitmap;
    }
    /**
     * Draws two markers: a fixed start marker at the top of the ring and an end marker that
     * travels with the sweep.
     */
    private void drawPointer(Canvas canvas) {

        // The ternary binds before the multiply, so this is 17/40 of the smaller side, the same
        // radius as the outer ring; e.g. 400 x 500 gives 170.
        radius = (this.getWidth() > this.getHeight() ? this.getHeight() : this.getWidth() - STROKE_WIDTH) * 17f / 40;


        // The start marker is a 10 dp wide strip that straddles the top of the ring at 12 o'clock.
        rect.set(getWidth() / 2f-DpUtil.dp2px(getContext(),5), this.getHeight() / 2 - radius-DpUtil.dp2px(getContext(),10), getWidth() / 2f+DpUtil.dp2px(getContext(),5),
                this.getHeight() / 2f - radius+DpUtil.dp2px(getContext(),30) );
        canvas.drawBitmap(pointerStart, null, rect, nodePaint);

        Matrix matrix = new Matrix();
        // The end image is first placed right of the centre at the ring radius (3 o'clock).
        // Rotating by sweep - 90 moves it to 12 o'clock at 0 degrees and back to 3 o'clock at 90
        // degrees.
        matrix.postTranslate( getWidth() / 2f-DpUtil.dp2px(getContext(),30)+radius, this.getHeight() / 2f-DpUtil.dp2px(getContext(),13)) ;
        matrix.postRotate(mSweepAngle - 90, this.getWidth() / 2f, this.getHeight() / 2f);
        canvas.drawBitmap(pointerEnd, matrix, nodePaint);
    }

    //画背景
    private void drawBg(Canvas canvas) {
        canvas.save();
        // The background uses 18/40 of the smaller side, a little larger than the outer ring, with
        // fixed dp offsets that shift it up and to the left.
        radius = (this.getWidth() > this.getHeight() ? this.getHeight() : this.getWidth() - STROKE_WIDTH) * 18f / 40;

        rect.set(getWidth() / 2f - radius-DpUtil.dp2px(getContext(),13), this.getHeight() / 2 - radius-DpUtil.dp2px(getContext(),15), getWidth() / 2f + radius, this.getHeight() / 2f + radius-DpUtil.dp2px(getContext(),5));

        canvas.drawBitmap(switche ?circle_bgs[0]:circle_bgs[1], null, rect, nodePaint);
        canvas.restore();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    /**
     * Makes the shared rect a square of half-size radiu centred in the view; each caller then
     * draws into it.
     */
    void setRect(float radiu){
        rect.set(getWidth() / 2f - radiu, this.getHeight() / 2f - radiu, getWidth() / 2f + radiu, this.getHeight() / 2f + radiu);
    }

    //画外圈
    private void drawOutCircle(Canvas canvas) {
         // drawGraduate runs after drawVolumeArc and before drawInnerCircle, so it reads the
         // radius left here.
         radius = (this.getWidth() > this.getHeight() ? this.getHeight() : this.getWidth() - STROKE_WIDTH) * 17f / 40;
        setRect(radius);
        canvas.drawArc(rect, 0, 360, false, outCirclePaint);
    }

    //画内圈
    private void drawInnerCircle(Canvas canvas) {
        // Inner disc at 9/40 of the smaller side, e.g. 90 px for a 400 px side. It is drawn after
        // the ticks, so it lies on top of them.
        radius = (this.getWidth() > this.getHeight() ? this.getHeight() : this.getWidth() - STROKE_WIDTH) * 9f / 40;
        setRect(radius);
        canvas.drawArc(rect, 0, 360, false, innerCirclePaint);
    }

    //背景圆弧
    private void drawVolumeArc(Canvas canvas) {
        // 不改动 radius，刻度沿用外圈的半径
        setRect((this.getWidth() > this.getHeight() ? this.getHeight() : this.getWidth() - STROKE_WIDTH) * 61/160f);
        //arc是英文弧的缩写
        SweepGradient mSweepGradient = new SweepGradient(rect.centerX(), rect.centerY(), new int[]{Color.parseColor("#13dbe7"), Color.parseColor("#af91f9"), Color.parseColor("#13dbe7")}, null);
        // The arc circle set above is 61/160 of the smaller side, 152.5 px for a 400 px side. The
        // sweep gradient is rotated -45 degrees about the centre, which moves where its color ramp
        // begins.
        Matrix matrix = new Matrix();
        matrix.setRotate(-45, getWidth() / 2, getHeight() / 2);
        mSweepGradient.setLocalMatrix(matrix);
        volumeArcPaint.setShader(mSweepGradient);
        // Starts at -90, the top, and sweeps clockwise by mSweepAngle, so 180 fills the right
        // half.
        canvas.drawArc(rect,-90,mSweepAngle, false, volumeArcPaint);

    }

    //画刻度
    private void drawGraduate(Canvas canvas) {

        // Draws 36 ticks, one per 10 degrees. Each is a radial line drawn at the top, after which
        // the canvas rotates 10 degrees about the centre; save and restore undo the full 360.
        int i = 0;
        int lenth = 36;
        // The cast binds to mSweepAngle before the division, so 95 degrees gives 9 and ticks 0
        // through 9 are lit. Below 10 degrees every tick keeps the unlit color.
        int position = (int) mSweepAngle / 10;
        canvas.save();
        for (i = 0; i < lenth; i++) {
            if (position==0){
                graduatePaint.setColor(Color.parseColor("#ecf2f2"));

            }else {
                // Ticks 0..4 give index 5 down to 1. From tick 5 the index grows to 18 at tick 23,
                // then falls from 12 at tick 24 to 1 at tick 35.
                int index = 0;
                if (i >= 5 && i <= 23) {
                    index = i - 5;
                } else if (i < 5) {
                    index = 5 - i;
                } else {
                    index = 36 - i;
                }
                // Each channel moves linearly with index: index 0 gives 13, db, e7 and index 18
                // gives a3, 93, f9. Every channel stays between 16 and 255, so each yields exactly
                // two hex digits and the string stays six digits long.
                String r = Integer.toHexString(19 + index * 8);
                String g = Integer.toHexString(219 + index * (-4));
                String b = Integer.toHexString(231 + index * 1);
                if (i <= position) {
                    graduatePaint.setColor(Color.parseColor("#" + r + g + b));
                } else {
                    graduatePaint.setColor(Color.parseColor("#ecf2f2"));
                }
            }


            // Each tick starts 30 dp inside the ring radius and runs 14 dp further inward, drawn
            // straight above the centre before the canvas turns.
            canvas.drawLine(this.getWidth() / 2f, this.getHeight() / 2f - radius+DpUtil.dp2px(getContext(),30), getWidth() / 2f, this.getHeight() / 2f - radius+DpUtil.dp2px(getContext(),30)+DpUtil.dp2px(getContext(),14), graduatePaint);
            canvas.rotate(10, getWidth() / 2f, getHeight() / 2f);
        }
        canvas.restore();

    }

    //画内部文字
    private void drawInnerText(Canvas canvas) {
        // The number shows the sweep as a percentage, e.g. 180 degrees gives 50. intValue
        // truncates, so 359 degrees shows 99.
        numberTextPaint.setColor(switche?numberColors[0]:numberColors[1]);

        numberTextPaint.setTextSize(DpUtil.dp2px(getContext(),36));
        Float position = mSweepAngle / 3.6f;
        // Only exactly 100 gets the wider 60 dp left offset; every other value uses 38 dp.
        if (position==100){
            canvas.drawText(String.valueOf(position.intValue()), getWidth()/2f -DpUtil.dp2px(getContext(),60), getHeight() / 2f + DpUtil.dp2px(getContext(), 10), numberTextPaint);

        }else {
            canvas.drawText(String.valueOf(position.intValue()), getWidth()/2f -DpUtil.dp2px(getContext(),38), getHeight() / 2f + DpUtil.dp2px(getContext(), 10), numberTextPaint);

        }
        staticTextPaint.setTextSize(DpUtil.dp2px(getContext(),18));
        // The percent sign and the label both sit right of the centre, with the sign raised above
        // the label.
        canvas.drawText("%", getWidth() / 2f + DpUtil.dp2px(getContext(),10), getHeight() / 2f - DpUtil.dp2px(getContext(), 2), staticTextPaint);

        staticTextPaint.setTextSize(DpUtil.dp2px(getContext(),10));
        canvas.drawText(staticText, getWidth() / 2f + DpUtil.dp2px(getContext(),10), getHeight() / 2f + DpUtil.dp2px(getContext(), 10), staticTextPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        widthMeasureSpec = measureView(widthMeasureSpec, APPLibrary.screenW);
        heightMeasureSpec = measureView(heightMeasureSpec, DpUtil.dp2px(getContext(),600));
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
            result = specSize ;
        } else if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        } else {
            result = defaultValue;
        }
        return result;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                // 按下后继续按移动处理
            case MotionEvent.ACTION_MOVE:
                //计算手动滑动滚动条转动的角度
                float add = angle(new Point((int) (getWidth() / 2f), (int) (getHeight() / 2f)), new Point((int) downX, (int) downY), new Point((int) event.getX(), (int) event.getY()));
                // The current point becomes the start of the next step, so each move adds only the
                // turn since the previous event.
                downX = event.getX();
                downY = event.getY();
                // A finger dragged a quarter turn clockwise adds about 90. The clamp stops at full
                // or empty instead of wrapping round.
                mSweepAngle += add;
                if (mSweepAngle > 360) {
                    mSweepAngle = 360;
                } else if (mSweepAngle < 0) {
                    mSweepAngle = 0;
                }
                // The listener gets the percentage, e.g. 270 degrees reports 75.
                onSelfCircleButtonListener.onCircleChange((int)(mSweepAngle/3.6f));
                invalidate();
                break;
        }
        // This runs after every action, including up. Any touch that leaves a positive sweep while
        // the dial is off switches it on, drops the saved angle and reports the switch.
        if (!switche&&mSweepAngle>0){
            switche=true;
            oldSweepAngle=null;
            onSelfCircleButtonListener.onSwitch(switche);
        }
        return true;
    }

    /**
     * Returns the signed turn in degrees from s to e as seen from o. The law of cosines gives the
     * unsigned angle and the cross product gives the sign, positive for a clockwise turn on screen
     * where y grows downward. E.g. o (0,0), s (10,0), e (0,10): fi is 100, cosine 0, result +90.
     */
    public float angle(Point o, Point s, Point e) {
        float dsx = s.x - o.x;
        float dsy = s.y - o.y;
        float dex = e.x - o.x;
        float dey = e.y - o.y;

        float dx = e.x - s.x;
        float dy = e.y - s.y;

        // Squared distance from s to e, the side opposite the angle at o.
        float dis = dx * dx + dy * dy;

        // 叉积的符号决定旋转方向
        int flag;
        float fi = ((float) s.x - o.x) * ((float) e.y - o.y) - ((float) s.y - o.y) * ((float) e.x - o.x);
        flag = fi > 0 ? 1 : 0;
        double v = (dsx * dsx + dsy * dsy + dex * dex + dey * dey - dis);
        double v1 = 2 * Math.sqrt(dsx * dsx + dsy * dsy) * Math.sqrt(dex * dex + dey * dey);
        // A point on o has no direction: it turns nothing, where 0 / 0 would give NaN.
        v = v1 == 0 ? 1.0 : v / v1;
        // Float rounding can push the cosine slightly past ±1, where acos would return NaN.
        if (v > 1.0) {
            v = 1.0;
        } else if (v < -1.0) {
            v = -1.0;
        }

        double anAcos = Math.acos(v);
        // A zero cross product counts as negative, which only matters for points exactly opposite,
        // giving -180.
        return (float) (flag == 0 ? -Math.toDegrees(anAcos) : (Math.toDegrees(anAcos)));
    }

    /**
     * Off saves the current angle and zeroes it. On restores the saved angle when one exists, and
     * otherwise uses the oldSweepAngle argument; e.g. off at 180 then on gives 180 whatever is
     * passed. The listener gets the resulting angle in degrees, not percent.
     */
    public void ChangeOnOff(Boolean switche,float oldSweepAngle) {
        this.switche = switche;
        if (!switche){
            this.oldSweepAngle=mSweepAngle;
            mSweepAngle=0;

        }else{
            if (this.oldSweepAngle==null){
                mSweepAngle = oldSweepAngle;

            }else{
                mSweepAngle = this.oldSweepAngle;

            }

        }
        onSelfCircleButtonListener.onOnOffChange(switche,mSweepAngle);
        invalidate();

    }

    /**
     * Takes degrees, not percent, clamps to 0..360 and redraws without calling the listener;
     * setSweepAngle(180) shows 50.
     */
    public void setSweepAngle(int sweepAngleIn) {

        mSweepAngle = sweepAngleIn;
        if (mSweepAngle > 360) {
            mSweepAngle = 360;
        } else if (mSweepAngle < 0) {
            mSweepAngle = 0;
        }
        invalidate();

    }
    /**
     * Adds a signed amount in degrees, with the same clamp and no listener call.
     */
    public void addSweepAngle(int sweepAngleIn) {

        mSweepAngle += sweepAngleIn;
        if (mSweepAngle > 360) {
            mSweepAngle = 360;
        } else if (mSweepAngle < 0) {
            mSweepAngle = 0;
        }
        invalidate();

    }
    /**
     * onCircleChange gets a percentage from drags. onOnOffChange gets the new state and the angle
     * in degrees after ChangeOnOff. onSwitch fires only when a touch turns the dial back on.
     */
    public interface OnSelfCircleButtonListener {
        void onCircleChange(int i);
        void onOnOffChange(boolean onOff,float oldSweepAngle);
        void onSwitch(boolean onOff);

    }
}
