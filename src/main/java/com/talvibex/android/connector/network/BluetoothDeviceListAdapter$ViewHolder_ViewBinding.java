/*
 * Wires a device list row's container, name and MAC views into a ViewHolder's fields, and later
 * clears them. The constructor looks up each view by id in the row view and fails if a view is
 * missing or of another type. unbind may run only once; a second call throws because target is
 * already null.
 */
package com.talvibex.android.connector.network;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talvibex.android.connector.R;

// Generated code from Butter Knife. Do not modify!
public class BluetoothDeviceListAdapter$ViewHolder_ViewBinding implements Unbinder {
  private BluetoothDeviceListAdapter.ViewHolder target;

  public BluetoothDeviceListAdapter$ViewHolder_ViewBinding(BluetoothDeviceListAdapter.ViewHolder target,
      View source) {
    this.target = target;

    target.mDeviceContainer = Utils.findRequiredViewAsType(source, R.id.device_container, "field 'mDeviceContainer'", LinearLayout.class);
    target.mDeviceName = Utils.findRequiredViewAsType(source, R.id.device_name, "field 'mDeviceName'", TextView.class);
    target.mDeviceMac = Utils.findRequiredViewAsType(source, R.id.device_mac, "field 'mDeviceMac'", TextView.class);
  }

  @Override
  public void unbind() {
    BluetoothDeviceListAdapter.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target before the fields is what makes a repeated unbind reach the exception above.
    this.target = null;

    target.mDeviceContainer = null;
    target.mDeviceName = null;
    target.mDeviceMac = null;
  }
}
