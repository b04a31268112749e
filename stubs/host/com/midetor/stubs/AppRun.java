package com.midetor.stubs;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The app's start under Robolectric, its host here: the headphone stand-in bonded and connected,
 * the web API stand-in behind BASE_URL, the permissions granted as the user would; then the
 * launcher activity and each screen the app opens by itself, printed with the texts it shows.
 * Run: mvn -q test -Dtest=AppRun -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowConnectedAdapter.class, ShadowMutingAudioManager.class})
public class AppRun {

    @Test
    public void run() throws Exception {
        AppHost.prepare();
        AppHost host = new AppHost();
        Activity screen = host.launch();
        System.out.println(AppHost.describe(screen));
        for (int i = 0; i < 2; i++) {
            screen = host.next();
            AppHost.waitFor(() -> true);
            System.out.println(AppHost.describe(screen));
        }
    }
}
