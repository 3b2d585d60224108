/*
 * Non-cancelable dialog that lists bonded and discovered Bluetooth devices whose names match a
 * fixed pattern, bonds with a tapped device if needed, saves its address in preferences and then
 * reports to the host context through PairingCallback. onCreateView fills the list from bonded
 * devices, registers one receiver for discovery and bond events, and starts discovery, which
 * restarts after each finish unless a pairing is running. The pairing flag gates taps and confirm,
 * so only one device is handled at a time. The receiver is released either in handleConfirm or in
 * onDestroyView, and it is nulled afterwards.
 */
package com.talvibex.android.connector.network;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.talvibex.android.connector.R;
import com.talvibex.android.connector.helper.PreferenceHelper;

import java.util.regex.Pattern;

public class BluetoothPairDialog extends DialogFragment implements BluetoothDeviceListAdapter.OnDeviceClickListener {

    public static final String TAG = BluetoothPairDialog.class.getSimpleName();

    /**
     * Only devices whose name matches this pattern are listed
     */
    private final static Pattern DEVICE_NAME_PATTERN = Pattern.compile("SP:R.+");

    @BindView(R.id.device_list)
    RecyclerView mDeviceList;
    @BindView(R.id.spinner_text)
    TextView mSpinnerText;

    /**
     * True from createBond until the bond result arrives; while set it blocks taps, confirm and
     * the discovery restart.
     */
    private boolean pairing = false;

    private BroadcastReceiver receiver;

    BluetoothDeviceListAdapter deviceAdapter;
    /**
     * Set in onAttach by casting the context, so a host that does not implement PairingCallback
     * fails there with ClassCastException.
     */
    private PairingCallback listener;

    public static BluetoothPairDialog newInstance() {
        return new BluetoothPairDialog();
    }

    /**
     * Pairing is cleared first because handleConfirm does nothing while it is true; without this
     * step, the dialog would not close after a bond.
     */
    private void saveDevice(BluetoothDevice device) {
        setPairingState(false);

        PreferenceHelper.putPreference(getContext(),
            getString(R.string.preference_key_bluetooth_device), device.getAddress());

        handleConfirm();
    }

    /**
     * Null names or addresses are rejected before the pattern runs. Devices already in the adapter
     * are rejected too, so a device that is both bonded and found by the scan is listed once.
     */
    private boolean isPairable(BluetoothDevice device) {
        final boolean matchesPspPattern =
                device.getName() != null && device.getAddress() != null && DEVICE_NAME_PATTERN
                        .matcher(device.getName()).matches();
        final boolean alreadyAdded = deviceAdapter.hasDevice(device);

        return matchesPspPattern && !alreadyAdded;
    }

    /**
     * Hiding the list during bonding keeps other rows from being tapped; the spinner text is set
     * by the callers.
     */
    private void setPairingState(boolean pairing) {
        this.pairing = pairing;

        mDeviceList.setVisibility(pairing ? View.GONE : View.VISIBLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bluetooth_pair_dialog, container, false);
        ButterKnife.bind(this, view);

        // Back presses and outside touches cannot dismiss the dialog, so the user leaves it
        // through handleConfirm, which unregisters the receiver.
        setCancelable(false);

        // Request the location permission for the device scan
        ActivityCompat
            .requestPermissions(getActivity(), new String[] { Manifest.permission.ACCESS_COARSE_LOCATION }, 0);

        deviceAdapter = new BluetoothDeviceListAdapter(this);
        mDeviceList.setAdapter(deviceAdapter);

        // Add all Bluetooth devices that are already paired in the system
        for (BluetoothDevice currentDevice : BluetoothAdapter.getDefaultAdapter()
            .getBondedDevices()) {
            if (isPairable(currentDevice)) {
                deviceAdapter.addDevice(currentDevice);
            }
        }

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();

                switch (action) {
                    case BluetoothDevice.ACTION_FOUND:
                        BluetoothDevice newDevice =
                            intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                        if (isPairable(newDevice)) {
                            deviceAdapter.addDevice(newDevice);
                        }
                        break;
                    case BluetoothAdapter.ACTION_DISCOVERY_FINISHED:
                        // Not while pairing, so the scan stays stopped during bonding
                        if (!pairing && getDialog() != null && getDialog().isShowing()) {
                            BluetoothAdapter.getDefaultAdapter().startDiscovery(); // Restart it once it finished
                        }
                        break;
                    case BluetoothDevice.ACTION_BOND_STATE_CHANGED:
                        // Invoked after a pairing or if a non-paired device gets clicked
                        switch (intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, 0)) {
                            case BluetoothDevice.BOND_BONDING:
                                // Only redraws the rows; the list stays hidden while pairing.
                                deviceAdapter.notifyDataSetChanged();
                                break;
                            case BluetoothDevice.BOND_BONDED:
                                // Any device that reaches BONDED while the receiver is registered
                                // is saved, not only the device that was tapped.
                                saveDevice(
                                    intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
                                break;
                            // Returns the dialog to scanning: the list is shown again, the text is
                            // reset and discovery restarts, because the tap path cancelled it.
                            case BluetoothDevice.BOND_NONE:
                                // Bonding failed or was rejected: list the devices and scan again
                                setPairingState(false);
                                mSpinnerText.setText(getString(R.string.bluetooth_pair_dialog_scanning_for_devices));
                                BluetoothAdapter.getDefaultAdapter().startDiscovery();
                                break;
                        }
                        break;
                }
            }
        };

        // One receiver is registered with three single-action filters; the single
        // unregisterReceiver in handleConfirm or onDestroyView removes all of them.
        getContext().registerReceiver(receiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
        getContext().registerReceiver(receiver,
            new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        getContext().registerReceiver(receiver,
            new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));

        mSpinnerText.setText(getString(R.string.bluetooth_pair_dialog_scanning_for_devices));
        // Simply start the discover again for every view created
        BluetoothAdapter.getDefaultAdapter().startDiscovery();

        return view;
    }

    @Override
    public void onDeviceClick(BluetoothDevice device) {
        if (!pairing) { // Make sure we only handle one at a time
            // Discovery is cancelled before bonding. The resulting finish broadcast arrives after
            // pairing is set, or after the receiver is gone on the bonded path, so discovery is
            // not restarted.
            BluetoothAdapter.getDefaultAdapter().cancelDiscovery();

            // An already bonded device skips createBond and is saved at once.
            if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                saveDevice(device);
            } else {
                setPairingState(true);

                mSpinnerText.setText(getString(R.string.bluetooth_pair_dialog_pairing_the_device));
                // The outcome comes back asynchronously as ACTION_BOND_STATE_CHANGED to the
                // receiver above.
                device.createBond();
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        listener = (PairingCallback) context;
    }

    @OnClick(R.id.confirm)
    public void handleConfirm() {
        // While a bond is pending, the confirm button has no effect.
        if (!pairing) {
            BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
            getContext().unregisterReceiver(receiver);
            // Nulling the receiver lets onDestroyView skip a second unregister, which would throw
            // IllegalArgumentException.
            receiver = null;
            listener.onPairingDone();

            dismiss();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A view destroyed before confirm, e.g. on rotation, releases the receiver it registered
        if (receiver != null) {
            getContext().unregisterReceiver(receiver);
            receiver = null;
        }
    }

    /**
     * Implemented by the hosting context and called once the device choice is finished and the
     * dialog is closing.
     */
    public interface PairingCallback {
        void onPairingDone();
    }
}
