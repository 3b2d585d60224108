// Replacement for the terminal SDK's connection (the SDK is served by no registry), with only the
// members that ConnectService and ConnectionState use. Its wire format is its own: the terminal
// sends one JSON object a line, {"terminal_info": {...}} or {"status_event": {...}}.
package com.terminal.sdk.core.connection;

import android.bluetooth.BluetoothSocket;

import com.terminal.sdk.core.bluetooth.BluetoothConnector;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public class TerminalConnection {

    public static final String TERMINAL_INFO = "terminal_info";
    public static final String STATUS_EVENT = "status_event";

    public enum State {
        DISCONNECTED, CONNECTING, CONNECTED
    }

    public interface StateListener {
        void onStateChanged(State state);
    }

    public interface TerminalInfoListener {
        void onTerminalInfo(JSONObject terminalInfo);
    }

    public interface StatusEventListener {
        void onStatusEvent(JSONObject statusEvent);
    }

    /**
     * The terminal's Bluetooth address; null picks the first paired device.
     */
    public final String address;
    public final BluetoothConnector bluetooth = new BluetoothConnector();
    public volatile BluetoothSocket socket;
    public BufferedReader reader;
    public BufferedWriter writer;
    public boolean initializing;
    public int failureCount;
    /**
     * Set by shutdown; the connection is not tried again once it is set.
     */
    public volatile Exception stopReason;
    public StateListener connectionStateListener;
    public TerminalInfoListener terminalInfoListener;
    public StatusEventListener statusEventListener;

    private State state;

    public TerminalConnection(String address) {
        this.address = address;
    }

    /**
     * Tells connectionStateListener when the state changes.
     */
    public void setState(State state) {
        if (state != this.state) {
            this.state = state;
            if (connectionStateListener != null) {
                connectionStateListener.onStateChanged(state);
            }
        }
    }

    /**
     * Reads the terminal's messages until the line ends, or until shutdown closes the socket.
     */
    public void runSession(BluetoothSocket socket) throws IOException, JSONException {
        synchronized (this) {
            if (stopReason != null) {
                return;
            }
            this.socket = socket;
        }
        reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
        initializing = false;
        setState(State.CONNECTED);
        String line;
        while ((line = reader.readLine()) != null) {
            JSONObject message = new JSONObject(line);
            if (message.has(TERMINAL_INFO) && terminalInfoListener != null) {
                terminalInfoListener.onTerminalInfo(message.getJSONObject(TERMINAL_INFO));
            } else if (message.has(STATUS_EVENT) && statusEventListener != null) {
                statusEventListener.onStatusEvent(message.getJSONObject(STATUS_EVENT));
            }
        }
    }

    public synchronized void shutdown(Exception reason) {
        stopReason = reason;
        closeQuietly(socket);
    }

    /**
     * Closes the last attempt's socket.
     */
    public void close(Exception reason) {
        closeQuietly(socket);
    }

    /**
     * Closes and drops the last attempt's socket and streams.
     */
    public void cleanup() {
        closeQuietly(reader);
        closeQuietly(writer);
        closeQuietly(socket);
        reader = null;
        writer = null;
        socket = null;
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
                // already closed or broken: nothing left to release
            }
        }
    }
}
