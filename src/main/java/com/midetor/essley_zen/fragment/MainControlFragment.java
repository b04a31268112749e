/*
 * Drives the headset's main screen: three mode buttons (ambient, off, ANC), a circular volume
 * control and previous/play/next music buttons. Mode taps send SET commands through BLManager and
 * highlight the chosen button at once, while GET replies arriving in receiveCommandListener
 * re-sync the highlight from the device. The circle and the hardware volume keys both write the
 * system music stream volume through AudioManager. Music keys go through a bound
 * MusicNotificationListenerService, whose RemoteController callbacks keep isPlaying and
 * isPlayerAvailable current, so the play button can send the right key.
 */
package com.midetor.essley_zen.fragment;

import android.app.AlertDialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.media.RemoteController;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.NotificationManagerCompat;

import com.garvolin.library.util.LogUtil;
import com.midetor.essley_zen.R;
import com.midetor.essley_zen.base.BaseActivity;
import com.midetor.essley_zen.base.BaseFragment;
import com.midetor.essley_zen.service.MusicNotificationListenerService;
import com.midetor.essley_zen.util.VersionUtil;
import com.midetor.essley_zen.view.SelfCircleButton;
import com.midetor.spplibrary.BLManager;
import com.midetor.spplibrary.Command;
import com.midetor.spplibrary.CommandUtil;

/**
 * 主界面fragment
 */
public class MainControlFragment extends BaseFragment implements View.OnClickListener {
    /**
     * 底部三按扭
     */
    private ImageButton mAmbient, mOFF, mAnc;
    /**
     * 底部按扭文字
     */
    private TextView mAmbientText, mOFFText, mAncText;
    /**
     * 开启时按扭文字颜色
     */
    private int colorOn = Color.parseColor("#14afc8");
    /**
     * 关闭时按扭文字颜色
     */
    private int colorOff = Color.parseColor("#b3b3b3");

    /**
     * 自定义圆
     */
    private SelfCircleButton selfCircle;
    /**
     * 系统音量管理器
     */
    private AudioManager mAudioManager;
    /**
     * 最大音量
     */
    private int maxVolume;
    /**
     * 上一曲，下一曲，播放按扭
     */
    private RelativeLayout musicPre, musicPlay, musicNext;

    /**
     * 上一曲图标
     */
    private ImageButton ibMusicPre;
    /**
     * 播放暂停按扭
     */
    private ImageButton ibMusicPlay;
    /**
     * 下一曲播放按扭
     */
    private ImageButton ibMusicNext;
    /**
     * 上一曲按扭动画
     */
    private AnimationDrawable musicPreAnim;
    /**
     * 下一曲按扭动画
     */
    private AnimationDrawable musicNextAnim;

    /**
     * 当前主界面
     */
    private View tabview;
    /**
     * 自定义圆形按扭监听器
     */
    private SelfCircleButton.OnSelfCircleButtonListener listener = new SelfCircleButton.OnSelfCircleButtonListener() {
        // Switch events from the circle are ignored; only the angle and on/off callbacks change
        // the volume.
        @Override
        public void onSwitch(boolean status) {
        }

        @Override
        public void onCircleChange(int per) {
            // per is treated as a percentage of maxVolume with integer division, e.g. maxVolume 15
            // and per 40 gives 15*40/100 = 6.
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume * per / 100, 0);
        }

