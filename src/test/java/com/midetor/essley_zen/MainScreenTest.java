/*
 * Exercises the main screen once the headphone is linked: the pager and its dots, the three
 * noise-mode buttons, the volume dial and keys, and the music keys. Setup reaches the screen, then
 * waits until the headphone has received query 0x02b1 and the early replies have been handled.
 * After that, each tap acts on a settled screen. Private view fields such as size, nowOn and
 * mSweepAngle are read by reflection to check drawn state. Music control depends on notification
 * access, so that test first grants access through the secure setting.
 */
package com.midetor.essley_zen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.session.MediaSessionManager;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ImageButton;

import androidx.viewpager.widget.ViewPager;

import com.midetor.essley_zen.activity.AdvertActivity;
import com.midetor.essley_zen.service.MusicNotificationListenerService;
import com.midetor.essley_zen.view.BottomPoint;
import com.midetor.essley_zen.view.SelfCircleButton;
import com.midetor.stubs.AppHost;
import com.midetor.stubs.Headphone;
import com.midetor.stubs.MusicPlayer;
import com.midetor.stubs.ShadowConnectedAdapter;
import com.midetor.stubs.ShadowMutingAudioManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

/** Pages and dots, noise modes, volume, music keys. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowConnectedAdapter.class, ShadowMutingAudioManager.class})
public class MainScreenTest {
    private final AppHost host = new AppHost();
    private Headphone headphone;
    private AdvertActivity main;

    @Before
    public void startToMainScreen() throws Exception {
        // The shared start path returns the linked headphone.
        headphone = StartTest.startToMainScreen(host);
        main = (AdvertActivity) host.screen();
        // The screen's first query must have reached the headphone before its replies can be
        // waited for.
        AppHost.waitFor(() -> headphone.received.contains(0x02b1));
        // The replies to the screen's first queries come in before the user taps.
        Thread.sleep(100);
        AppHost.waitFor(() -> true);
    }

    @Test
    public void pagesShowTheirDotAsTheyAreSwiped() throws Exception {
        ViewPager pager = main.findViewById(R.id.viewPager);
        BottomPoint dots = main.findViewById(R.id.bottomPoint);
        // Nine pages must pair with nine dots.
        assertEquals(9, pager.getAdapter().getCount());
        assertEquals(9, (int) ReflectionHelpers.getField(dots, "size"));
        pager.setCurrentItem(3);
        AppHost.waitFor(() -> true);
        // Moving to page 3 moves the lit dot to index 3.
        assertEquals(3, (int) ReflectionHelpers.getField(dots, "nowOn"));
        assertTrue(AppHost.describe(main).contains("广告 3"));
    }

    @Test
    public void modeButtonsSetTheHeadphoneAndFollowItsReplies() throws Exception {
        main.findViewById(R.id.ambient).performClick();
        // Tapping ambient sends the command and waits for the headphone's state rather than for
        // the tap alone.
        AppHost.waitFor(() -> headphone.ambient == 1);
        assertEquals(R.mipmap.ambient_color, image(R.id.ambient));
        main.findViewById(R.id.anc).performClick();
        AppHost.waitFor(() -> headphone.anc == 1);
        assertEquals(R.mipmap.anc_color, image(R.id.anc));
        // Turning on ANC returns the ambient icon to plain, so the screen shows only one mode as
        // active.
        assertEquals(R.mipmap.ambient, image(R.id.ambient));
        main.findViewById(R.id.offAll).performClick();
        // Off must clear both ANC and ambient on the headphone.
        AppHost.waitFor(() -> headphone.anc == 0 && headphone.ambient == 0);
        assertEquals(R.mipmap.off_color, image(R.id.offAll));

        headphone.ambient = 1;
        // The headphone changes on its own, and pause/resume must make the screen ask again and
        // show the reported mode.
        host.pauseAndResume();
        AppHost.waitFor(() -> image(R.id.ambient) == R.mipmap.ambient_color);
        assertEquals(R.mipmap.off, image(R.id.offAll));
    }

    private int image(int id) {
        // Reports the resource a button's image came from, which is how the coloured and plain
        // icons are told apart.
        return shadowOf(((ImageButton) main.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void dialAndVolumeKeysSetTheMusicVolume() {
        AudioManager audio = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
        SelfCircleButton dial = main.findViewById(R.id.selfCircle);
        int start = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        float angle = ReflectionHelpers.getField(dial, "mSweepAngle");
        // The dial's sweep is the volume on a 15-step scale of 360 degrees. For example, volume 5
        // gives 5*360/15 = 120 degrees.
        assertEquals(start * 360 / 15, angle, 0.01);

        // A quarter turn clockwise, from 12 to 3 o'clock.
        float cx = dial.getWidth() / 2f, cy = dial.getHeight() / 2f;
        // Down at 12 o'clock, 100 px above centre, then a move to 3 o'clock, 100 px right of
        // centre, adds 90 degrees.
        long now = SystemClock.uptimeMillis();
        dial.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, cx, cy - 100, 0));
        dial.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, cx + 100, cy, 0));
        // The dial turns its new angle into a whole percent. Starting at 120 degrees, (120+90)/3.6
        // = 58.3 gives 58. The volume is then 15*58/100 = 8 in integer division.
        int percent = (int) ((angle + 90) / 3.6f);
        assertEquals(15 * percent / 100, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        float before = ReflectionHelpers.getField(dial, "mSweepAngle");
        main.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(volume + 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // One volume-up key raises the stream by one step and the sweep by 24 degrees, which is
        // 360/15.
        assertEquals(before + 24, (float) ReflectionHelpers.getField(dial, "mSweepAngle"), 0.01);
        main.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(volume, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        main.onKeyDown(KeyEvent.KEYCODE_VOLUME_MUTE, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_MUTE));
        // The mute key must leave the music stream muted.
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void musicKeysReachTheActivePlayerOnceNotificationAccessIsGiven() throws Exception {
        main.findViewById(R.id.rlMusicPre).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // Without notification access, a music key asks for it first instead of sending anything.
        assertEquals("需获取通知权限", shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.waitFor(() -> true);
        // Accepting opens the notification-listener settings screen.
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(AppHost.app()).getNextStartedActivity().getAction());

        // Writing the listener service into the secure setting is what grants notification access
        // here.
        Settings.Secure.putString(AppHost.app().getContentResolver(), "enabled_notification_listeners",
                new ComponentName(AppHost.app(), MusicNotificationListenerService.class).flattenToString());
        // Opens a player with an active media session to receive the keys.
        MusicPlayer player = MusicPlayer.open();
        AppHost.waitFor(() -> true);
        main.findViewById(R.id.rlMusicPre).performClick();
        main.findViewById(R.id.rlMusicPlay).performClick();
        // The play icon follows the player's reported state, so the wait is on the icon, not the
        // tap.
        AppHost.waitFor(() -> image(R.id.ibMusicPlay) == R.mipmap.music_pause);
        main.findViewById(R.id.rlMusicPlay).performClick();
        AppHost.waitFor(() -> image(R.id.ibMusicPlay) == R.mipmap.music_play);
        main.findViewById(R.id.rlMusicNext).performClick();
        // The player must get previous, play, pause and next, in the order tapped.
        assertEquals(Arrays.asList(KeyEvent.KEYCODE_MEDIA_PREVIOUS, KeyEvent.KEYCODE_MEDIA_PLAY,
                KeyEvent.KEYCODE_MEDIA_PAUSE, KeyEvent.KEYCODE_MEDIA_NEXT), player.keys);
        // Android routes the sessions only to a RemoteController whose listener is the enabled service.
        Object service = ReflectionHelpers.getField(main.getSupportFragmentManager().getFragments().get(0), "mRCService");
        Object listener = ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(service, "mRemoteController"), "getUpdateListener");
        // The listener's class must match the enabled service component.
        assertEquals(new ComponentName(AppHost.app(), MusicNotificationListenerService.class), new ComponentName(AppHost.app(), listener.getClass()));

        // Removing all session controllers leaves no active player.
        shadowOf((MediaSessionManager) AppHost.app().getSystemService(Context.MEDIA_SESSION_SERVICE)).clearControllers();
        AppHost.waitFor(() -> true);
        assertFalse(main.isFinishing());
        main.findViewById(R.id.rlMusicPlay).performClick();
        AppHost.waitFor(() -> true);
        // With no player, play starts the system music player and the main screen finishes.
        assertEquals(MediaStore.INTENT_ACTION_MUSIC_PLAYER, shadowOf(AppHost.app()).getNextStartedActivity().getAction());
        assertTrue(main.isFinishing());
    }
}
