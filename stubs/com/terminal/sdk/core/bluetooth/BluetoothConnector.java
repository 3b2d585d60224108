// Replacement for the terminal SDK's Bluetooth connector: the SDK is served by no registry, so
// this small working version holds only what ConnectService uses.
package com.terminal.sdk.core.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.util.concurrent.Future;

public class BluetoothConnector {

    /**
     * The last connect task; ConnectService starts no new one while it is still running.
     */
    public Future<BluetoothSocket> connectTask;

    public BluetoothDevice[] getPairedDevices() {
        return BluetoothAdapter.getDefaultAdapter().getBondedDevices().toArray(new BluetoothDevice[0]);
    }
}
