package com.midetor.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.session.ISessionController;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Binder;
import android.os.Process;
import android.view.KeyEvent;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the phone's music player, an app not rebuilt here: an active media session that
 * handles transport controls, takes the media keys sent to it and reports play and pause as its
 * playback state. Robolectric's own sessions drop every key, so its controller's binder is this.
 */
public class MusicPlayer {
    /** The key codes pressed on the player, in order. */
    public final List<Integer> keys = new CopyOnWriteArrayList<>();
    public final MediaController controller;
    private final Binder binder = new Binder();

    private MusicPlayer() {
        ISessionController session = (ISessionController) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ISessionController.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "asBinder": return binder;
                        case "getFlags": return (long) (MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
                        case "sendMediaButton": return press((KeyEvent) args[1]);
                        case "hashCode": return binder.hashCode();
                        case "equals": return proxy == args[0];
                        // Every other session call is dropped or answered with false, zero or
                        // null, where a real player's session would act on it or report its state.
                        default: return method.getReturnType() == boolean.class ? false
                                : method.getReturnType().isPrimitive() && method.getReturnType() != void.class ? 0 : null;
                    }
                });
        controller = new MediaController(AppHost.app(), new MediaSession.Token(Process.myUid(), session));
    }

    /** Opens the player; it becomes the phone's active session. */
    public static MusicPlayer open() {
        MusicPlayer player = new MusicPlayer();
        shadowOf((MediaSessionManager) AppHost.app().getSystemService(Context.MEDIA_SESSION_SERVICE)).addController(player.controller);
        return player;
    }

    private boolean press(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            keys.add(event.getKeyCode());
            if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY || event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PAUSE) {
                int state = event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED;
                shadowOf(controller).executeOnPlaybackStateChanged(new PlaybackState.Builder().setState(state, 0, 1).build());
            }
        }
        return true;
    }
}
