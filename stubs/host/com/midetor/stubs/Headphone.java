package com.midetor.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the headphone, a device that is not rebuilt here: bonded and connected in
 * Robolectric's Bluetooth shadows, it answers over the RFCOMM socket that Robolectric hands the
 * app, in the frames of CommandUtil. It keeps its ambient and ANC modes, its version and data
 * endpoint mode, acknowledges each command (id | 0x8000, payload[0] = status) and plays the device
 * side of the firmware upgrade, sent as event notifications 0x4003 behind event byte 0x12. It
 * reboots into a transferred file and comes back on by itself a moment later. It warns of another
 * file than the one it holds part of, and of a low battery, and goes on once the warning is
 * answered.
 */
public class Headphone {
    public static final String NAME = "Headphone";
    public static final String ADDRESS = "00:11:22:33:44:55";
    private static final int BLOCK = 1000;
    /** A radio's round trip: the phone has moved on before the answer comes. */
    private static final int LATENCY = 10;
    private static final int REBOOT = 1000;

    public final BluetoothDevice device;
    public volatile byte ambient, anc, endpointMode;
    public volatile byte[] version = {0x00, 0x01, 0x23};
    /** A non-zero code is answered to the next upgrade data packet as an error of the board. */
    public volatile int errorCode;
    /** Warned of when the next upgrade starts. */
    public volatile boolean batteryLow;
    /** The file of the last committed upgrade. */
    public volatile byte[] installed;
    /** Every command id received, in order. */
    public final List<Integer> received = new CopyOnWriteArrayList<>();

    private final ByteArrayOutputStream upgradeFile = new ByteArrayOutputStream();
    private int resumePoint;
    private int fileId;
    private int syncId;
    private int pending;
    private boolean halted;
    private BluetoothSocket socket;
    private OutputStream toApp;

    private Headphone(BluetoothDevice device) {
        this.device = device;
    }

