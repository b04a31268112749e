/*
 * Holds one RFCOMM link at a time. connect() marks the state as connecting and starts a thread
 * that opens the socket, retrying when asked. The thread then loops, reading frames and handing
 * each parsed Command to onReceived, until the stream fails. The protected hooks run on that
 * thread and post to the handler, and subclasses override them. One lock guards the socket, the
 * stream and the state changes.
 */
package com.midetor.spplibrary;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * The SPP link to the headphone. Frames read from it go to the handler: what 1 is the link state
 * in arg1 (0 lost, 2 connected with "device_name" and "device_address", 4 failed), what 2 an
 * acknowledgement and what 4 an event notification, each with its Command in obj.
 */
public class BluetoothService {
    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    public static final int STATE_NONE = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;
    public static final int STATE_FAILED = 4;
    /** A reconnection tries this often, this far apart, while the device restarts. */
    private static final int RECONNECT_TRIES = 30;
    /**
     * With 30 tries there are up to 29 pauses of 500 ms, so at least 14.5 s pass before a failed
     * reconnection is reported.
     */
    private static final long RECONNECT_INTERVAL = 500;

    private final BluetoothAdapter mAdapter;
    private final Handler mHandler;
    /**
     * It is volatile because the link thread reads it outside the lock when it decides whether to
     * retry.
     */
    private volatile int mState = STATE_NONE;
    /**
     * Set on every connect so that reconnectToDevice knows where to go; it is null until the first
     * connect.
     */
    private String mLastAddress;
    private BluetoothSocket mSocket;
    private OutputStream mOut;

    public BluetoothService(BluetoothAdapter adapter, Handler handler) {
        mAdapter = adapter;
        mHandler = handler;
    }

    public int getState() {
        return mState;
    }

    /**
     * Opens the link on a thread of its own; a link already open is closed first, and a call
     * while connecting is ignored.
     */
    public void connect(String address, Context context) {
        connect(address, 1);
    }

    private synchronized void connect(String address, final int tries) {
        if (mState == STATE_CONNECTING) {
            return;
        }
        // Closes any open link before the new address is stored; the state passes through none to
        // connecting.
        disconnect();
        mLastAddress = address;
        mState = STATE_CONNECTING;
        final BluetoothDevice device = mAdapter.getRemoteDevice(address);
        new Thread(new Runnable() {
            @Override
            public void run() {
                link(device, tries);
            }
        }, "spp-link").start();
    }

    /**
     * Links again to the last device, trying for a while until it answers.
     */
    public void reconnectToDevice(Context context) {
        if (mLastAddress != null) {
            connect(mLastAddress, RECONNECT_TRIES);
        }
    }

    private void link(BluetoothDevice device, int tries) {
        BluetoothSocket socket;
        InputStream in;
        try {
            socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
            socket.connect();
            in = socket.getInputStream();
            // Socket, stream and state are set together under the lock, so sendData and disconnect
            // see either the whole link or none of it.
            synchronized (this) {
                mSocket = socket;
                mOut = socket.getOutputStream();
                mState = STATE_CONNECTED;
                // Reported under the lock, so that a disconnect() is reported after it.
                onConnected(device);
            }
        } catch (IOException e) {
            // A disconnect() meanwhile ends the tries.
            if (tries > 1 && mState == STATE_CONNECTING && pause()) {
                // Retries recurse with one try fewer. pause() returns false when the thread is
                // interrupted, which also ends them.
                link(device, tries - 1);
                return;
            }
            // Reached after the last try, or when disconnect() changed the state; either way the
            // hook gets STATE_FAILED.
            mState = STATE_NONE;
            onLinkEnded(STATE_FAILED);
            return;
        }
        try {
            while (true) {
                // Blocks in readFrame; a frame that parses to null is skipped and reading goes on.
                Command command = CommandUtil.parseReceiveCommand(readFrame(in));
                if (command != null) {
                    onReceived(command);
                }
            }
        } catch (IOException e) {
            synchronized (this) {
                // A link closed by disconnect() is not reported as lost.
                if (mSocket != socket) {
                    return;
                }
                // Only while this thread's socket is still the current one are the fields cleared
                // and the loss reported.
                mSocket = null;
                mOut = null;
                mState = STATE_NONE;
            }
            onLinkEnded(STATE_NONE);
        }
    }

