/*
 * The system binds to the listener binder, while the app's own bind gets RCBinder and, through it,
 * this service. registerRemoteController() must run before any media key is sent. Player updates
 * then reach this service as its OnClientUpdateListener callbacks, and it passes them on to
 * whichever listener was set last.
 */
package com.midetor.essley_zen.service;

import android.content.Intent;
import android.media.AudioManager;
import android.media.RemoteController;
import android.os.Binder;
import android.os.IBinder;
import android.service.notification.NotificationListenerService;
import android.view.KeyEvent;

/**
 * Notification listener that, once the user has enabled it, lets the app follow and control the
 * active music player through RemoteController. The app's screens bind to it and get RCBinder.
 * Android grants a RemoteController the media sessions only when its listener is the enabled
 * notification listener itself, so the service is that listener.
 */
public class MusicNotificationListenerService extends NotificationListenerService
        implements RemoteController.OnClientUpdateListener {

    /**
     * Returned to every bind whose action is not the notification-listener one.
     */
    private final IBinder mBinder = new RCBinder();
    private RemoteController mRemoteController;
    private RemoteController.OnClientUpdateListener mExternalClientUpdateListener;

    public class RCBinder extends Binder {
        public MusicNotificationListenerService getService() {
            return MusicNotificationListenerService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The system binds with SERVICE_INTERFACE to deliver notifications.
        if (SERVICE_INTERFACE.equals(intent.getAction())) {
            return super.onBind(intent);
        }
        // Any other action, including an app bind with no action at all, gets RCBinder.
        return mBinder;
    }

    public void registerRemoteController() {
        // This service is both the context and the update listener. Each call makes and registers
        // a fresh controller and replaces the field.
        mRemoteController = new RemoteController(this, this);
        ((AudioManager) getSystemService(AUDIO_SERVICE)).registerRemoteController(mRemoteController);
    }

    public void setExternalClientUpdateListener(RemoteController.OnClientUpdateListener listener) {
        // Setting null stops the forwarding; updates are then dropped.
        mExternalClientUpdateListener = listener;
    }

    /**
     * Presses and releases the key on the active player.
     */
    public void sendMusicKeyEvent(int keyCode) {
        // mRemoteController is null until registerRemoteController() runs, so a key sent before
        // that throws NullPointerException.
        mRemoteController.sendMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        // Sending the down and the up events together makes one full press, for example a single
        // KEYCODE_MEDIA_NEXT.
        mRemoteController.sendMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    /**
     * Hands the player's updates on to the listener that was set, if any.
     */
    @Override
    public void onClientChange(boolean clearing) {
        if (mExternalClientUpdateListener != null) {
            mExternalClientUpdateListener.onClientChange(clearing);
        }
    }

    @Override
    public void onClientPlaybackStateUpdate(int state) {
        if (mExternalClientUpdateListener != null) {
            mExternalClientUpdateListener.onClientPlaybackStateUpdate(state);
        }
    }

    @Override
    public void onClientPlaybackStateUpdate(int state, long stateChangeTimeMs, long currentPosMs, float speed) {
        // The four-argument form carries the state-change time, the position and the speed that
        // the player reported.
        if (mExternalClientUpdateListener != null) {
            mExternalClientUpdateListener.onClientPlaybackStateUpdate(state, stateChangeTimeMs, currentPosMs, speed);
        }
    }

    @Override
    public void onClientTransportControlUpdate(int transportControlFlags) {
        if (mExternalClientUpdateListener != null) {
            mExternalClientUpdateListener.onClientTransportControlUpdate(transportControlFlags);
        }
    }

    @Override
    public void onClientMetadataUpdate(RemoteController.MetadataEditor metadataEditor) {
        // The editor is passed through as received; the receiving listener reads the metadata from
        // it.
        if (mExternalClientUpdateListener != null) {
            mExternalClientUpdateListener.onClientMetadataUpdate(metadataEditor);
        }
    }
}
