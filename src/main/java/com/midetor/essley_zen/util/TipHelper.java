/*
 * Starts and cancels device vibration through the system Vibrator service. Both Vibrate overloads
 * store the Vibrator in a static field that stop cancels, so stop needs an earlier Vibrate call.
 * virateCancle fetches the service afresh and needs none.
 */
package com.midetor.essley_zen.util;

import android.app.Activity;
import android.content.Context;
import android.os.Vibrator;

public class TipHelper {
    private static Vibrator vib;
    public static void Vibrate(final Activity activity, long milliseconds) {
        vib = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        vib.vibrate(milliseconds);
    }
    /**
     *
     * @param activity
     * @param pattern
     *            自定义震动模式 。数组中数字的含义依次是[静止时长，震动时长，静止时长，震动时长。。。]时长的单位是毫秒
     * @param isRepeat
     *            是否反复震动，如果是true，反复震动，如果是false，只震动一次
     */
    public static void Vibrate(final Activity activity, long[] pattern, boolean isRepeat) {
        vib = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        // The second argument is a repeat index into pattern. With 1, playback loops from the
        // first vibration entry, skipping the initial pause. With -1, the pattern plays once.
        vib.vibrate(pattern, isRepeat ? 1 : -1);
    }

    public static void stop(){
        vib.cancel();
    }

    public static void virateCancle(Activity activity){
        Vibrator vibrator = (Vibrator)activity.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.cancel();
    }

}
