/*
 * Keeps one Bluetooth terminal connection alive from an Android service, mirrors its state into
 * shared preferences and EventBus, and keeps a status notification up to date. Each start spawns a
 * worker thread that runs run(), which reconnects in a loop with a growing delay until the
 * connection has a stopReason. When the worker exits, finishConnection resets the stored state and
 * then stops the service or starts a new worker. Notification actions arrive as ServiceAction
 * events and are handled according to the stored connection status. The stopRequested and
 * restartRequested flags are shared between that event thread and the worker; they tell the
 * listeners to drop updates and tell finishConnection what to do next.
 */
package com.talvibex.android.connector.service;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.SystemClock;

import com.terminal.sdk.core.bluetooth.BluetoothConnector;
import com.terminal.sdk.core.bluetooth.BluetoothConnector$2;
import com.terminal.sdk.core.connection.TerminalConnection;
import com.terminal.sdk.core.util.ResultFuture;
import com.talvibex.android.connector.R;
import com.talvibex.android.connector.data.ConnectionState;
import com.talvibex.android.connector.data.ServiceAction;
import com.talvibex.android.connector.data.StatusEvent;
import com.talvibex.android.connector.data.TerminalInfo;
import com.talvibex.android.connector.helper.GsonProvider;
import com.talvibex.android.connector.helper.NotificationHelper;
import com.talvibex.android.connector.helper.PreferenceHelper;

