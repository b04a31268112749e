package com.midetor.essley_zen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.midetor.essley_zen.activity.AdvertActivity;
import com.midetor.essley_zen.activity.DisconnectActivity;
import com.midetor.essley_zen.activity.StartActivity;
import com.midetor.essley_zen.util.VersionUtil;
import com.midetor.spplibrary.BLManager;
import com.midetor.stubs.ApiServer;
import com.midetor.stubs.AppHost;
import com.midetor.stubs.Headphone;
import com.midetor.stubs.ShadowConnectedAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 1 to 4: start, new-version alert, permissions, headphone link. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowConnectedAdapter.class)
public class StartTest {
    private final AppHost host = new AppHost();

    /** Starts the app with the headphone bonded and connected: splash, disconnected, main. */
    static Headphone startToMainScreen(AppHost host) throws Exception {
        Headphone headphone = AppHost.prepare();
        AppHost.server().appVersion = 1;
        assertTrue(host.launch() instanceof StartActivity);
        assertTrue(host.next() instanceof DisconnectActivity);
        assertTrue(host.next() instanceof AdvertActivity);
        return headphone;
    }

    @Test
    public void startLinksToMainScreenAndLinkLossReturnsToDisconnected() throws Exception {
        Headphone headphone = startToMainScreen(host);
        assertEquals(2, BLManager.getInstance().getStatus());
        assertTrue(AppHost.describe(host.screen()).contains("降噪"));

        headphone.powerOff();
        assertTrue(host.next() instanceof DisconnectActivity);
        assertEquals(0, BLManager.getInstance().getStatus());
    }

    @Test
    public void newerServerVersionShowsAlertThatOpensDownloadPageOrIsPutOff() throws Exception {
        ApiServer server = AppHost.server();
        server.appVersion = 2;
        AppHost.grantPermissions();
        AppHost.bindableService();
        host.launch();
        Activity disconnected = host.next();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("发现新版本,是否立即更新?", shadowOf(alert).getMessage().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.waitFor(() -> true);
        Intent browser = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(server.url + "zenAppDown/", browser.getDataString());

        swipe(disconnected, 300, 200);
        assertTrue(host.next() instanceof AdvertActivity);
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        again.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.waitFor(() -> true);
        assertFalse(VersionUtil.shouldUpdate);
    }

    @Test
    public void refusedPermissionAsksWithRationaleAndDoesNotConnect() throws Exception {
        AppHost.server().appVersion = 1;
        Headphone.pair();
        AppHost.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(AppHost.app().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        host.launch();
        Activity disconnected = host.next();
        AppHost.waitFor(() -> true);
        AppHost.idleFor(500);
        assertEquals("请通过权限的申请，否则功能无法正常使用",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(BLManager.getInstance().getStatus() != 2);
        assertNull(shadowOf(AppHost.app()).getNextStartedActivity());

        AppHost.app().sendBroadcast(new Intent("action.exit"));
        AppHost.waitFor(() -> true);
        assertTrue(disconnected.isFinishing());
    }

    static void swipe(Activity activity, float fromX, float toX) {
        long now = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, toX, 100, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, toX, 100, 0));
    }
}
