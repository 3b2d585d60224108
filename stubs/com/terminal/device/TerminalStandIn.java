// Stand-in for the payment terminal, a device that can't be had here. It plays the terminal at the
// far end of a Bluetooth link: once the phone has put the app through, it sends the terminal info
// and status events that its caller hands it, in the SDK replacement's wire format (one JSON object
// a line), and it hangs up when told. It makes up no data of its own.
package com.terminal.device;

import com.terminal.sdk.core.connection.TerminalConnection;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public class TerminalStandIn {

    private OutputStream toApp;

    /**
     * The phone has put the app through: what is written to toApp, the app reads.
     */
    public synchronized void answer(OutputStream toApp) {
        this.toApp = toApp;
    }

    public synchronized boolean isAnswering() {
        return toApp != null;
    }

    public void sendTerminalInfo(JSONObject terminalInfo) throws IOException {
        send(TerminalConnection.TERMINAL_INFO, terminalInfo);
    }

    public void sendStatusEvent(JSONObject statusEvent) throws IOException {
        send(TerminalConnection.STATUS_EVENT, statusEvent);
    }

    private synchronized void send(String kind, JSONObject data) throws IOException {
        if (toApp == null) {
            throw new IOException("no app is connected");
        }
        try {
            toApp.write((new JSONObject().put(kind, data) + "\n").getBytes(StandardCharsets.UTF_8));
            toApp.flush();
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    public synchronized void hangUp() throws IOException {
        if (toApp != null) {
            toApp.close();
            toApp = null;
        }
    }
}
