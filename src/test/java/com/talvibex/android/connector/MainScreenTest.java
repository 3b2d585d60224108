/*
 * Checks what MainActivity shows at launch from the preferences alone, in three cases: nothing
 * saved, a saved CONNECTED state with terminal data, and a saved state it does not know. No
 * terminal is saved here, so these tests read the screen and the preferences without making a
 * connection. The static text helper reads any TextView by id and is shared by the other screen
 * tests.
 */
package com.talvibex.android.connector;

import static org.junit.Assert.assertEquals;

import android.support.v4.content.ContextCompat;
import android.widget.TextView;

import com.talvibex.android.connector.activity.MainActivity;
import com.talvibex.android.connector.helper.PreferenceHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The main screen shows the saved terminal, state and data. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

  private final Phone phone = new Phone();

  @After
  public void tearDown() throws InterruptedException {
    phone.shutDown();
  }

  static String text(MainActivity activity, int id) {
    // Casts the view, so the id must name a TextView in the activity's layout; any other view type
    // throws ClassCastException.
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  /**
   * Takes the string resource id of a preference key and looks up the key's text before reading
   * the preference.
   */
  private String saved(int key) {
    return PreferenceHelper.getPreference(phone.app, phone.app.getString(key));
  }

  private void save(int key, String value) {
    PreferenceHelper.putPreference(phone.app, phone.app.getString(key), value);
  }

  @Test
  public void nothingSavedShowsNoDeviceAndDisconnected() {
    MainActivity activity = phone.launch(MainActivity.class);

    assertEquals("no device selected", text(activity, R.id.device_name));
    assertEquals("DISCONNECTED", text(activity, R.id.connect_status));
    // The DISCONNECTED status is also coloured with colorDanger, compared as resolved colour ints.
    assertEquals(ContextCompat.getColor(activity, R.color.colorDanger),
        ((TextView) activity.findViewById(R.id.connect_status)).getCurrentTextColor());
    assertEquals("n/a", text(activity, R.id.version));
    assertEquals("n/a", text(activity, R.id.terminal_id));
    assertEquals("n/a", text(activity, R.id.serial_number));
    assertEquals("n/a", text(activity, R.id.update_status));
  }

  @Test
  public void savedConnectedStateShowsTerminalData() {
    save(R.string.preference_key_connection_status, "CONNECTED");
    // terminal_id is saved as a JSON number and shown as text, so 4711 appears as "4711".
    // hardware_id fills the serial number field.
    save(R.string.preference_key_terminal_info, "{\"version\":\"2.4.1\",\"terminal_id\":4711,\"hardware_id\":\"HW-99\"}");
    save(R.string.preference_key_status_event, "{\"update_status\":\"DOWNLOADING\",\"update_progress\":42}");

    MainActivity activity = phone.launch(MainActivity.class);

    assertEquals("CONNECTED", text(activity, R.id.connect_status));
    assertEquals("Disconnect", text(activity, R.id.btn_connect_text));
    assertEquals("2.4.1", text(activity, R.id.version));
    assertEquals("4711", text(activity, R.id.terminal_id));
    assertEquals("HW-99", text(activity, R.id.serial_number));
    assertEquals("DOWNLOADING", text(activity, R.id.update_status));
    // The saved progress of 42 is shown with a percent sign.
    assertEquals("42%", text(activity, R.id.update_progress));
  }

  @Test
  public void unknownSavedStateResetsTheDefaults() {
    // An unknown saved state makes launch rewrite all three preferences to their defaults, as
    // checked below.
    save(R.string.preference_key_connection_status, "SLEEPING");
    save(R.string.preference_key_terminal_info, "{\"version\":\"2.4.1\"}");

    MainActivity activity = phone.launch(MainActivity.class);

    assertEquals("DISCONNECTED", saved(R.string.preference_key_connection_status));
    assertEquals("{}", saved(R.string.preference_key_terminal_info));
    // The status event is reset to {} as well, even though this test never saved one.
    assertEquals("{}", saved(R.string.preference_key_status_event));
    assertEquals("DISCONNECTED", text(activity, R.id.connect_status));
  }
}