    /** Bonds the headphone with the phone and switches it on. */
    public static Headphone pair() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName(NAME);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        Headphone headphone = new Headphone(device);
        headphone.powerOn();
        return headphone;
    }

    /** A fresh socket that the phone's next connection gets, served by a thread of its own. */
    public synchronized void powerOn() {
        socket = Shadow.newInstanceOf(BluetoothSocket.class);
        // The field is static on Robolectric's shadow class, so every device's socket request gets
        // this socket, not only the headphone's, unlike Android, which gives each device its own.
        ReflectionHelpers.setStaticField(ShadowBluetoothDevice.class, "bluetoothSocket", socket);
        toApp = shadowOf(socket).getInputStreamFeeder();
        final InputStream fromApp = shadowOf(socket).getOutputStreamSink();
        shadowOf(device).setConnected(true);
        final BluetoothSocket served = socket;
        new Thread(() -> serve(served, fromApp), "headphone").start();
    }

    /** The link drops and stays down until powerOn(). */
    public synchronized void powerOff() {
        shadowOf(device).setConnected(false);
        try {
            toApp.close();
            socket.close();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        socket = null;
    }

    /** Switched off, and on again after millis. */
    public void restart(long millis) {
        powerOff();
        new Thread(() -> {
            try {
                Thread.sleep(millis);
            } catch (InterruptedException e) {
                return;
            }
            powerOn();
        }, "headphone-restart").start();
    }

    /** Holds the first half of another file, as after an upgrade that stopped midway. */
    public synchronized void holdPartOf(byte[] other) {
        fileId = -1;
        upgradeFile.reset();
        upgradeFile.write(other, 0, other.length / 2);
    }

    private void serve(BluetoothSocket served, InputStream fromApp) {
        try {
            while (socket == served) {
                int sof = fromApp.read();
                if (sof < 0) {
                    return;
                }
                if (sof != 0xFF) {
                    continue;
                }
                byte[] header = fromApp.readNBytes(7);
                byte[] payload = fromApp.readNBytes(header[2] & 0xFF);
                int id = (header[5] & 0xFF) << 8 | (header[6] & 0xFF);
                received.add(id);
                Thread.sleep(LATENCY);
                synchronized (this) {
                    // Nothing is taken once switched off.
                    if (socket != served) {
                        return;
                    }
                    handle(id, payload);
                }
            }
        } catch (IOException | InterruptedException e) {
            // The phone or powerOff() closed the link.
        }
    }

    private void handle(int id, byte[] p) throws IOException {
        switch (id) {
            case 0x02b0: anc = p[0]; ack(id, 0); break;
            case 0x02b1: ack(id, 0, anc); break;
            case 0x02b2: ambient = p[0]; ack(id, 0); break;
            case 0x02b3: ack(id, 0, ambient); break;
            case 0x0300: ack(id, 0, version); break;
            case 0x022e: endpointMode = p[0]; ack(id, 0); break;
            case 0x02ae: ack(id, 0, endpointMode); break;
            case 0x4001: case 0x4002: case 0x0640: case 0x0641: ack(id, 0); break;
            case 0x0642: ack(id, 0); upgrade(p[0] & 0xFF, java.util.Arrays.copyOfRange(p, 3, p.length)); break;
            default:
                if ((id & 0x8000) == 0) {
                    ack(id, 1);
                }
        }
    }

    private void upgrade(int opCode, byte[] data) throws IOException {
        // Stopped by an error or an abort, only a new start or an abort is taken.
        if (halted && opCode != 0x13 && opCode != 0x07) {
            return;
        }
        switch (opCode) {
            case 0x13: // SYNC_REQ
                syncId = (data[0] & 0xFF) << 24 | (data[1] & 0xFF) << 16 | (data[2] & 0xFF) << 8 | (data[3] & 0xFF);
                halted = false;
                sync();
                break;
            case 0x1F: // ERROR_WARN_RES: the user goes on despite the warning
                int code = (data[0] & 0xFF) << 8 | (data[1] & 0xFF);
                if (code == 0x81) {
                    upgradeFile.reset();
                } else if (code == 0x21) {
                    batteryLow = false;
                } else {
                    break;
                }
                sync();
                break;
            case 0x01: notifyApp(0x02, (byte) 0, (byte) 0x0f, (byte) 0xa0); break; // START_CFM
            case 0x15: requestBlock(upgradeFile.size()); break; // START_DATA_REQ: after the bytes held
            case 0x04: // DATA
                if (errorCode != 0) {
                    halted = true;
                    warn(errorCode);
                    errorCode = 0;
                    return;
                }
                upgradeFile.write(data, 1, data.length - 1);
                pending -= data.length - 1;
                if (data[0] == 1) {
                    resumePoint = 1;
                } else if (pending <= 0) {
                    requestBlock(0);
                }
                break;
            case 0x16: resumePoint = 2; notifyApp(0x0B); break; // IS_VALIDATION_DONE_REQ
            case 0x0C: // TRANSFER_COMPLETE_RES: reboot into the new file
                if (data[0] == 0) {
                    resumePoint = 3;
                    restart(REBOOT);
                }
                break;
            case 0x0D: if (data[0] == 0) { resumePoint = 4; notifyApp(0x0F); } break; // IN_PROGRESS_RES
            case 0x10: // COMMIT_CFM
                if (data[0] == 0) {
                    installed = upgradeFile.toByteArray();
                    upgradeFile.reset();
                    resumePoint = 0;
                    fileId = 0;
                    notifyApp(0x12);
                }
                break;
            case 0x07: // ABORT_REQ: the transfer stops
                resumePoint = 0;
                fileId = 0;
                upgradeFile.reset();
                halted = true;
                notifyApp(0x08);
                break;
        }
    }

    /** Answers a start with its resume point, once no warning stands in the way. */
    private void sync() throws IOException {
        if (upgradeFile.size() > 0 && syncId != fileId) {
            warn(0x81);
        } else if (batteryLow) {
            warn(0x21);
        } else {
            if (syncId != fileId) {
                fileId = syncId;
                resumePoint = 0;
            }
            notifyApp(0x14, (byte) resumePoint, (byte) 3, (byte) (fileId >> 24), (byte) (fileId >> 16), (byte) (fileId >> 8), (byte) fileId);
        }
    }

    private void warn(int code) throws IOException {
        notifyApp(0x11, (byte) (code >> 8), (byte) code);
    }

    /** Asks for a block, offset bytes on from those the app sent last. */
    private void requestBlock(int offset) throws IOException {
        pending = BLOCK;
        notifyApp(0x03, (byte) 0, (byte) 0, (byte) (BLOCK >> 8), (byte) BLOCK,
                (byte) (offset >> 24), (byte) (offset >> 16), (byte) (offset >> 8), (byte) offset);
    }

    private void notifyApp(int opCode, byte... data) throws IOException {
        byte[] payload = new byte[data.length + 4];
        payload[0] = 0x12;
        payload[1] = (byte) opCode;
        payload[2] = (byte) (data.length >> 8);
        payload[3] = (byte) data.length;
        System.arraycopy(data, 0, payload, 4, data.length);
        send(0x000A, 0x4003, payload);
    }

    private void ack(int id, int status, byte... data) throws IOException {
        byte[] payload = new byte[data.length + 1];
        payload[0] = (byte) status;
        System.arraycopy(data, 0, payload, 1, data.length);
        send(0x000B, id | 0x8000, payload);
    }

    private void send(int vendor, int id, byte[] payload) throws IOException {
        byte[] frame = new byte[8 + payload.length];
        frame[0] = (byte) 0xFF;
        frame[1] = 1;
        frame[3] = (byte) payload.length;
        frame[4] = (byte) (vendor >> 8);
        frame[5] = (byte) vendor;
        frame[6] = (byte) (id >> 8);
        frame[7] = (byte) id;
        System.arraycopy(payload, 0, frame, 8, payload.length);
        toApp.write(frame);
        toApp.flush();
    }
}
