package com.garvolin.library.bluetooth;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.midetor.spplibrary.CommandUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * SPP link for BLManager. Reports to its handler: what 1 is the state in arg1 (0 none, 1
 * connecting), what 2 a received Command, what 3 the connection with "device_name" and
 * "device_address".
 */
public class BluetoothService {
    public static final int STATE_NONE = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;

    private final Application app;
    private final Handler handler;
    private volatile int state = STATE_NONE;
    private BluetoothDevice device;
    private BluetoothSocket socket;
    private OutputStream out;

    public BluetoothService(Application app, Handler handler) {
        this.app = app;
        this.handler = handler;
    }

    public int getState() {
        return state;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /**
     * A call while connecting is ignored.
     */
    public synchronized void connect(final BluetoothDevice device) {
        if (state == STATE_CONNECTING) {
            return;
        }
        reset();
        this.device = device;
        state = STATE_CONNECTING;
        handler.obtainMessage(1, STATE_CONNECTING, 0).sendToTarget();
        new Thread(new Runnable() {
            @Override
            public void run() {
                link(device);
            }
        }, "library-spp-link").start();
    }

    private void link(BluetoothDevice device) {
        BluetoothSocket socket;
        InputStream in;
        try {
            socket = device.createRfcommSocketToServiceRecord(com.midetor.spplibrary.BluetoothService.SPP_UUID);
            socket.connect();
            in = socket.getInputStream();
            synchronized (this) {
                this.socket = socket;
                out = socket.getOutputStream();
                state = STATE_CONNECTED;
            }
        } catch (IOException e) {
            state = STATE_NONE;
            handler.obtainMessage(1, STATE_NONE, 0).sendToTarget();
            return;
        }
        Message connected = handler.obtainMessage(3);
        Bundle bundle = new Bundle();
        bundle.putString("device_name", device.getName());
        bundle.putString("device_address", device.getAddress());
        connected.setData(bundle);
        connected.sendToTarget();
        try {
            while (true) {
                com.midetor.spplibrary.Command frame = CommandUtil.parseReceiveCommand(
                        com.midetor.spplibrary.BluetoothService.readFrame(in));
                if (frame != null) {
                    handler.obtainMessage(2, new Command(frame.getVendorId(), frame.getmCommandId(),
                            frame.getPayload(), frame.getBytes())).sendToTarget();
                }
            }
        } catch (IOException e) {
            synchronized (this) {
                // reset() has reported a link it closed itself.
                if (this.socket != socket) {
                    return;
                }
                this.socket = null;
                out = null;
                state = STATE_NONE;
            }
            handler.obtainMessage(1, STATE_NONE, 0).sendToTarget();
        }
    }

    public synchronized void send(byte[] data) {
        if (out == null) {
            return;
        }
        try {
            out.write(data);
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes the link and reports the state as none.
     */
    public synchronized void reset() {
        BluetoothSocket old = socket;
        socket = null;
        out = null;
        if (old != null) {
            state = STATE_NONE;
            handler.obtainMessage(1, STATE_NONE, 0).sendToTarget();
            try {
                old.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
