/*
 * Shows short toasts through one shared Toast, cancelling the previous one first so that rapid
 * calls replace it rather than queue up.
 */
package com.garvolin.library.util;

import android.widget.Toast;

import com.garvolin.library.APPLibrary;

public class ToastUtil {

    private static Toast toast;

    /**
     *   快速统一Toast提示
     */
    public static void show(String content) {

        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(APPLibrary.getInstance().getContext(), content, Toast.LENGTH_SHORT);
        toast.show();
    }
}