import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class ConnectService extends Service implements Runnable {
    public static final String TAG = ConnectService.class.getSimpleName();

    /**
     * Bound clients all get this same ConnectionBinder, through which they reach this service
     * instance directly.
     */
    private IBinder binder = new ConnectionBinder();
    /**
     * Set by startConnection and cleared by finishConnection on the worker itself; while this
     * thread is alive, no second worker is started.
     */
    private Thread workerThread;
    private String deviceAddress;
    /**
     * Assigned at the top of run(), so it is still null for a short time after the worker starts;
     * isConnected counts that gap as not connected.
     */
    private TerminalConnection client;
    /**
     * Set when the notification is closed; it makes finishConnection stop the service, and the
     * listeners drop updates while it is set.
     */
    private boolean stopRequested = false;
    /**
     * Set while a DISCONNECTING state is handled; finishConnection clears it and starts a fresh
     * worker.
     */
    private boolean restartRequested = false;


    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Runs on the worker thread as it exits. Clearing client and workerThread first makes
     * isConnected() false and lets startConnection go ahead with a requested restart.
     */
    private void finishConnection() {
        // clear out any resources
        client = null;
        workerThread = null;

        // update app state
        PreferenceHelper.putPreference(getApplicationContext(),
                getString(R.string.preference_key_connection_status), ConnectionState.DISCONNECTED.name());
        EventBus.getDefault().post(ConnectionState.DISCONNECTED);
        clearStatusData();

        // refresh the notification unless the service is stopping
        if (!stopRequested) {
            updateNotification();
        }

        // shut down service if the notification was closed
        if (stopRequested) {
            EventBus.getDefault().post(ServiceAction.STOP_SERVICE);
            stopRequested = false;
            removeNotification();
            stopSelf();

        } else if (restartRequested) {
            restartRequested = false;
            // startConnection reads the saved device again, so a device changed during the
            // disconnect is used by the new worker.
            startConnection();
        }
    }

    private void startConnection() {
        // Get the Bluetooth device
        BluetoothDevice device = PreferenceHelper.getBluetoothDevice(getApplicationContext());
        // A missing device or a live worker makes this a no-op, so repeated start commands
        // never spawn a second worker, even before the worker has set client.
        if (device != null && (workerThread == null || !workerThread.isAlive())) {
            // Unregistering before registering lets a restart register this subscriber again
            // without it being registered twice.
            EventBus.getDefault().unregister(this);
            EventBus.getDefault().register(this);
            this.deviceAddress = device.getAddress();
            workerThread = new Thread(this, TAG);
            workerThread.start();
            // The service is moved to the foreground with the status notification each time a
            // worker starts.
            startForeground(NotificationHelper.NotificationType.STATUS.value,
                    NotificationHelper.buildStatusNotification(getApplicationContext()));
        }
    }

    /**
     * Stores "{}" under both keys and posts empty StatusEvent and TerminalInfo objects, so both
     * subscribers and later readers of the preferences go back to blank data.
     */
    private void clearStatusData() {
        // clear all status and terminal data
        PreferenceHelper.putPreference(getApplicationContext(), getString(R.string.preference_key_status_event), "{}");
        EventBus.getDefault().post(new StatusEvent());
        PreferenceHelper.putPreference(getApplicationContext(), getString(R.string.preference_key_terminal_info), "{}");
        EventBus.getDefault().post(new TerminalInfo());
    }

    private void updateNotification() {
        NotificationHelper.showNotification(getApplicationContext(), NotificationHelper.NotificationType.STATUS.value,
                NotificationHelper.buildStatusNotification(getApplicationContext()));
    }

    private void removeNotification() {
        stopForeground(true);
        NotificationHelper.cancelNotification(getApplicationContext(), NotificationHelper.NotificationType.STATUS.value);
    }

    /**
     * Toggles the connection according to the stored status: DISCONNECTED starts a worker,
     * DISCONNECTING (a disconnect already under way) becomes a restart once the worker exits, and
     * any other state, such as CONNECTING, disconnects.
     */
    public final void handleConnectionState(ConnectionState connectionState) {
        switch (connectionState) {
            case DISCONNECTED:
                stopRequested = false;
                restartRequested = false;
                restartConnection();
                break;

            case DISCONNECTING:
                // Update notification UI display - finishConnection() will handle the subsequent restart
                PreferenceHelper.putPreference(getApplicationContext(),
                        getString(R.string.preference_key_connection_status), ConnectionState.CONNECTING.name());
                EventBus.getDefault().post(ConnectionState.CONNECTING);
                updateNotification();
                // While restartRequested is set, the listeners ignore the old connection's
                // callbacks, until finishConnection clears the flag and starts over.
                stopRequested = false;
                restartRequested = true;
                break;

            default:
                stopRequested = false;
                restartRequested = false;
                disconnect();
                break;
        }
    }

    /**
     * Needs both a live worker and a non-null client, so it returns false between the worker
     * starting and run() assigning client.
     */
    public final boolean isConnected() {
        return workerThread != null && workerThread.isAlive() && client != null;
    }

    public final void restartConnection() {
        startConnection();
    }

    /**
     * Does nothing unless connected. The worker loop ends only once the connection has a
     * stopReason; finishConnection then runs on the worker thread and publishes DISCONNECTED.
     */
    public final void disconnect() {
        if (isConnected()) {
            PreferenceHelper.putPreference(getApplicationContext(),
                    getString(R.string.preference_key_connection_status), ConnectionState.DISCONNECTING.name());
            EventBus.getDefault().post(ConnectionState.DISCONNECTING);
            clearStatusData();

            if (!stopRequested) {
                updateNotification();
            }
            // client is checked again here because finishConnection on the worker thread may have
            // cleared it since isConnected() returned.
            if (client != null) {
                client.shutdown(new Exception("Disconnect"));
            }
        }
    }

    @Override
    public void onDestroy() {
        removeNotification();
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Runs on an EventBus background thread, not the main thread, so it runs alongside the worker
     * thread.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEventBusEvent(ServiceAction event) {
        // Enum.valueOf needs the stored status to be exactly a ConnectionState name; any other
        // string throws IllegalArgumentException.
        ConnectionState state = ConnectionState.valueOf(PreferenceHelper
                .getPreference(getApplicationContext(),
                        getString(R.string.preference_key_connection_status)));

        // Actions other than the two handled here fall through with no effect, including the
        // STOP_SERVICE that this service posts itself.
        switch (event) {
            case NOTIFICATION_CONNECT_STATE:
                handleConnectionState(state);
                break;

            // With no connection, closing the notification calls finishConnection directly to stop
            // the service; otherwise disconnect lets the exiting worker's finishConnection see
            // stopRequested and stop it.
            case NOTIFICATION_CLOSE:
                restartRequested = false;
                stopRequested = true;
                removeNotification();
                switch (state) {
                    case DISCONNECTED:
                        finishConnection();
                        break;

                    default:
                        disconnect();
                        break;
                }
                break;
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // Start commands that arrive while connected do nothing.
        if (!isConnected()) {
            startConnection();
        }
        // Tells Android to recreate service if app is stopped unexpectedly
        return START_STICKY;
    }

    @Override
    public void run() {
        // This is the body of the worker thread; every path out of it, an exception included,
        // reaches finishConnection in the finally block.
        try {
            client = new TerminalConnection(this.deviceAddress);
            // Each listener reads the stored status and drops the callback while a disconnect,
            // stop or restart is pending, so the old session cannot overwrite the DISCONNECTING or
            // CONNECTING status shown to the user.
            client.connectionStateListener = new TerminalConnection.StateListener() {
                @Override
                public final void onStateChanged(TerminalConnection.State conn) {
                    ConnectionState state = ConnectionState.valueOf(PreferenceHelper
                            .getPreference(getApplicationContext(),
                                    getString(R.string.preference_key_connection_status)));
                    if (state != ConnectionState.DISCONNECTING && !stopRequested && !restartRequested) {
                        // use a custom state so a transition state is saved
                        ConnectionState connectionState = ConnectionState.fromState(conn);

                        // clear data for new connections
                        switch (connectionState) {
                            case CONNECTING:
                            case DISCONNECTED:
                                clearStatusData();
                                break;
                        }
                        PreferenceHelper.putPreference(getApplicationContext(),
                                getString(R.string.preference_key_connection_status), connectionState.name());
                        EventBus.getDefault().post(connectionState);
                        updateNotification();
                    }
                }
            };
            client.terminalInfoListener = new TerminalConnection.TerminalInfoListener() {
                @Override
                public void onTerminalInfo(JSONObject jsonObject) {
                    ConnectionState state = ConnectionState.valueOf(PreferenceHelper
                            .getPreference(getApplicationContext(),
                                    getString(R.string.preference_key_connection_status)));
                    if (state != ConnectionState.DISCONNECTING && !stopRequested && !restartRequested) {
                        // Only the raw JSON string is saved to the preferences; the object parsed
                        // with Gson is only posted.
                        TerminalInfo terminalInfo = GsonProvider.getGson().fromJson(jsonObject.toString(), TerminalInfo.class);
                        PreferenceHelper.putPreference(getApplicationContext(),
                                getString(R.string.preference_key_terminal_info), jsonObject.toString());
                        EventBus.getDefault().post(terminalInfo);
                    }
                }
            };
            client.statusEventListener = new TerminalConnection.StatusEventListener() {
                @Override
                public void onStatusEvent(JSONObject jsonObject) {
                    ConnectionState state = ConnectionState.valueOf(PreferenceHelper
                            .getPreference(getApplicationContext(),
                                    getString(R.string.preference_key_connection_status)));
                    if (state != ConnectionState.DISCONNECTING && !stopRequested && !restartRequested) {
                        StatusEvent statusEvent = GsonProvider.getGson().fromJson(jsonObject.toString(), StatusEvent.class);
                        PreferenceHelper.putPreference(getApplicationContext(),
                                getString(R.string.preference_key_status_event), jsonObject.toString());
                        EventBus.getDefault().post(statusEvent);
                    }
                }
            };
            TerminalConnection connection = this.client;
            // keep reconnecting until a stop reason has been set
            while (true) {
                // Each pass first closes and cleans up the previous attempt and leaves only if a
                // stopReason is set; otherwise the fields are reset for a fresh attempt.
                connection.close(new RuntimeException("closing just in case"));
                connection.cleanup();
                if (connection.stopReason != null) {
                    break;
                }
                // Clearing socket, reader and writer means the new attempt does not start with the
                // previous session's streams.
                connection.initializing = true;
                connection.socket = null;
                connection.reader = null;
                connection.writer = null;
                connection.setState(TerminalConnection.State.DISCONNECTED);
                try {
                    connection.setState(TerminalConnection.State.CONNECTING);
                    String address;
                    if (connection.address != null) {
                        address = connection.address;
                    } else {
                        // no address configured, use the first paired device
                        BluetoothDevice[] devices = connection.bluetooth.getPairedDevices();
                        if (devices.length == 0) {
                            throw new Exception("cannot autodetect a terminal");
                        }
                        address = devices[0].getAddress();
                    }
                    BluetoothConnector bluetooth = connection.bluetooth;
                    Future future;
                    // If an earlier connect task is still running, the attempt gets a future that
                    // has already failed, so get() below throws and the attempt counts as a
                    // failure.
                    if (bluetooth.connectTask != null && !bluetooth.connectTask.isDone()) {
                        ResultFuture failedFuture = new ResultFuture<>();
                        future = failedFuture;
                        failedFuture.fail(new IllegalStateException("attempt to connect bluetooth while previous connection active"));
                    } else {
                        // The FutureTask runs synchronously on this worker thread through run(),
                        // so get() returns the socket or throws at once; storing it in connectTask
                        // lets an overlapping attempt see it as still active.
                        FutureTask task = new FutureTask<>(new BluetoothConnector$2(bluetooth, address));
                        bluetooth.connectTask = task;
                        task.run();
                        future = task;
                    }
                    connection.socket = (BluetoothSocket) future.get();
                    connection.runSession(connection.socket);
                } catch (Exception exception) {
                    connection.failureCount++;
                }
                // wait longer after each failure, up to ten seconds
                long delay = Math.min(connection.failureCount * 2000L + 1000L, 10000L);
                SystemClock.sleep(delay);
            }
            // The final close passes the actual stopReason instead of the placeholder exception
            // used inside the loop.
            connection.close(connection.stopReason);
            connection.cleanup();
        } finally {
            finishConnection();
        }
    }

    /**
     * Returned from onBind; its connectService field gives bound clients the service instance
     * itself.
     */
    public final class ConnectionBinder extends Binder {
        public final ConnectService connectService = ConnectService.this;
    }
}
