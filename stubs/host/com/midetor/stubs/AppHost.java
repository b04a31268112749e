package com.midetor.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garvolin.library.network.HttpConstants;
import com.midetor.essley_zen.service.MusicNotificationListenerService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The host's part of a run under Robolectric, as Android would play it: the web API stand-in
 * behind BASE_URL, the permissions the user grants, the manifest's launcher activity, and each
 * screen the app starts in turn.
 */
public class AppHost {
    private ActivityController<? extends Activity> current;

    /** Points BASE_URL at the web API stand-in, before any screen reads it. */
    public static ApiServer server() {
        ApiServer server = ApiServer.get();
        HttpConstants.BASE_URL = server.url;
        return server;
    }

    /**
     * What is in place before the user starts the app: the web API, the headphone bonded and
     * connected, the permissions granted as the user grants them, the service bindable.
     */
    public static Headphone prepare() throws Exception {
        server();
        Headphone headphone = Headphone.pair();
        grantPermissions();
        bindableService();
        return headphone;
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Android hands a bound service's binder to the client; Robolectric needs to be given it.
     */
    public static MusicNotificationListenerService bindableService() {
        ServiceController<MusicNotificationListenerService> service = Robolectric.buildService(MusicNotificationListenerService.class).create();
        Intent bind = new Intent(app(), MusicNotificationListenerService.class);
        // The service is created here once and its binder registered up front, whereas Android
        // creates a service only when a client first binds to it.
        shadowOf(app()).setComponentNameAndServiceForBindService(bind.getComponent(), service.get().onBind(bind));
        return service.get();
    }

    /** The user grants what the app asks for, but for the permissions refused. */
    public static void grantPermissions(String... refused) throws Exception {
        String[] asked = app().getPackageManager()
                .getPackageInfo(app().getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        for (String permission : asked) {
            if (!Arrays.asList(refused).contains(permission)) {
                // Each permission is granted outright, with no request dialog shown as Android
                // would show for dangerous permissions.
                shadowOf(app()).grantPermissions(permission);
            }
        }
    }

    /** Starts the manifest's launcher activity. */
    public Activity launch() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName());
        ResolveInfo info = app().getPackageManager().queryIntentActivities(main, 0).get(0);
        return open(main.setClassName(app(), info.activityInfo.name));
    }

    /** Opens the screen the app started last, pausing the one before it; null if none. */
    public Activity follow() throws Exception {
        Intent next = shadowOf(app()).getNextStartedActivity();
        return next == null ? null : open(next);
    }

    /** Waits for the next screen the app starts, and opens it. */
    public Activity next() throws InterruptedException {
        Activity[] next = new Activity[1];
        waitFor(() -> {
            idleFor(100);
            try {
                next[0] = follow();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return next[0] != null;
        });
        return next[0];
    }

    @SuppressWarnings("unchecked")
    private Activity open(Intent intent) throws Exception {
        ActivityController<? extends Activity> before = current;
        if (before != null) {
            before.pause();
        }
        // The intent's launch flags are not looked at, so a screen is built anew each time, where
        // Android might reuse, clear or reorder one.
        current = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup();
        if (before != null) {
            before.stop();
        }
        return current.get();
    }

    /** The user leaves the screen and comes back to it. */
    public void pauseAndResume() {
        // No instance state is saved on the way, unlike Android, which saves it when a screen
        // stops.
        current.pause().stop().restart().start().resume();
    }

    public Activity screen() {
        return current.get();
    }

    /** Lets the main looper and the app's threads run until done holds, for at most 10 s. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
        }
    }

    /** Runs the main looper's clock ahead. */
    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The texts a person sees: the screen's, then the open dialog's. */
    public static String describe(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        String text = activity.getClass().getSimpleName() + ": " + String.join(" | ", texts);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            texts.clear();
            collect(dialog.getWindow().getDecorView(), texts);
            text += "\n  dialog: " + String.join(" | ", texts);
        }
        return text;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
