/*
 * A lazily created singleton keeps the application context and the debug flag that init() stores,
 * and screenW is a static copy of the display width taken at the same moment. Until init() runs,
 * getContext() returns null, isDebug() returns false and screenW stays 0.
 */
package com.garvolin.library;

import android.app.Application;
import android.content.Context;

/**
 * Holds the application context for the shared utilities. init() must run in Application.onCreate.
 */
public class APPLibrary {

    /**
     * Screen width in px, the default size of the custom views.
     */
    public static int screenW;

    private static APPLibrary instance;
    private Context context;
    private boolean debug;

    public static synchronized APPLibrary getInstance() {
        if (instance == null) {
            instance = new APPLibrary();
        }
        return instance;
    }

    /**
     * debug turns LogUtil's output on.
     */
    public void init(Application application, boolean debug) {
        this.context = application;
        this.debug = debug;
        screenW = application.getResources().getDisplayMetrics().widthPixels;
    }

    public Context getContext() {
        return context;
    }

    public boolean isDebug() {
        return debug;
    }
}
