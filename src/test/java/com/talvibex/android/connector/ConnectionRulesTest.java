/*
 * Counts the CONNECTING states that ConnectService posts on the default EventBus. The tests drive
 * the service by calling onStartCommand directly, with a terminal saved but no screen launched.
 * One test makes the first socket fail and then lets a fresh one through. Another has the terminal
 * hang up, and the third stops the service while a connect is held. Together they check that
 * retries follow failures but not a stop.
 */
package com.talvibex.android.connector;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import com.talvibex.android.connector.data.ConnectionState;
import com.talvibex.android.connector.service.ConnectService;

import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

/** The rules that connecting rests on: failed attempts are retried, and a stop ends the worker. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionRulesTest {

  private final Phone phone = new Phone();
  private final Attempts attempts = new Attempts();

  /** Counts the connection attempts that ConnectService reports. */
  public static class Attempts {
    /**
     * Atomic because EventBus's default thread mode calls onState on the posting thread, which
     * need not be the test's thread.
     */
    final AtomicInteger count = new AtomicInteger();

    @Subscribe
    public void onState(ConnectionState state) {
      if (state == ConnectionState.CONNECTING) {
        count.incrementAndGet();
      }
    }
  }

  @Before
  public void setUp() {
    EventBus.getDefault().register(attempts);
    phone.saveTerminal();
  }

  @After
  public void tearDown() throws InterruptedException {
    EventBus.getDefault().unregister(attempts);
    phone.shutDown();
  }

  private void start() {
    // Passes startId 1 on every call, unlike Phone.launch, which numbers its starts.
    phone.service.onStartCommand(new Intent(phone.app, ConnectService.class), 0, 1);
  }

  @Test
  public void refusedConnectionIsRetriedUntilOneConnects() throws Exception {
    // Closing the socket the app will get makes its connect fail. Phone's Bluetooth stack keeps
    // waiting on this same socket until the reset below.
    phone.nextSocket().close();
    start();
    Phone.waitFor(() -> attempts.count.get() >= 2);

    // Makes the next nextSocket call return a new socket, which the app's next retry gets and the
    // Bluetooth stack moves on to.
    ShadowBluetoothDevice.reset();

    Phone.waitFor(() -> phone.savedState().equals("CONNECTED"));
  }

  @Test
  public void terminalHangingUpIsRetried() throws Exception {
    start();
    Phone.waitFor(() -> phone.savedState().equals("CONNECTED") && phone.terminal.isAnswering());

    // Closes the stream the app reads, so the app's session ends. A second CONNECTING then shows
    // that the service tried again.
    phone.terminal.hangUp();

    Phone.waitFor(() -> attempts.count.get() >= 2 && phone.savedState().equals("CONNECTED"));
  }

  @Test
  public void disconnectWhileConnectingEndsTheWorker() throws Exception {
    BluetoothSocket socket = phone.nextSocket();
    shadowOf(socket).blockConnect();
    start();
    Phone.waitFor(() -> phone.savedState().equals("CONNECTING"));

    phone.service.disconnect();
    shadowOf(socket).unblockConnect();

    Phone.waitFor(() -> !phone.service.isConnected());
    assertEquals("DISCONNECTED", phone.savedState());
    // The held connect finished after disconnect, yet no second attempt was made.
    assertEquals(1, attempts.count.get());
  }
}
