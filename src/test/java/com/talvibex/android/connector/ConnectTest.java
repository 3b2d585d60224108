/*
 * Drives MainActivity through Phone. connectedMainScreen launches the screen and clicks connect
 * while the first socket's connect is held. It releases the connect only after CONNECTING shows,
 * so each test starts from a connected screen and an answering terminal. The tests then click
 * again to disconnect, or first have the terminal send data, and read the screen's text fields and
 * the saved preferences. Each test gets a new Phone, which tearDown shuts down.
 */
package com.talvibex.android.connector;

import static com.talvibex.android.connector.MainScreenTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;

import com.talvibex.android.connector.activity.MainActivity;
import com.talvibex.android.connector.helper.PreferenceHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The connect button, and the terminal's live data on the main screen. */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {

  private final Phone phone = new Phone();

  @After
  public void tearDown() throws InterruptedException {
    phone.shutDown();
  }

  private MainActivity connectedMainScreen() throws Exception {
    MainActivity activity = phone.launch(MainActivity.class);
    // The terminal is saved after launch because NotificationTest shows that launching with a
    // saved terminal connects by itself. Saving it later keeps the click as the thing that
    // connects.
    phone.saveTerminal();
    BluetoothSocket socket = phone.nextSocket();
    // Holds the app's connect on this socket, so CONNECTING stays on screen until unblockConnect.
    // Without the hold, the state could pass before waitFor looks for it.
    shadowOf(socket).blockConnect();
    activity.findViewById(R.id.btn_connect).performClick();

    Phone.waitFor(() -> text(activity, R.id.connect_status).equals("CONNECTING"));
    shadowOf(socket).unblockConnect();
    // Also waits for isAnswering, because the terminal's sends throw IOException until the
    // Bluetooth stack thread has put the app through.
    Phone.waitFor(() -> text(activity, R.id.connect_status).equals("CONNECTED") && phone.terminal.isAnswering());
    return activity;
  }

  @Test
  public void connectButtonConnectsAndDisconnects() throws Exception {
    MainActivity activity = connectedMainScreen();
    assertEquals("Disconnect", text(activity, R.id.btn_connect_text));

    activity.findViewById(R.id.btn_connect).performClick();

    Phone.waitFor(() -> text(activity, R.id.connect_status).equals("DISCONNECTED"));
    assertEquals("Connect", text(activity, R.id.btn_connect_text));
    assertFalse(phone.service.isConnected());
  }

  @Test
  public void terminalDataShowsWhileConnectedAndClearsOnDisconnect() throws Exception {
    MainActivity activity = connectedMainScreen();
    JSONObject info = new JSONObject("{\"version\":\"2.4.1\",\"terminal_id\":4711,\"hardware_id\":\"HW-99\"}");
    JSONObject status = new JSONObject("{\"update_status\":\"DOWNLOADING\",\"update_progress\":42}");

    phone.terminal.sendTerminalInfo(info);
    phone.terminal.sendStatusEvent(status);

    // Waits on the status event's field because that event was sent last on the same line-by-line
    // stream. Once 42 shows as 42%, the terminal info sent before it has been handled too.
    Phone.waitFor(() -> text(activity, R.id.update_progress).equals("42%"));
    assertEquals("2.4.1", text(activity, R.id.version));
    assertEquals("4711", text(activity, R.id.terminal_id));
    assertEquals("HW-99", text(activity, R.id.serial_number));
    assertEquals("DOWNLOADING", text(activity, R.id.update_status));
    // Both messages are saved as the JSON objects that were sent, and are compared by toString.
    assertEquals(info.toString(), PreferenceHelper.getPreference(phone.app, phone.app.getString(R.string.preference_key_terminal_info)));
    assertEquals(status.toString(), PreferenceHelper.getPreference(phone.app, phone.app.getString(R.string.preference_key_status_event)));

    activity.findViewById(R.id.btn_connect).performClick();

    Phone.waitFor(() -> text(activity, R.id.connect_status).equals("DISCONNECTED"));
    assertEquals("n/a", text(activity, R.id.version));
    assertEquals("n/a", text(activity, R.id.serial_number));
    assertEquals("n/a", text(activity, R.id.update_status));
    // After a disconnect the other fields read n/a, but the progress field is emptied and shows no
    // percent sign.
    assertEquals("", text(activity, R.id.update_progress));
  }
}
