/*
 * Keeps one shared Bluetooth serial-link manager that wraps the default BluetoothAdapter and a
 * BluetoothService, and passes the service's handler messages on to a single
 * BluetoothStateListener. It also runs firmware upgrades. An UpgradeManager creates the upgrade
 * packets, this class frames and sends them as upgrade commands, and the device's acknowledgements
 * and VMU_PACKET events come back through MyHandler to move the upgrade forward. init() must run
 * before scanning, connecting or sending, and enableUpgrade(true) plus setUpgradeListener must
 * come before startUpgrade. State kept between calls includes mIsRWCPEnabled and whatever upgrade
 * state UpgradeManager holds.
 */
package com.midetor.spplibrary;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.garvolin.library.APPLibrary;
import com.garvolin.library.util.LogUtil;
import com.midetor.spplibrary.upgrade.UpgradeError;
import com.midetor.spplibrary.upgrade.UpgradeManager;
import com.midetor.spplibrary.upgrade.UpgradeMsg;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Set;

public class BLManager {
    private String productId;
    /**
     * Created in init(). Until then getStatus() returns 4 and the send methods fail on a null
     * service.
     */
    private BluetoothService mService;
    private BluetoothAdapter mBtAdapter;
    /**
     * Passed to BluetoothService, which posts messages with what 1 (state change), 2 (command
     * response) and 4 (event notification).
     */
    private MyHandler mHandler;
    private BluetoothStateListener stateListener;

    /**
     * Replaces any earlier listener. Only one listener gets callbacks at a time.
     */
    public void setListner(BluetoothStateListener listner) {
        this.stateListener = listner;
    }

    /**
     * Clears the listener only if it is still this one, so a screen that has taken over keeps it.
     */
    public void removeListener(BluetoothStateListener listner) {
        if (stateListener == listner) {
            stateListener = null;
        }
    }


    private BLManager() {

    }

    private static BLManager blManager;

    /**
     * Created lazily. The method is synchronized so two threads that call it first at the same
     * moment still share one instance.
     */
    public static synchronized BLManager getInstance() {
        if (blManager == null) {
            blManager = new BLManager();
        }
        return blManager;
    }



