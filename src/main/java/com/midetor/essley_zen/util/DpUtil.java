/*
 * Converts dp to pixels, rounded to the nearest pixel: 10 dp at density 2.75 gives (int) 28.0,
 * which is 28.
 */
package com.midetor.essley_zen.util;

import android.content.Context;

public class DpUtil {

    public static int dp2px(Context context, float dpValue) {
        return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
