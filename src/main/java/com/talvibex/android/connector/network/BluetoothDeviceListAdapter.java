/*
 * RecyclerView adapter over an ordered list of Bluetooth devices, each row showing the device's
 * name and MAC address. Tapping a row hands that row's device to the OnDeviceClickListener given
 * at construction. addDevice appends and redraws the whole list, while hasDevice lets callers skip
 * a device that is already shown, using BluetoothDevice equality.
 */
package com.talvibex.android.connector.network;

import android.bluetooth.BluetoothDevice;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.talvibex.android.connector.R;

import java.util.ArrayList;
import java.util.List;

final class BluetoothDeviceListAdapter extends RecyclerView.Adapter {
    private List<BluetoothDevice> devices = new ArrayList<>();

    OnDeviceClickListener listener;

    BluetoothDeviceListAdapter(OnDeviceClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return devices.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.component_bluetooth_device_list_item, parent, false);
        return new ViewHolder(v);
    }

    /**
     * Does not check for duplicates itself; callers test hasDevice first, so the same device added
     * twice would appear twice.
     */
    void addDevice(BluetoothDevice device) {
        devices.add(device);
        // Notify the adapter's observers of the change
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ViewHolder viewHolder = (ViewHolder) holder;
        // position indexes the list directly, so list order is insertion order.
        final BluetoothDevice device = devices.get(position);

        viewHolder.mDeviceName.setText(device.getName());
        viewHolder.mDeviceMac.setText(device.getAddress());
        // A new listener is set on every bind, so a recycled row always reports the device it
        // currently shows, captured as the final local.
        viewHolder.mDeviceContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onDeviceClick(device);
            }
        });
    }

    boolean hasDevice(BluetoothDevice device) {
        return devices.contains(device);
    }

    public interface OnDeviceClickListener {
        void onDeviceClick(BluetoothDevice device);
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.device_container)
        LinearLayout mDeviceContainer;
        @BindView(R.id.device_name)
        TextView mDeviceName;
        @BindView(R.id.device_mac)
        TextView mDeviceMac;

        ViewHolder(View view) {
            super(view);
            // Fills the @BindView fields through the generated ViewHolder binding; it must run
            // before onBindViewHolder touches them.
            ButterKnife.bind(this, view);
        }
    }
}
