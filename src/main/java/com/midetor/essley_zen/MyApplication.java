/*
 * On create, initializes APPLibrary with this application and then BLManager. On terminate, asks
 * BLManager to disconnect.
 */
package com.midetor.essley_zen;

import androidx.multidex.MultiDexApplication;

import com.garvolin.library.APPLibrary;
import com.midetor.spplibrary.BLManager;

public class MyApplication extends MultiDexApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        APPLibrary.getInstance().init(this, false);

        // 初始化BLManager
        BLManager.getInstance().init();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        BLManager.getInstance().disconnect();
    }

}
