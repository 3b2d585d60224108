package com.talvibex.android.connector.data;

/**
 * The actions that can be performed (via intents or messages) from different application components
 */
public enum ServiceAction {
    /**
     * The name of NOTIFICATION_BROADCAST is also the intent extra key that
     * NotificationBroadcastReceiver reads.
     */
    STOP_SERVICE, NOTIFICATION_CLOSE, NOTIFICATION_CONNECT_STATE, NOTIFICATION_BROADCAST
}