    private static boolean pause() {
        try {
            Thread.sleep(RECONNECT_INTERVAL);
            return true;
        } catch (InterruptedException e) {
            return false;
        }
    }

    protected void onConnected(BluetoothDevice device) {
        // The default connected message is what 1 with arg1 2, and it carries the device's name
        // and address in its data.
        Message connected = mHandler.obtainMessage(1, STATE_CONNECTED, 0);
        connected.setData(deviceData(device));
        connected.sendToTarget();
    }

    protected static Bundle deviceData(BluetoothDevice device) {
        Bundle bundle = new Bundle();
        bundle.putString("device_name", device.getName());
        bundle.putString("device_address", device.getAddress());
        return bundle;
    }

    protected void onReceived(Command command) {
        // Any frame with the acknowledgement bit in its raw id goes out as what 2. Of the rest,
        // only event notifications are posted, as what 4; all others are dropped.
        if ((command.getRawCommandId() & CommandUtil.ACKNOWLEDGMENT_MASK) != 0) {
            mHandler.obtainMessage(2, command).sendToTarget();
        } else if (command.getCommandId() == CommandUtil.EVENT_NOTIFICATION) {
            mHandler.obtainMessage(4, command).sendToTarget();
        }
    }

    /**
     * state is STATE_FAILED when the link could not be opened, STATE_NONE when it was lost.
     */
    protected void onLinkEnded(int state) {
        mHandler.obtainMessage(1, state, 0).sendToTarget();
    }

    /**
     * Reads one frame: SOF, version, flags, length, vendor and command ids, the payload and, when
     * flag bit 0 is set, the checksum byte.
     */
    public static byte[] readFrame(InputStream in) throws IOException {
        int sof;
        do {
            // Bytes before the 0xFF start byte are skipped, so reading falls back into step after
            // stray bytes.
            sof = in.read();
            if (sof < 0) {
                throw new EOFException();
            }
        } while (sof != 0xFF);
        byte[] header = readFully(in, 3);
        // header holds the version, flags and length. The rest is two vendor-id bytes, two
        // command-id bytes, the payload and the optional checksum. For example, length 3 with
        // flags 0x01 reads 8 more bytes and yields a 12-byte frame.
        byte[] rest = readFully(in, 4 + (header[2] & 0xFF) + (header[1] & 1));
        byte[] frame = new byte[4 + rest.length];
        frame[0] = (byte) sof;
        System.arraycopy(header, 0, frame, 1, 3);
        System.arraycopy(rest, 0, frame, 4, rest.length);
        return frame;
    }

    private static byte[] readFully(InputStream in, int length) throws IOException {
        byte[] data = new byte[length];
        for (int read = 0; read < length; ) {
            // A read may return fewer bytes than asked for, so it loops until the count is met or
            // the stream ends.
            int n = in.read(data, read, length - read);
            if (n < 0) {
                throw new EOFException();
            }
            read += n;
        }
        return data;
    }

    /**
     * Frames sent while the link is down are dropped.
     */
    public synchronized void sendData(byte[] data) {
        if (mOut == null) {
            return;
        }
        try {
            // Writes under the lock, so disconnect() can't clear the stream mid-write. A failed
            // write is only printed, and the state is left unchanged.
            mOut.write(data);
            mOut.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public synchronized void disconnect() {
        // The fields are cleared before the close. The reader thread, woken by the close with an
        // IOException, then finds its socket replaced and stays silent. With no link open, this
        // only sets the state to none.
        BluetoothSocket socket = mSocket;
        mSocket = null;
        mOut = null;
        mState = STATE_NONE;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