        @Override
        public void onOnOffChange(boolean status, float newOffAngle) {
            // Turning the circle on restores a volume from the stored off angle out of 360
            // degrees, e.g. 180 degrees with maxVolume 15 gives (int) 7.5 = 7; turning it off
            // mutes the stream by setting it to 0.
            if (status) {
                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) (maxVolume * newOffAngle / 360), 0);
            } else {
                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // tabview must be assigned before init(), because every findViewById in init reads from
        // it.
        tabview = inflater.inflate(R.layout.fragment_main_control, container, false);
        setHasOptionsMenu(true);
        init();
        return tabview;
    }

    /////////////////////////上一曲 下一曲 播放暂停--start///////////////////////////////

    private MusicNotificationListenerService mRCService;
    private ServiceConnection mConnection = new ServiceConnection() {
        // Called when the connection with the service is established
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Because we have bound to an explicit
            // service that is running in our own process, we can
            // cast its IBinder to a concrete class and directly access it.
            MusicNotificationListenerService.RCBinder binder = (MusicNotificationListenerService.RCBinder) service;
            // mRCService is assigned here before the update listener is registered, so
            // isPlayerAvailable can only become true once the service reference exists.
            mRCService = binder.getService();
            // The listener is attached after registerRemoteController, so playback callbacks reach
            // this fragment.
            mRCService.registerRemoteController();
            mRCService.setExternalClientUpdateListener(mExternalClientUpdateListener);
        }

        // Called when the connection with the service disconnects unexpectedly
        public void onServiceDisconnected(ComponentName className) {
        }
    };

    /**
     * Set only by onClientChange; while false, the music buttons open a music player instead of
     * sending key events.
     */
    private boolean isPlayerAvailable = false;

    /**
     * Implementation of the external the IRemoteControlClient APIs
     */
    RemoteController.OnClientUpdateListener mExternalClientUpdateListener = new RemoteController.OnClientUpdateListener() {

        // The single-argument state and transport-flag callbacks are left empty; the play icon is
        // driven only by the four-argument state callback below.
        @Override
        public void onClientPlaybackStateUpdate(int state) {
        }
        @Override
        public void onClientTransportControlUpdate(int transportControlFlags) {
        }

        @Override
        public void onClientPlaybackStateUpdate(int state, long stateChangeTimeMs, long currentPosMs, float speed) {

            // Only PAUSED and PLAYING change the icon and isPlaying; any other state leaves both
            // as they were.
            if (state == RemoteControlClient.PLAYSTATE_PAUSED) {
                ibMusicPlay.setImageResource(R.mipmap.music_play);
                isPlaying = false;
            }
            if (state == RemoteControlClient.PLAYSTATE_PLAYING) {
                ibMusicPlay.setImageResource(R.mipmap.music_pause);
                isPlaying = true;
            }


        }

        @Override
        public void onClientChange(boolean clearing) {
            // clearing is true when the remote client goes away, so a player counts as available
            // only while a client is attached.
            isPlayerAvailable = !clearing;
        }

        @Override
        public void onClientMetadataUpdate(RemoteController.MetadataEditor metadataEditor) {
            // Metadata is only logged; missing strings print as "null" and a missing duration as
            // -1.
            LogUtil.d(metadataEditor.getString(MediaMetadataRetriever.METADATA_KEY_ARTIST, "null")
                            + "-" + metadataEditor.getString(MediaMetadataRetriever.METADATA_KEY_ALBUM, "null")
                            + "-" + metadataEditor.getString(MediaMetadataRetriever.METADATA_KEY_TITLE, "null")
                            + "-" + metadataEditor.getLong(MediaMetadataRetriever.METADATA_KEY_DURATION, -1)
            );
        }

    };

    /**
     * Read by changeMusic to choose between the PAUSE and PLAY key, so the play button toggles
     * based on the last reported state.
     */
    private boolean isPlaying = false;


    /**
     * command selects the action: 1 previous, 2 play/pause toggle, 3 next, and any other value
     * does nothing.
     */
    private void changeMusic(int command) {
        // Key events need KitKat or later and this package listed among the enabled notification
        // listeners; otherwise a dialog offers to open the listener settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && checkNotificationListenerServiceEnabled()) {
            if (isPlayerAvailable) {
                switch (command) {
                    case 1:
                        mRCService.sendMusicKeyEvent(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
                        break;
                    case 2:
                        if (isPlaying) {
                            mRCService.sendMusicKeyEvent(KeyEvent.KEYCODE_MEDIA_PAUSE);
                        } else {
                            mRCService.sendMusicKeyEvent(KeyEvent.KEYCODE_MEDIA_PLAY);
                        }


                        break;
                    case 3:
                        mRCService.sendMusicKeyEvent(KeyEvent.KEYCODE_MEDIA_NEXT);
                        break;
                    default:
                        break;
                }

            } else {
                // With no attached player the system music-player intent is started; a failure to
                // resolve it is caught and printed, and the exit broadcast below is sent either
                // way.
                try {
                    startActivity(new Intent(MediaStore.INTENT_ACTION_MUSIC_PLAYER));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Broadcasts BaseActivity.EXITACTION after trying to open the player.
                getActivity().sendBroadcast(new Intent(BaseActivity.EXITACTION));
            }
        } else {
            AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
            dialog.setTitle("说明");
            dialog.setMessage("需获取通知权限");
            dialog.setPositiveButton("设置", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int which) {
                    d.dismiss();
                    startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
                }
            });
            dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            dialog.create();
            dialog.show();
        }
    }

    /**
     * The permission check is a membership test on the packages the system allows as notification
     * listeners.
     */
    private Boolean checkNotificationListenerServiceEnabled() {
        return NotificationManagerCompat.getEnabledListenerPackages(getContext())
                .contains(getActivity().getPackageName());
    }


    /**
     * Payload byte value that marks a mode as on in GET replies.
     */
    byte on = 0x01;

    @Override
    public void receiveCommandListener(Command command) {
        if (command != null) {
            if (command.getPayload() != null) {
                // Only state replies are handled here: GET_AMBIENT_CONTROL drives the ambient flag
                // and GET_ANC_CONTROL the ANC flag. Any other command id leaves the buttons
                // unchanged.
                if (command.getCommandId() == CommandUtil.GET_AMBIENT_CONTROL || command.getCommandId() == CommandUtil.GET_ANC_CONTROL) {
                    // The state byte is at payload index 1, so a payload shorter than two bytes
                    // counts as off.
                    if (command.getCommandId() == CommandUtil.GET_AMBIENT_CONTROL) {
                        if (command.getPayload().length > 1 && command.getPayload()[1] == on) {
                            setBottomView(1);
                            ambientSt = true;
                        } else {
                            ambientSt = false;
                        }
                    } else if (command.getCommandId() == CommandUtil.GET_ANC_CONTROL) {
                        if (command.getPayload().length > 1 && command.getPayload()[1] == on) {
                            setBottomView(3);
                            ancSt = true;
                        } else {
                            ancSt = false;
                        }
                    }
                    // Off is highlighted only when both flags are false; e.g. an ambient reply
                    // with 0x01 followed by an ANC reply with 0x00 keeps ambient highlighted,
                    // because ambientSt stays true.
                    if (!ambientSt && !ancSt) {
                        setBottomView(2);
                    }

                }
            }

        }
    }

    private boolean ambientSt;//环境音状态
    private boolean ancSt;//降噪状态

    /**
     * 实例化控件
     */
    private void init() {
        // A pending version update shows its dialog each time the view is built.
        if(VersionUtil.shouldUpdate){
            VersionUtil.loadNewVersionAlertDiaLog(getContext());
        }
        selfCircle = tabview.findViewById(R.id.selfCircle);
        selfCircle.setOnSelfCircleButtonListener(listener);
        mAmbient = tabview.findViewById(R.id.ambient);
        mOFF = tabview.findViewById(R.id.offAll);
        mAnc = tabview.findViewById(R.id.anc);
        musicPre = tabview.findViewById(R.id.rlMusicPre);
        musicPlay = tabview.findViewById(R.id.rlMusicPlay);
        musicNext = tabview.findViewById(R.id.rlMusicNext);
        ibMusicPlay = tabview.findViewById(R.id.ibMusicPlay);
        ibMusicPre = tabview.findViewById(R.id.ibMusicPre);
        ibMusicNext = tabview.findViewById(R.id.ibMusicNext);
        // Both icons must be animation drawables in the layout, or these casts throw when the view
        // is created.
        musicPreAnim = (AnimationDrawable) ibMusicPre.getDrawable();
        musicNextAnim = (AnimationDrawable) ibMusicNext.getDrawable();

        musicPre.setOnClickListener(this);
        musicPlay.setOnClickListener(this);
        musicNext.setOnClickListener(this);


        mAmbient.setOnClickListener(this);
        mOFF.setOnClickListener(this);
        mAnc.setOnClickListener(this);
        mAmbientText = tabview.findViewById(R.id.ambient_text);
        mOFFText = tabview.findViewById(R.id.offAll_text);
        mAncText = tabview.findViewById(R.id.anc_text);
        mAudioManager = (AudioManager) getActivity().getSystemService(Service.AUDIO_SERVICE);
        maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // The circle starts at the current volume mapped to 0..360 degrees, e.g. volume 6 of 15
        // gives 6*360/15 = 144.
        selfCircle.setSweepAngle(mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC) * 360 / maxVolume);
        // Binding here means the service connection is tied to view creation and released in
        // onDestroy.
        registerMusicListener();


        // Asks the device for the current ambient state so the bottom buttons can reflect it once
        // the reply arrives.
        BLManager.getInstance().sendComand(CommandUtil.GET_AMBIENT_CONTROL, "");
        BLManager.getInstance().sendComand(CommandUtil.GET_AMBIENT_CONTROL, "");
    }

    private void registerMusicListener() {
        // BIND_AUTO_CREATE starts the service if it is not already running.
        getActivity().bindService(new Intent(getContext(), MusicNotificationListenerService.class), mConnection, Context.BIND_AUTO_CREATE);
    }


    /////////////////////////上一曲 下一曲 播放暂停--end///////////////////////////////


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys are consumed here and return true so the system volume dialog is not shown;
        // any other key is passed to the root view.
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC) < maxVolume) {
                    // Each step moves the circle by 360/maxVolume degrees, e.g. 24 degrees for a
                    // maximum of 15, and the stream by one unit, only while below the maximum.
                    selfCircle.addSweepAngle(360 / maxVolume);
                    mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                            mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC) + 1, 0);
                }
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                // Lowering stops at 0, so the circle and the stream never go below zero through
                // this key.
                if (mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC) > 0) {
                    selfCircle.addSweepAngle(-360 / maxVolume);
                    mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                            mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC) - 1, 0);

                }
                return true;
            case KeyEvent.KEYCODE_VOLUME_MUTE:
                // Mute toggles the music stream without changing the circle's angle.
                mAudioManager.adjustSuggestedStreamVolume(AudioManager.ADJUST_TOGGLE_MUTE,
                        AudioManager.STREAM_MUSIC, 0);
                return true;
        }
        return getView().onKeyDown(keyCode, event);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both states are queried on every resume so the highlighted mode follows changes made
        // while the screen was hidden.
        BLManager.getInstance().sendComand(CommandUtil.GET_AMBIENT_CONTROL, "");
        BLManager.getInstance().sendComand(CommandUtil.GET_ANC_CONTROL, "");
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the bindService call in registerMusicListener made during view creation.
        getActivity().unbindService(mConnection);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        // Mode buttons highlight immediately without waiting for the device reply; the next GET
        // reply may change the highlight again.
        switch (v.getId()) {
            case R.id.ambient:
                BLManager.getInstance().sendComand(CommandUtil.SET_AMBIENT_CONTROL, new byte[]{0x01});
                setBottomView(1);

                break;
            case R.id.offAll:
                // Off clears both modes: SET_AMBIENT_CONTROL is sent with 0 as well as SET_ANC_CONTROL.
                BLManager.getInstance().sendComand(CommandUtil.SET_AMBIENT_CONTROL, new byte[]{0x00});
                BLManager.getInstance().sendComand(CommandUtil.SET_ANC_CONTROL, new byte[]{0x00});
                setBottomView(2);
                break;
            case R.id.anc:
                BLManager.getInstance().sendComand(CommandUtil.SET_ANC_CONTROL, new byte[]{0x01});
                setBottomView(3);

                break;
            case R.id.rlMusicPre:
                // Stopping before starting rewinds the animation, so repeated taps replay it from
                // the first frame.
                musicPreAnim.stop();
                musicPreAnim.start();
                changeMusic(1);
                break;
            case R.id.rlMusicPlay:
                changeMusic(2);
                break;
            case R.id.rlMusicNext:
                musicNextAnim.stop();
                musicNextAnim.start();
                changeMusic(3);
                break;
            default:
                break;
        }
    }

    /**
     * type 1 highlights ambient, 2 off and 3 ANC; exactly one icon and label is lit for these
     * values, and any other value dims all three.
     */
    private void setBottomView(int type) {
        mAmbient.setImageResource(type == 1 ? R.mipmap.ambient_color : R.mipmap.ambient);
        mOFF.setImageResource(type == 2 ? R.mipmap.off_color : R.mipmap.off);
        mAnc.setImageResource(type == 3 ? R.mipmap.anc_color : R.mipmap.anc);
        mAmbientText.setTextColor(type == 1 ? colorOn : colorOff);
        mOFFText.setTextColor(type == 2 ? colorOn : colorOff);
        mAncText.setTextColor(type == 3 ? colorOn : colorOff);
    }

}
