/*
 * Opens BluetoothPairDialog from the main screen's settings button with two bonded devices: the
 * terminal and a handset named Phone. The tests then feed the dialog the Bluetooth broadcasts that
 * a scan and a bond would send, and tap its rows. They check which devices the list shows and that
 * tapping a bonded device saves its address at once. They also check that an unbonded device is
 * bonded first and saved only when the bond-state broadcast arrives, and that a failed bond brings
 * the list back. Each broadcast and click is followed by idling the main looper, so the dialog's
 * receiver and the activity have run before anything is read.
 */
package com.talvibex.android.connector;

import static com.talvibex.android.connector.MainScreenTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.talvibex.android.connector.activity.MainActivity;
import com.talvibex.android.connector.helper.PreferenceHelper;
import com.talvibex.android.connector.network.BluetoothPairDialog;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Choosing a terminal in BluetoothPairDialog. */
@RunWith(RobolectricTestRunner.class)
public class PairDialogTest {

  private final Phone phone = new Phone();
  private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
  private MainActivity activity;
  private BluetoothPairDialog dialog;

  @Before
  public void openDialog() {
    // A second bonded device. The list checked later still has only two rows, the terminal and the
    // discovered device, so this one is left out.
    BluetoothDevice handset = device("00:11:22:AA:BB:09", "Phone");
    shadowOf(handset).setBondState(BluetoothDevice.BOND_BONDED);
    // Replaces the bonded set that Phone's constructor made, so the terminal device has to be
    // included again here.
    shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(handset, phone.terminalDevice)));
    activity = phone.launch(MainActivity.class);
    activity.findViewById(R.id.settings).performClick();
    Phone.idle();
    dialog = (BluetoothPairDialog) activity.getSupportFragmentManager().findFragmentByTag(BluetoothPairDialog.TAG);
  }

  @After
  public void tearDown() throws InterruptedException {
    phone.shutDown();
  }

  private BluetoothDevice device(String address, String name) {
    BluetoothDevice device = adapter.getRemoteDevice(address);
    shadowOf(device).setName(name);
    return device;
  }

  private void broadcast(String action, BluetoothDevice device) {
    // Carries the device's current bond state as the extra, so a bond-state broadcast reports
    // whatever the shadow holds at that moment, BONDED or not.
    phone.app.sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
        .putExtra(BluetoothDevice.EXTRA_BOND_STATE, device.getBondState()));
    Phone.idle();
  }

  private RecyclerView list() {
    RecyclerView list = dialog.getDialog().findViewById(R.id.device_list);
    // Measured and laid out by hand so that findViewHolderForAdapterPosition finds views for the
    // rows. The unbounded height lets every row be laid out, not only the rows that fit a fixed
    // height.
    list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
    list.layout(0, 0, 480, list.getMeasuredHeight());
    return list;
  }

  private String savedAddress() {
    return PreferenceHelper.getPreference(phone.app, phone.app.getString(R.string.preference_key_bluetooth_device));
  }

  @Test
  public void listsTerminalsOnceAndSavesTheTappedBondedOne() {
    BluetoothDevice discovered = device("00:11:22:AA:BB:02", "SP:R2");
    broadcast(BluetoothDevice.ACTION_FOUND, discovered);
    // The same device found twice must still give only one row.
    broadcast(BluetoothDevice.ACTION_FOUND, discovered);

    RecyclerView list = list();
    // The rows are the bonded terminal first and the discovered device second; the bonded handset
    // is not among them.
    assertEquals(2, list.getAdapter().getItemCount());
    View first = list.findViewHolderForAdapterPosition(0).itemView;
    assertEquals(Phone.TERMINAL_NAME, ((TextView) first.findViewById(R.id.device_name)).getText().toString());
    assertEquals("SP:R2", ((TextView) list.findViewHolderForAdapterPosition(1).itemView
        .findViewById(R.id.device_name)).getText().toString());

    first.performClick();
    Phone.idle();

    // A bonded device is saved on tap, without waiting for any broadcast. The dialog then closes,
    // and the main screen shows the device's name and address.
    assertEquals(Phone.TERMINAL_ADDRESS, savedAddress());
    assertNull(activity.getSupportFragmentManager().findFragmentByTag(BluetoothPairDialog.TAG));
    assertEquals(Phone.TERMINAL_NAME, text(activity, R.id.device_name));
    assertEquals(Phone.TERMINAL_ADDRESS, text(activity, R.id.device_address));
  }

  @Test
  public void tappingAnUnbondedTerminalBondsItFirst() {
    BluetoothDevice discovered = device("00:11:22:AA:BB:02", "SP:R2");
    broadcast(BluetoothDevice.ACTION_FOUND, discovered);

    // Makes createBond succeed in the shadow, so the tap leaves the device BONDED but sends no
    // broadcast of its own.
    shadowOf(discovered).setCreatedBond(true);
    RecyclerView list = list();
    list.findViewHolderForAdapterPosition(1).itemView.performClick();

    assertEquals(BluetoothDevice.BOND_BONDED, discovered.getBondState());
    assertEquals(View.GONE, list.getVisibility());
    // Nothing is saved yet: the dialog hides the list and waits for the bond-state broadcast,
    // which the test sends by hand next.
    assertEquals("", savedAddress());

    broadcast(BluetoothDevice.ACTION_BOND_STATE_CHANGED, discovered);

    assertEquals("00:11:22:AA:BB:02", savedAddress());
    assertNull(activity.getSupportFragmentManager().findFragmentByTag(BluetoothPairDialog.TAG));
  }

  @Test
  public void aFailedBondShowsTheListAgainAndConfirmCloses() {
    BluetoothDevice discovered = device("00:11:22:AA:BB:02", "SP:R2");
    broadcast(BluetoothDevice.ACTION_FOUND, discovered);

    RecyclerView list = list();
    list.findViewHolderForAdapterPosition(1).itemView.performClick();
    assertEquals(View.GONE, list.getVisibility());

    // Without setCreatedBond the bond does not happen, so this broadcast reports the device as
    // still unbonded.
    broadcast(BluetoothDevice.ACTION_BOND_STATE_CHANGED, discovered);

    assertEquals(View.VISIBLE, list.getVisibility());
    // A failed bond also leaves discovery running, so more devices can still be found.
    assertTrue(adapter.isDiscovering());
    dialog.getDialog().findViewById(R.id.confirm).performClick();
    Phone.idle();
    assertNull(activity.getSupportFragmentManager().findFragmentByTag(BluetoothPairDialog.TAG));
  }
}
