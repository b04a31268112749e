/*
 * Follows app start from the splash screen to the main screen. It also covers the new-version
 * alert, a refused location permission, and a version check against a server that never answers.
 * The shared startToMainScreen path is also used by the other screen tests, so its order must
 * hold: StartActivity, then DisconnectActivity with the splash finishing, then AdvertActivity once
 * the link is up. Static state such as VersionUtil.API_VERSION_URL and VersionUtil.shouldUpdate is
 * shared between tests, and the slow-server test restores the URL in a finally block.
 */
package com.midetor.essley_zen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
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

import java.net.InetAddress;
import java.net.ServerSocket;

/** Start, new-version alert, permissions, headphone link. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowConnectedAdapter.class)
public class StartTest {
    private final AppHost host = new AppHost();

    /** Starts the app with the headphone bonded and connected: splash, disconnected, main. */
    static Headphone startToMainScreen(AppHost host) throws Exception {
        // prepare returns the headphone the app will link to.
        Headphone headphone = AppHost.prepare();
        // The server reports version 1 here, unlike version 2 in the alert test.
        AppHost.server().appVersion = 1;
        Activity splash = host.launch();
        assertTrue(splash instanceof StartActivity);
        assertTrue(host.next() instanceof DisconnectActivity);
        // The splash finishes once the disconnected screen starts.
        assertTrue(splash.isFinishing());
        assertTrue(host.next() instanceof AdvertActivity);
        return headphone;
    }

    @Test
    public void startLinksToMainScreenAndLinkLossReturnsToDisconnected() throws Exception {
        Headphone headphone = startToMainScreen(host);
        assertEquals(2, BLManager.getInstance().getStatus());
        assertTrue(AppHost.describe(host.screen()).contains("降噪"));

        // Powering the headphone off sends the app back to the disconnected screen and resets
        // status to 0.
        headphone.powerOff();
        assertTrue(host.next() instanceof DisconnectActivity);
        assertEquals(0, BLManager.getInstance().getStatus());
    }

    @Test
    public void newerServerVersionShowsAlertThatOpensDownloadPageOrIsPutOff() throws Exception {
        ApiServer server = AppHost.server();
        // Version 2 from the server must set shouldUpdate and raise the alert.
        server.appVersion = 2;
        AppHost.grantPermissions();
        AppHost.bindableService();
        host.launch();
        AppHost.waitFor(() -> VersionUtil.shouldUpdate);
        Activity disconnected = host.next();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("发现新版本,是否立即更新?", shadowOf(alert).getMessage().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.waitFor(() -> true);
        Intent browser = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // Accepting opens a browser view of the server's zenAppDown/ page.
        assertEquals(server.url + "zenAppDown/", browser.getDataString());

        // A tap is no swipe.
        touch(disconnected, MotionEvent.ACTION_DOWN, 300);
        touch(disconnected, MotionEvent.ACTION_UP, 300);
        assertNull(shadowOf(AppHost.app()).getNextStartedActivity());
        // A move from x 300 to 200 is a 100 px leftward swipe, and it opens the main screen.
        swipe(disconnected, 300, 200);
        assertTrue(host.next() instanceof AdvertActivity);
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        // The main screen shows the alert again, and declining clears shouldUpdate.
        again.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.waitFor(() -> true);
        assertFalse(VersionUtil.shouldUpdate);
    }

    @Test
    public void refusedPermissionAsksWithRationaleAndDoesNotConnect() throws Exception {
        AppHost.server().appVersion = 1;
        Headphone.pair();
        AppHost.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Marks fine location as needing a rationale, so the app shows its explanation dialog.
        shadowOf(AppHost.app().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        host.launch();
        Activity disconnected = host.next();
        AppHost.waitFor(() -> true);
        // Advancing 500 ms of looper time lets the delayed rationale dialog appear.
        AppHost.idleFor(500);
        assertEquals("请通过权限的申请，否则功能无法正常使用",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Without the permission, the app must not link and must not start another screen.
        assertTrue(BLManager.getInstance().getStatus() != 2);
        assertNull(shadowOf(AppHost.app()).getNextStartedActivity());

        // The user refuses again on the permission screen, and isn't asked once more on return.
        AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.waitFor(() -> true);
        // Accepting the rationale requests fine location from the disconnected screen.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(disconnected).getLastRequestedPermission().requestedPermissions[0]);
        host.pauseAndResume();
        AppHost.waitFor(() -> true);
        // The same dialog is still the latest after resume, so no new prompt was shown.
        assertSame(rationale, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(BLManager.getInstance().getStatus() != 2);

        // The exit broadcast finishes the disconnected screen.
        AppHost.app().sendBroadcast(new Intent("action.exit"));
        AppHost.waitFor(() -> true);
        assertTrue(disconnected.isFinishing());
    }

    @Test
    public void versionCheckDoesNotHoldTheSplashWhileTheServerIsSlow() throws Exception {
        AppHost.prepare();
        String url = VersionUtil.API_VERSION_URL;
        // The socket takes connections on a free loopback port with a backlog of 1 but never
        // answers, so any request to it stalls.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            VersionUtil.API_VERSION_URL = "http://127.0.0.1:" + silent.getLocalPort() + "/";
            long start = System.currentTimeMillis();
            assertTrue(host.launch() instanceof StartActivity);
            // Launch must return within 4 s even though the version check gets no reply.
            assertTrue(System.currentTimeMillis() - start < 4000);
            assertTrue(host.next() instanceof DisconnectActivity);
        } finally {
            // The static URL is restored in any case, because later tests read it.
            VersionUtil.API_VERSION_URL = url;
        }
    }

    /**
     * A swipe is down, move, then up, all at y 100.
     */
    static void swipe(Activity activity, float fromX, float toX) {
        touch(activity, MotionEvent.ACTION_DOWN, fromX);
        touch(activity, MotionEvent.ACTION_MOVE, toX);
        touch(activity, MotionEvent.ACTION_UP, toX);
    }

    private static void touch(Activity activity, int action, float x) {
        long now = SystemClock.uptimeMillis();
        // Sent through the activity's dispatch, so the screen's own touch handling sees it, with
        // down and event time equal.
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, 100, 0));
    }
}
