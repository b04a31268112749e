package com.midetor.essley_zen.activity;

import android.content.Intent;
import android.os.Handler;

import com.garvolin.library.APPLibrary;
import com.midetor.essley_zen.R;
import com.midetor.essley_zen.base.BaseActivity;
import com.midetor.essley_zen.util.VersionUtil;
import com.midetor.spplibrary.Command;

/**
 *   Splash activity
 */
public class StartActivity extends BaseActivity {
    private Handler handler;

    @Override
    public int getLayoutId() {
        return R.layout.activity_start;
    }

    /**
     * The version check is started before the delayed jump. The jump happens after 1000 ms
     * whatever the check returns.
     */
    @Override
    public void init() {
        //检查最新版本
        VersionUtil.checkVersion(StartActivity.this);

        // Handler() binds to the looper of the thread running init, so the delayed start runs on
        // that same thread.
        handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                delayToActivity();
            }
        },1000);

    }

    @Override
    public void receiveCommandA(Command command) {

    }

    @Override
    public void sppConnectedA(String name, String address) {

    }

    @Override
    public void sppDisconnectedA() {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Leaving the splash within the second cancels the jump.
        handler.removeCallbacksAndMessages(null);
    }

    public void delayToActivity() {
        startActivity(new Intent(APPLibrary.getInstance().getContext(), DisconnectActivity.class));
        // The splash is left behind, so back on the next screen doesn't return to it.
        finish();
    }
}
