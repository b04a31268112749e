package com.midetor.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

/**
 * Stand-in for the phone's Bluetooth stack where Robolectric has no shadow: the hidden
 * BluetoothAdapter.getConnectionState() answers connected while a bonded device is connected.
 */
@Implements(BluetoothAdapter.class)
public class ShadowConnectedAdapter extends ShadowBluetoothAdapter {

    @Implementation
    protected int getConnectionState() {
        // Only connected or disconnected is answered, never connecting or disconnecting as
        // Android's adapter can report.
        for (BluetoothDevice device : getBondedDevices()) {
            if (device.isConnected()) {
                return BluetoothProfile.STATE_CONNECTED;
            }
        }
        return BluetoothProfile.STATE_DISCONNECTED;
    }
}
