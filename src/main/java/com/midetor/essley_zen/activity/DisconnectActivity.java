/*
 * Screen that moves on to AdvertActivity when sppConnectedA is called or when the user swipes
 * left, and at init shows the new-version dialog if VersionUtil flags one. Swipe detection records
 * the touch-down point, keeps the latest move position and compares the horizontal offset on
 * release.
 */
package com.midetor.essley_zen.activity;

import android.content.Intent;
import android.view.MotionEvent;

import com.garvolin.library.APPLibrary;
import com.midetor.essley_zen.R;
import com.midetor.essley_zen.base.BaseActivity;
import com.midetor.essley_zen.util.VersionUtil;
import com.midetor.spplibrary.Command;

/**
 *   断链页
 */
public class DisconnectActivity extends BaseActivity {
    private float mPosX;
    private float mPosY;
    private float mCurPosX;
    private float mCurPosY;

    @Override
    public int getLayoutId() {
        return R.layout.activity_disconnect;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // The result for the permission request is consumed here and not forwarded to the base
            // class.
            case ACTION_REQUEST_PERMISSIONS:
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    public void init() {

        // The dialog appears only if the static flag is already true when init runs.
        if(VersionUtil.shouldUpdate){
            VersionUtil.loadNewVersionAlertDiaLog(DisconnectActivity.this);
        }
    }

    @Override
    public void receiveCommandA(Command command) {

    }

    @Override
    public void sppConnectedA(String name, String address) {
        // Each connection report starts AdvertActivity again, and this screen is not finished.
        startActivity(new Intent(APPLibrary.getInstance().getContext(), AdvertActivity.class));
    }

    @Override
    public void sppDisconnectedA() {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mPosX = ev.getX();
                mPosY = ev.getY();
                // A tap without a move ends where it began, not at an earlier gesture's last move.
                mCurPosX = mPosX;
                break;
            // A release more than 25 pixels left of the down point opens AdvertActivity. For
            // example, down at x=300 with the last move at x=250 gives -50, a left swipe. Right
            // swipes and shorter moves do nothing.
            case MotionEvent.ACTION_UP:
                // 根据X轴坐标的增量来判断左右滑动
                if (Math.abs(mCurPosX - mPosX) > 25 && mCurPosX - mPosX > 0) {
                    // 从左向右，向右滑动
                }
                if (Math.abs(mCurPosX - mPosX) > 25 && mCurPosX - mPosX < 0) {
                    // 从右向左，向左滑动
                    startActivity(new Intent(APPLibrary.getInstance().getContext(), AdvertActivity.class));
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Only the latest move is kept, so the release compares the final position with
                // the down point.
                mCurPosX = ev.getX();
                mCurPosY = ev.getY();
                break;
        }

        // Returning true without calling super consumes every touch, so the views of this screen
        // never receive touch events.
        return true;
    }
}
