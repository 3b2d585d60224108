// Replacement for the terminal SDK's connect task (the SDK is served by no registry): opens an
// RFCOMM socket to the given address with the serial-port UUID, connects it and returns it.
package com.terminal.sdk.core.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.Callable;

public class BluetoothConnector$2 implements Callable<BluetoothSocket> {

    /**
     * The Serial Port Profile, which the terminal answers on.
     */
    public static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final BluetoothConnector connector;
    private final String address;

    public BluetoothConnector$2(BluetoothConnector connector, String address) {
        this.connector = connector;
        this.address = address;
    }

    @Override
    public BluetoothSocket call() throws IOException {
        BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
                .createRfcommSocketToServiceRecord(SERIAL_PORT);
        socket.connect();
        return socket;
    }
}
