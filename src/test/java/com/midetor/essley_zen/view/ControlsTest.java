/*
 * Robolectric tests of SlideButton, BottomPoint and SelfCircleButton used directly, with no layout
 * pass: each view gets its size from layout(), touches go straight to onTouchEvent, and drawing
 * goes to a Canvas whose calls are recorded. Listener callbacks are appended to calls as strings
 * so their order and count are checked whole. The private fields play, mSweepAngle and switche are
 * read through ReflectionHelpers, so renaming them breaks these tests.
 */
package com.midetor.essley_zen.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.midetor.essley_zen.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** The custom controls, as a person drags and taps them. */
@RunWith(RobolectricTestRunner.class)
public class ControlsTest {
    /**
     * JUnit makes a new test instance per test, so this list starts empty in each; the dial test
     * also clears it between its phases.
     */
    private final List<String> calls = new ArrayList<>();
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Down and event time are the same instant and meta state is 0; calling onTouchEvent directly
     * skips dispatch, so no parent or touch listener sees the event.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.onTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /**
     * One move only, so the control sees the finger jump from fromX to toX in a single step, at y
     * 50, halfway down a 100-high view.
     */
    private static void drag(View view, float fromX, float toX) {
        touch(view, MotionEvent.ACTION_DOWN, fromX, 50);
        touch(view, MotionEvent.ACTION_MOVE, toX, 50);
        touch(view, MotionEvent.ACTION_UP, toX, 50);
    }

    @Test
    public void slideButtonDragsRightOrLeftOrIsTappedAndShowsPlayOrPause() {
        SlideButton slide = new SlideButton(activity);
        // 900 wide, so x 450 is the horizontal middle from which most drags start.
        slide.layout(0, 0, 900, 100);
        slide.setOnSlideButtonListener(new SlideButton.OnSlideButtonListener() {
            @Override public void onRight() { calls.add("right"); }
            @Override public void onLeft() { calls.add("left"); }
            @Override public void onDown() { calls.add("down"); }
            @Override public void onTip() { calls.add("tip"); }
        });
        drag(slide, 450, 800);
        drag(slide, 450, 100);
        drag(slide, 450, 455);
        drag(slide, 450, 600);
        drag(slide, 100, 800);
        // The list is compared whole, so any extra, missing or reordered callback fails: the drags
        // go 350 right and 350 left from the middle, 5 and 150 right of it, and 700 right from x
        // 100.
        assertEquals(List.of("tip", "right", "tip", "left", "down", "tip"), calls);

        // The play icon moves with the knob.
        RectF[] drawn = new RectF[1];
        // Read before the touch and compared by identity with what draw receives, so draw must use
        // this same bitmap object.
        Bitmap play = (Bitmap) ReflectionHelpers.getField(slide, "play");
        touch(slide, MotionEvent.ACTION_DOWN, 450, 50);
        touch(slide, MotionEvent.ACTION_MOVE, 550, 50);
        // Only this drawBitmap overload is captured; if the icon went through another overload,
        // drawn[0] would stay null and the assertion below would throw.
        slide.draw(new Canvas(Bitmap.createBitmap(900, 100, Bitmap.Config.ARGB_8888)) {
            @Override public void drawBitmap(Bitmap bitmap, Rect src, RectF dst, Paint paint) {
                if (bitmap == play) drawn[0] = new RectF(dst);
            }
        });
        // No ACTION_UP was sent, so the knob is drawn mid-drag, its icon centred 100 px right of
        // 450 where the finger moved.
        assertEquals(450 + 100, drawn[0].centerX(), 0.01);

        slide.setOnPause();
        // The field is read again, since after setOnPause it must hold a bitmap made from
        // music_pause.
        assertEquals(R.mipmap.music_pause, shadowOf((Bitmap) ReflectionHelpers.getField(slide, "play")).getCreatedFromResId());
        slide.setOnPlay();
        assertEquals(R.mipmap.music_play, shadowOf((Bitmap) ReflectionHelpers.getField(slide, "play")).getCreatedFromResId());
    }

