/*
 * Mirrors the terminal SDK's connection state as an app-side enum; fromState maps CONNECTING,
 * CONNECTED and DISCONNECTED one-to-one, so DISCONNECTING is never produced by it.
 */
package com.talvibex.android.connector.data;

import com.terminal.sdk.core.connection.TerminalConnection.State;

public enum ConnectionState {
   CONNECTING, CONNECTED, DISCONNECTING, DISCONNECTED;

   public static ConnectionState fromState(State state) {
       switch (state) {
           case CONNECTING:
               return CONNECTING;
           case CONNECTED:
               return CONNECTED;
           case DISCONNECTED:
               return DISCONNECTED;
           default: // any other state is reported as disconnected
               return DISCONNECTED;
       }
   }
}
