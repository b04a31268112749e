/*
 * Adapts the spplibrary link to this app's handler messages. The inherited link thread calls the
 * overridden hooks, and each hook turns its event into a message on the handler. connect() posts
 * the connecting state itself before it hands the address to the parent. The parent's two
 * outcomes, a failed open and a lost link, both arrive as state 0.
 */
package com.garvolin.library.bluetooth;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Message;

/**
 * SPP link for BLManager, on the link of com.midetor.spplibrary. Reports to its handler: what 1
 * is each state change in arg1 (0 none, 1 connecting, 2 connected), what 2 a received Command,
 * what 3 the connection with "device_name" and "device_address".
 */
public class BluetoothService extends com.midetor.spplibrary.BluetoothService {

    private final Application app;
    private final Handler handler;
    private BluetoothDevice device;

    public BluetoothService(Application app, Handler handler) {
        super(BluetoothAdapter.getDefaultAdapter(), handler);
        this.app = app;
        this.handler = handler;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /**
     * A call while connecting is ignored.
     */
    public synchronized void connect(BluetoothDevice device) {
        if (getState() == STATE_CONNECTING) {
            return;
        }
        // Closes a link that is already up before a new one starts; when nothing is connected this
        // posts nothing.
        reset();
        this.device = device;
        handler.obtainMessage(1, STATE_CONNECTING, 0).sendToTarget();
        connect(device.getAddress(), app);
    }

    public void send(byte[] data) {
        sendData(data);
    }

    /**
     * Closes the link and reports the state as none.
     */
    public synchronized void reset() {
        if (getState() == STATE_CONNECTED) {
            disconnect();
            handler.obtainMessage(1, STATE_NONE, 0).sendToTarget();
        }
    }

    @Override
    protected void onConnected(BluetoothDevice device) {
        // Unlike the parent, the connected-state message carries no device data; the name and
        // address go in a separate what 3 message.
        handler.obtainMessage(1, STATE_CONNECTED, 0).sendToTarget();
        Message connected = handler.obtainMessage(3);
        connected.setData(deviceData(device));
        connected.sendToTarget();
    }

    @Override
    protected void onReceived(com.midetor.spplibrary.Command frame) {
        // Every parsed frame is forwarded, acknowledgements and notifications alike, rebuilt from
        // its vendor id, raw id, payload and bytes.
        handler.obtainMessage(2, new Command(frame.getVendorId(), frame.getRawCommandId(),
                frame.getPayload(), frame.getBytes())).sendToTarget();
    }

    @Override
    protected void onLinkEnded(int state) {
        // The state argument is ignored, so a failed open and a lost link reach the handler the
        // same way.
        handler.obtainMessage(1, STATE_NONE, 0).sendToTarget();
    }
}