    /**
     * Uses reflection to call the hidden BluetoothAdapter.getConnectionState. If the adapter
     * reports a connected profile, it goes through the bonded devices, asks each one through the
     * hidden isConnected, and opens the serial link to the first that answers true. Any reflection
     * or invoke failure, including one from a null adapter before init(), is caught and printed,
     * and no connection is made.
     */
    public void autoConnect() {
        // Nothing is done when a connection already exists.
        if (BluetoothService.STATE_CONNECTED == getStatus()) {
          return;
        }

        try {
            Method getConnectionState = BluetoothAdapter.class.getDeclaredMethod("getConnectionState", (Class[]) null);
            getConnectionState.setAccessible(true);
            int state = (int) getConnectionState.invoke(mBtAdapter, (Object[]) null);

            if (state == BluetoothProfile.STATE_CONNECTED) {
                Set<BluetoothDevice> devices = mBtAdapter.getBondedDevices();
                for (BluetoothDevice dev : devices) {

                    Method isConnected = BluetoothDevice.class.getDeclaredMethod("isConnected", (Class[]) null);
                    getConnectionState.setAccessible(true);
                    boolean isConnect= (boolean) isConnected.invoke(dev, (Object[]) null);
                    if (isConnect) {
                        mService.connect(dev.getAddress(), APPLibrary.getInstance().getContext());

                        return;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    /**
     * Does nothing before init(). The handler calls this when the link drops during an upgrade.
     */
    public void reconnectToDevice()
    {   if(mService!=null) mService.reconnectToDevice(APPLibrary.getInstance().getContext());
    }




    /**
     * The no-argument Handler binds to the calling thread's Looper, so this must run on a thread
     * that has one, such as the main thread. Calling it again replaces the adapter, handler and
     * service references.
     */
    public void init() {

        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        mHandler = new MyHandler();
        mService = new BluetoothService(mBtAdapter, mHandler);

    }

    /**
     * Returns false when there is no adapter, either before init() or on hardware without
     * Bluetooth.
     */
    public Boolean isEnable() {
        if (null == mBtAdapter) {
            return false;
        }
        return mBtAdapter.isEnabled();
    }

    public void openBluetooth(Activity activity) {
        if (!isEnable()) {
            // The calling activity gets request code 1000 in onActivityResult.
            activity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 1000);
        }
    }

    /**
     * Cancels discovery that is already running so a new one starts. Needs init() to have set
     * mBtAdapter.
     */
    public void startScan() {
        if (mBtAdapter.isDiscovering()) {
            mBtAdapter.cancelDiscovery();
        }
        mBtAdapter.startDiscovery();

    }

    public void stopScan() {
        mBtAdapter.cancelDiscovery();
    }

    public void disconnect() {
        if (mService != null) {
            mService.disconnect();
        }
    }

    public int getStatus() {
        if (mService != null) {
            return mService.getState();
        }
        return 4;
    }
    /**
     * The text is encoded with the platform default charset and framed by
     * CommandUtil.generateSendCommand.
     */
    public void  sendComand(int command,String conent)
    {
        LogUtil.d("发送指令："+command,conent);
        mService.sendData(CommandUtil.generateSendCommand(command, conent.getBytes()));
    }
    public void  sendComand(int command,byte[] bytes)
    {
        mService.sendData(CommandUtil.generateSendCommand(command, bytes));
    }


    /**
     * Uses the upgrade framing, generateUpgradeSendCommand, instead of the normal command framing.
     */
    public void  sendUpgradeComand(int command,byte[] bytes)
    {
        mService.sendData(CommandUtil.generateUpgradeSendCommand(command, bytes));
    }


    class MyHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // connection state changed
                case 1:
                    // arg1 STATE_NONE means disconnected and STATE_FAILED means the connect
                    // attempt failed. Other values are checked below.
                    if (msg.arg1 == BluetoothService.STATE_NONE) {

                        if (BLManager.getInstance().isUpgrading()) {
                            BLManager.getInstance().reconnectToDevice();
                        } else {
                            if (stateListener != null) {
                                stateListener.sppDisconnected();
                            }
                        }
                    }
                    if (msg.arg1 == BluetoothService.STATE_FAILED) {
                        if (stateListener != null) {
                            stateListener.sppConnectFailed();
                        }
                    }
                    switch (msg.arg1) {
                        case BluetoothService.STATE_CONNECTED:
                            // Back from a drop during an upgrade: it goes on from its resume point.
                            if (BLManager.getInstance().isUpgrading()) {
                                // Sends UPGRADE_CONNECT again. Because isUpgrading() is still
                                // true, its successful acknowledgement calls resumeUpgrade instead
                                // of startUpgrade.
                                BLManager.getInstance().onGaiaReady();
                            }
                            String deviceName = msg.getData().getString("device_name");
                            String deviceAddress = msg.getData().getString("device_address");
                            if (stateListener != null) {
                                stateListener.sppConnected(deviceName, deviceAddress);
                            }
                            break;
                    }

                    break;
                // command response
                case 2:
                    if (msg.obj == null) {
                        return;
                    }
                    Command cmd = (Command) msg.obj;
                    // Status 0 counts as success. Upgrade handling runs first, then the listener
                    // receives every command whatever its status.
                    if (cmd.getStatus() == 0) {

                        receiveSuccessfulAcknowledgement(cmd);
                    } else {
                        receiveUnsuccessfulAcknowledgement(cmd);
                    }
                    if (stateListener != null) {
                        stateListener.receiveCommand(cmd);
                    }


                    break;
                // event notification
                case 4:
                    // No null check here, unlike case 2, so a message with what 4 must carry a
                    // Command.
                    Command event_notifi = (Command) msg.obj;
                    // Only EVENT_NOTIFICATION is handled. Other notifications are dropped.
                    if (event_notifi.getCommandId() == CommandUtil.EVENT_NOTIFICATION) {
                        receiveEventNotification(event_notifi);
                    }

                    break;
            }
        }
    }


    private boolean enableUpgrade = false;
    /**
     * Largest upgrade payload size. It is trimmed in the UPGRADE_CONNECT acknowledgement when RWCP
     * is on.
     */
    private int mPayloadSizeMax = 254;
    /**
     * Set by setRWCPMode and by the GET_DATA_ENDPOINT_MODE reply. It is reset to false when
     * SET_DATA_ENDPOINT_MODE fails.
     */
    private boolean mIsRWCPEnabled;
    private UpgradeManager mUpgradeGaiaManager;


    /**
     * These bytes are the payload of SET_DATA_ENDPOINT_MODE and are compared with the reply to
     * GET_DATA_ENDPOINT_MODE.
     */
    private static final class TransferModes {

        private static final byte MODE_NONE = 0;
        private static final byte MODE_RWCP = 1;
    }



    /**
     * Throws NullPointerException unless enableUpgrade(true) has created the upgrade manager.
     */
    public void sendConfirmation(int confirmationCode, boolean bool) {
        mUpgradeGaiaManager.sendConfirmation(confirmationCode, bool);
    }


    @SuppressWarnings("ConstantConditions")
    public void onGaiaReady() {
        // Callers reach this only when isUpgrading() is true, which also means mUpgradeGaiaManager
        // is not null. The endpoint mode and notification are set again before UPGRADE_CONNECT so
        // the resumed session uses the same transport.
        if (mUpgradeGaiaManager.isUpgrading()) {
            if (mIsRWCPEnabled) {
                setRWCPMode(mIsRWCPEnabled);
            }
            registerNotification();
            sendUpgradeComand(CommandUtil.UPGRADE_CONNECT, new byte[0]);
        }
    }

    public void setRWCPMode(boolean bool) {
        // The flag is set before the device answers, so a failed acknowledgement has to turn it
        // back off.
        mIsRWCPEnabled = bool;
        byte transferMode;
        if (mIsRWCPEnabled) {
            transferMode = TransferModes.MODE_RWCP;
        } else {
            transferMode = TransferModes.MODE_NONE;
        }
        sendSetDataEndPointMode(new byte[]{transferMode});
    }

    private void sendSetDataEndPointMode(byte[] payload) {
        sendUpgradeComand(CommandUtil.SET_DATA_ENDPOINT_MODE, payload);
    }

    private void receiveSuccessfulAcknowledgement(Command event_notifi) {
        @SuppressWarnings("ConstantConditions") final int commandId = event_notifi.getCommandId();
        // Without an upgrade manager, successful acknowledgements are ignored.
        if (null == mUpgradeGaiaManager) {
            return;
        }
        switch (commandId) {
            // upgrade connect
            case CommandUtil.UPGRADE_CONNECT:
                if (mUpgradeGaiaManager.isUpgrading()) {
                    mUpgradeGaiaManager.resumeUpgrade();
                } else {
                    // Example: 254 with RWCP becomes 253, which is odd, so it becomes 252. Without
                    // RWCP it stays 254.
                    int payloadSize = mPayloadSizeMax;
                    if (mIsRWCPEnabled) {
                        payloadSize--;
                        if (payloadSize % 2 != 0) {
                            payloadSize--;
                        }
                    }
                    mUpgradeGaiaManager.startUpgrade(payloadSize, mIsRWCPEnabled);
                }
                break;
            // upgrade disconnect
            case CommandUtil.UPGRADE_DISCONNECT:
                mUpgradeGaiaManager.onUpgradeDisconnected();
                break;
            // upgrade control
            case CommandUtil.VM_UPGRADE_CONTROL:
                mUpgradeGaiaManager.onSuccessfulTransmission();
                break;
            // get data endpoint mode
            case CommandUtil.GET_DATA_ENDPOINT_MODE:
                // Reads the first payload byte, so an empty reply throws.
                mIsRWCPEnabled = (event_notifi.getPayload()[0] == TransferModes.MODE_RWCP);
                break;
        }
    }

    private void receiveUnsuccessfulAcknowledgement(Command event_notifi) {
        switch (event_notifi.getCommandId()) {
            case CommandUtil.VM_UPGRADE_CONTROL:
            case CommandUtil.UPGRADE_CONNECT:
                // A refused connect or control packet ends the upgrade session on the device.
                sendUpgradeComand(CommandUtil.UPGRADE_DISCONNECT, new byte[0]);
                break;
            case CommandUtil.SET_DATA_ENDPOINT_MODE:
                mIsRWCPEnabled = false;
                break;
        }
    }


    @SuppressWarnings("ConstantConditions")
    private boolean receiveEventNotification(Command command) {
        byte[] payload = command.getPayload();
        if (payload.length > 0) {
            if (null != mUpgradeGaiaManager) {
                sendAcknowComand(command,0);
            } else {
                return false;
            }
            byte[] data = new byte[payload.length - 1];
            //noinspection ConstantConditions
            System.arraycopy(payload, 1, data, 0, payload.length - 1);

            mUpgradeGaiaManager.receiveVMUPacket(data);

            return true;
        } else {
            sendAcknowComand(command,5);

            return false;
        }
    }



    private void sendAcknowComand(Command command, int status) {
        // Uses the raw command id so the acknowledgement repeats the id exactly as it was
        // received.
        mService.sendData(getAcknowledgementPacketBytes(command.getRawCommandId(), status, null));
    }


    /**
     * ORs ACKNOWLEDGMENT_MASK into the id and builds the payload as the status byte followed by
     * any extra bytes. Status 0 with {7, 8} gives {0, 7, 8}, and a null payload gives just {0}.
     * The status is cut to its low 8 bits.
     */
    public byte[] getAcknowledgementPacketBytes(int commandId, int status, byte[] payload) {
        commandId = commandId | CommandUtil.ACKNOWLEDGMENT_MASK;
        byte[] packetPayload;
        if (null != payload) {
            packetPayload = new byte[payload.length + 1];
            System.arraycopy(payload, 0, packetPayload, 1, packetPayload.length - 1);
        } else {
            packetPayload = new byte[1];
        }
        packetPayload[0] = (byte) status;
        return CommandUtil.generateUpgradeSendCommand(commandId, packetPayload);
    }


    /**
     * A null file is ignored. Needs enableUpgrade(true). The successful UPGRADE_CONNECT
     * acknowledgement is what then calls startUpgrade on the manager.
     */
    public void startUpgrade(File file) {
        if (file == null) return;
        mUpgradeGaiaManager.setFile(file);
        registerNotification();
        sendUpgradeComand(CommandUtil.UPGRADE_CONNECT, new byte[0]);

    }


    private void registerNotification() {
        // REGISTER_NOTIFICATION registers the VMU_PACKET event. disconnectUpgrade sends
        // CANCEL_NOTIFICATION with the same event to undo it.
        byte[] notificationCommand = buildGaiaNotificationPacket(CommandUtil.REGISTER_NOTIFICATION, CommandUtil.VMU_PACKET, null);
        mService.sendData( notificationCommand);
    }

    /**
     * Every packet goes out as VM_UPGRADE_CONTROL through the upgrade framing, whatever the values
     * of isCPPacket and mIsRWCPEnabled.
     */
    private void sendUpgradeControl(byte[] packet, boolean isCPPacket) {
        if (isCPPacket && mIsRWCPEnabled) {
            sendUpgradeComand(CommandUtil.VM_UPGRADE_CONTROL, packet);
        } else {
            sendUpgradeComand(CommandUtil.VM_UPGRADE_CONTROL, packet);
        }
    }




    /**
     * The callbacks below call this without a null check, so it must be set before an upgrade
     * starts.
     */
    private UpgradeListener upgradeListener;

    public interface UpgradeListener {
        public void onUpgradeMsg(UpgradeMsg upgradeMsg, Object object);
    }

    public void setUpgradeListener(UpgradeListener upgradeListener) {
        this.upgradeListener = upgradeListener;
    }


    /**
     * Connects UpgradeManager to the link. Its packets go out through sendUpgradeControl, and its
     * progress, errors and requests are passed on to upgradeListener.
     */
    private UpgradeManager.UpgradeManagerListener upgradeManagerListener = new UpgradeManager.UpgradeManagerListener() {
        @Override
        public void sendUpgradePacket(byte[] packet, boolean isCPPacket) {
            BLManager.this.sendUpgradeControl(packet, isCPPacket);
        }

        @Override
        public void onUpgradeProcessError(int error) {
            // Every error is reported first. Only the codes listed below then abort the upgrade.
            BLManager.this.upgradeListener.onUpgradeMsg(UpgradeMsg.UPGRADE_ERROR, error);
            // These errors abort the upgrade. Other codes are only reported.
            switch (error) {
                case UpgradeError.ERROR_BOARD_NOT_READY:
                case UpgradeError.EXCEPTION:
                case UpgradeError.RECEIVED_ERROR_FROM_BOARD:
                case UpgradeError.WRONG_DATA_PARAMETER:
                    mUpgradeGaiaManager.abortUpgrade();
                    break;
            }
        }

        @Override
        public void onResumePointChanged(int step) {
            BLManager.this.upgradeListener.onUpgradeMsg(UpgradeMsg.UPGRADE_STEP_HAS_CHANGED, step);
        }

        @Override
        public void onUpgradeFinished() {
            // Reports completion with the value "0", then closes the session through
            // disconnectUpgrade.
            BLManager.this.upgradeListener.onUpgradeMsg(UpgradeMsg.UPGRADE_FINISHED, "0");
            disconnectUpgrade();
        }

        @Override
        public void onFileUploadProgress(double progress) {
            BLManager.this.upgradeListener.onUpgradeMsg(UpgradeMsg.UPGRADE_UPLOAD_PROGRESS, progress);
        }

        @Override
        public void askConfirmationFor(int callbackId) {
            BLManager.this.upgradeListener.onUpgradeMsg(UpgradeMsg.UPGRADE_REQUEST_CONFIRMATION, callbackId);
        }

        @Override
        public void disconnectUpgrade() {
            // Cancels the VMU_PACKET notification that registerNotification set up, then sends
            // UPGRADE_DISCONNECT.
            mService.sendData( buildGaiaNotificationPacket(CommandUtil.CANCEL_NOTIFICATION, CommandUtil.VMU_PACKET, null));

            sendUpgradeComand(CommandUtil.UPGRADE_DISCONNECT, new byte[0]);
        }
    };



    /**
     * The packet payload is the event byte followed by the payload. Event E with {1, 2} gives {E,
     * 1, 2}, and a null payload gives {E}. The event is cut to its low 8 bits.
     */
    public static byte[] buildGaiaNotificationPacket(int commandId, int event, byte[] payload) {
        byte[] notification;
        if (payload != null) {
            notification = new byte[payload.length + 1];
            notification[0] = (byte) event;

            System.arraycopy(payload, 0, notification, 1, payload.length);
        } else {
            notification = new byte[]{(byte) event};
        }


        return CommandUtil.generateUpgradeSendCommand(commandId, notification);
    }


    /**
     * Repeated true calls keep the existing manager and its state. Passing false drops it, so
     * isUpgrading() returns false and methods that use the manager directly then throw.
     */
    public void enableUpgrade(boolean bool) {
        enableUpgrade = bool;
        if (enableUpgrade&&mUpgradeGaiaManager == null) {
            mUpgradeGaiaManager = new UpgradeManager(upgradeManagerListener);
        } else if (!enableUpgrade) {
            mUpgradeGaiaManager = null;
        }
    }

    public boolean isUpgrading() {
        return mUpgradeGaiaManager != null && mUpgradeGaiaManager.isUpgrading();
    }

    /**
     * Reads mService directly, so init() must have run.
     */
    public void abortUpgrade() {
        // Aborts the upgrade only while connected to the device.
        if (BluetoothService.STATE_CONNECTED == mService.getState()) {
            if (isUpgrading()) {
                mUpgradeGaiaManager.abortUpgrade();
            }
        }
    }

    /**
     * Throws unless enableUpgrade(true) has created the manager.
     */
    public int getResumePoint() {
        return mUpgradeGaiaManager.getResumePoint();
    }

    /**
     * Callbacks run on the thread whose Looper MyHandler was bound to in init().
     */
    public interface BluetoothStateListener {
        void receiveCommand(Command command);

        void sppConnectFailed();

        void sppConnected(String deviceName, String deviceAddress);

        void sppDisconnected();
    }
}
