/*
 * Builds one test's Android side. The constructor registers the terminal as a bonded device,
 * creates ConnectService and its binder, and starts a daemon thread that plays the Bluetooth link.
 * launch opens activities and forwards their start requests, and saveTerminal and savedState work
 * on the app's preferences. waitFor and idle drive the main looper, and shutDown undoes it all.
 * The test thread and the stack thread share only the on flag, the sockets the device hands out
 * and the terminal field, whose methods are synchronized. Without shutDown, the stack thread keeps
 * looping.
 */
package com.talvibex.android.connector;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.talvibex.android.connector.helper.PreferenceHelper;
import com.talvibex.android.connector.service.ConnectService;
import com.terminal.device.TerminalStandIn;
import com.terminal.sdk.core.bluetooth.BluetoothConnector$2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothDevice;

/**
 * Android's part under Robolectric, and no more: what a phone does for the app that Robolectric
 * leaves undone. It creates ConnectService and registers its binder for bindService, hands the
 * intents of startService to onStartCommand, and plays the Bluetooth stack between the app's socket
 * and the terminal stand-in: once the socket connects it puts the app through to the stand-in, when
 * either side closes the link it ends the app's read, and it hands out a new socket for the next
 * connection.
 */
final class Phone implements Runnable {

  static final String TERMINAL_NAME = "SP:R1 Counter";
  static final String TERMINAL_ADDRESS = "00:11:22:AA:BB:01";

  final Application app = RuntimeEnvironment.getApplication();
  final TerminalStandIn terminal = new TerminalStandIn();
  final BluetoothDevice terminalDevice;
  final ConnectService service;
  private final ServiceController<ConnectService> serviceController;
  private final List<ActivityController<?>> activities = new ArrayList<>();
  private final Thread bluetoothStack = new Thread(this, "bluetooth stack");
  /**
   * Volatile because shutDown writes it on the test thread while the stack thread's loops read it.
   */
  private volatile boolean on = true;
  /**
   * Counts the starts that launch delivers, so each onStartCommand gets the next id (1, 2 and so
   * on) across every launch of this Phone.
   */
  private int startId;

  Phone() {
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    terminalDevice = adapter.getRemoteDevice(TERMINAL_ADDRESS);
    shadowOf(terminalDevice).setName(TERMINAL_NAME);
    shadowOf(terminalDevice).setBondState(BluetoothDevice.BOND_BONDED);
    shadowOf(adapter).setBondedDevices(new HashSet<>(Collections.singleton(terminalDevice)));
    serviceController = Robolectric.buildService(ConnectService.class).create();
    service = serviceController.get();
    shadowOf(app).setComponentNameAndServiceForBindService(
        new ComponentName(app, ConnectService.class), service.onBind(null));
    // A daemon thread, so a test that never reaches shutDown does not keep the JVM alive.
    bluetoothStack.setDaemon(true);
    bluetoothStack.start();
  }

  <T extends Activity> T launch(Class<T> activityClass) {
    int binds = shadowOf(app).getBoundServiceConnections().size();
    ActivityController<T> controller = Robolectric.buildActivity(activityClass).setup();
    activities.add(controller);
    idle();
    // Robolectric lists each bindService among the started services: only the rest are starts.
    int starts = binds - shadowOf(app).getBoundServiceConnections().size();
    Intent started;
    while ((started = shadowOf(app).getNextStartedService()) != null) {
      // Worked through: one new bind makes starts equal -1. The first queued intent, the bind's
      // entry, raises it to 0 and is skipped. The second, a real startService, raises it to 1 and
      // is delivered. The bind entries must therefore come first in the queue.
      if (++starts > 0) {
        service.onStartCommand(started, 0, ++startId);
      }
    }
    // Idles again so that whatever onStartCommand posted to the main looper has run before the
    // activity is returned.
    idle();
    return controller.get();
  }

  /** Saves what the app has saved once a terminal is chosen: the main screen's default state, then the terminal. */
  void saveTerminal() {
    // Writes the state only when none is saved yet, so a state a test saved earlier is kept.
    if (savedState().isEmpty()) {
      PreferenceHelper.putPreference(app, app.getString(R.string.preference_key_connection_status), "DISCONNECTED");
    }
    PreferenceHelper.putPreference(app, app.getString(R.string.preference_key_bluetooth_device), TERMINAL_ADDRESS);
  }

  String savedState() {
    return PreferenceHelper.getPreference(app, app.getString(R.string.preference_key_connection_status));
  }

  /** The socket that the app gets for its next connection. */
  BluetoothSocket nextSocket() throws IOException {
    // The stack's loop relies on this call returning the same socket until
    // ShadowBluetoothDevice.reset, so it can tell whether a socket has been replaced.
    return terminalDevice.createRfcommSocketToServiceRecord(BluetoothConnector$2.SERIAL_PORT);
  }

  static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Runs the main looper until the condition holds, for at most ten seconds. */
  static void waitFor(BooleanSupplier condition) throws InterruptedException {
    // 1000 rounds of idle plus a 10 ms sleep make about ten seconds. The condition is checked
    // after each idle, so checks on main-thread state see the latest posted work.
    for (int i = 0; i < 1000; i++) {
      idle();
      if (condition.getAsBoolean()) {
        return;
      }
      Thread.sleep(10);
    }
    throw new AssertionError("timed out");
  }

  @Override
  public void run() {
    try {
      while (on) {
        BluetoothSocket socket = nextSocket();
        // Waits until the app's connect succeeds on this socket, until the socket is replaced (as
        // after a refused attempt), or until shutDown.
        while (on && !socket.isConnected() && socket == nextSocket()) {
          Thread.sleep(5);
        }
        if (!socket.isConnected()) {
          continue; // replaced before the app connected
        }
        // The shadow socket's input feeder becomes the terminal's output, so whatever the terminal
        // writes is what the app's socket reads.
        terminal.answer(shadowOf(socket).getInputStreamFeeder());
        // Holds the link while both ends are up. It ends when the app closes the socket, the
        // terminal hangs up, or shutDown clears on.
        while (on && socket.isConnected() && terminal.isAnswering()) {
          Thread.sleep(5);
        }
        // Resets first so the app's next attempt gets a new socket. The hang-up then closes the
        // feeder, which ends the app's read if the app has not closed the socket itself.
        ShadowBluetoothDevice.reset();
        terminal.hangUp();
      }
    } catch (IOException | InterruptedException e) {
      // Thrown on the stack thread, so it ends that thread rather than failing the test directly.
      throw new IllegalStateException(e);
    }
  }

  /** Disconnects as the user would, closes the screens, stops the service and the Bluetooth stack. */
  void shutDown() throws InterruptedException {
    for (ActivityController<?> controller : activities) {
      if (!controller.get().isDestroyed()) {
        controller.pause().stop().destroy();
      }
    }
    service.disconnect();
    waitFor(() -> !service.isConnected());
    on = false;
    // Returns within about one 5 ms sleep of on going false, since every loop in run checks on.
    bluetoothStack.join();
    serviceController.destroy();
    // Idles to run whatever destroy posted to the main looper.
    idle();
  }
}