    @Test
    public void bottomPointDrawsOneDotAPageWithTheCurrentOneDark() {
        BottomPoint dots = new BottomPoint(activity);
        dots.setSize(4);
        dots.setNowOn(2);
        // EXACTLY specs pin the view at 400 by 40, matching the layout call, so the dot positions
        // below depend on no preferred size.
        dots.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY));
        dots.layout(0, 0, 400, 40);
        Canvas canvas = new Canvas(Bitmap.createBitmap(400, 40, Bitmap.Config.ARGB_8888));
        dots.draw(canvas);
        ShadowCanvas shadow = shadowOf(canvas);
        assertEquals(4, shadow.getCirclePaintHistoryCount());
        for (int i = 0; i < 4; i++) {
            // Four dots 40 apart at 140, 180, 220 and 260, whose middle is 200, half the width;
            // index 2 is the black one, so setNowOn counts from 0.
            assertEquals(140f + i * 40, shadow.getDrawnCircle(i).centerX, 0.01);
            assertEquals(i == 2 ? Color.BLACK : Color.GRAY, shadow.getDrawnCircle(i).paint.getColor());
        }
    }

    @Test
    public void selfCircleButtonTurnsClampsAndSwitchesOnAndOff() {
        SelfCircleButton dial = new SelfCircleButton(activity);
        // 400 square, so the centre is (200, 200) and the touches below are 100 px above, right of
        // and below it.
        dial.layout(0, 0, 400, 400);
        dial.setOnSelfCircleButtonListener(new SelfCircleButton.OnSelfCircleButtonListener() {
            @Override public void onCircleChange(int i) { calls.add("change " + i); }
            @Override public void onOnOffChange(boolean onOff, float angle) { calls.add("onOff " + onOff + " " + angle); }
            @Override public void onSwitch(boolean onOff) { calls.add("switch " + onOff); }
        });
        dial.setSweepAngle(90);
        touch(dial, MotionEvent.ACTION_DOWN, 200, 100);
        touch(dial, MotionEvent.ACTION_MOVE, 300, 200);
        // Values are the sweep as a percentage of 360: the down reports the 90 set just before as
        // 25, and the quarter turn clockwise from top to right adds 90 for 180, reported as 50.
        assertEquals(List.of("change 25", "change 50"), calls);
        // A touch on the centre turns nothing, and the dial still turns after it.
        calls.clear();
        touch(dial, MotionEvent.ACTION_DOWN, 200, 200);
        touch(dial, MotionEvent.ACTION_MOVE, 300, 200);
        touch(dial, MotionEvent.ACTION_MOVE, 200, 300);
        // The centre touch reports 50, the move from the centre to the right reports 50 again with
        // no turn, and right to bottom is a further quarter turn: 270 of 360 gives 75.
        assertEquals(List.of("change 50", "change 50", "change 75"), calls);

        dial.setSweepAngle(400);
        // Set above the range, the sweep is held at 360; added far below it, the sweep is held at
        // 0.
        assertEquals(360f, (float) ReflectionHelpers.getField(dial, "mSweepAngle"), 0.01);
        dial.addSweepAngle(-1000);
        assertEquals(0f, (float) ReflectionHelpers.getField(dial, "mSweepAngle"), 0.01);

        calls.clear();
        dial.setSweepAngle(120);
        dial.ChangeOnOff(false, 0);
        dial.ChangeOnOff(true, 10);
        dial.ChangeOnOff(false, 0);
        touch(dial, MotionEvent.ACTION_DOWN, 200, 100);
        touch(dial, MotionEvent.ACTION_MOVE, 300, 200);
        // Switching on reports 120, the current sweep, though 10 is passed; while off the down
        // reports 0, and the quarter turn gives 25 and switches the dial on.
        assertEquals(List.of("onOff false 0.0", "onOff true 120.0", "onOff false 0.0", "change 0", "change 25", "switch true"), calls);
        assertTrue((Boolean) ReflectionHelpers.getField(dial, "switche"));
    }
}
