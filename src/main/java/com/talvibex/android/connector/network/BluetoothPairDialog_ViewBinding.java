/*
 * Binds the dialog's device list and spinner text fields, and routes confirm button clicks to
 * handleConfirm. unbind clears both fields and removes the click listener. A second unbind call
 * throws, because target is already null.
 */
package com.talvibex.android.connector.network;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.talvibex.android.connector.R;

// Generated code from Butter Knife. Do not modify!
public class BluetoothPairDialog_ViewBinding implements Unbinder {
  private BluetoothPairDialog target;

  private View confirmView;

  public BluetoothPairDialog_ViewBinding(final BluetoothPairDialog target, View source) {
    this.target = target;

    View view;
    target.mDeviceList = Utils.findRequiredViewAsType(source, R.id.device_list, "field 'mDeviceList'", RecyclerView.class);
    target.mSpinnerText = Utils.findRequiredViewAsType(source, R.id.spinner_text, "field 'mSpinnerText'", TextView.class);
    view = Utils.findRequiredView(source, R.id.confirm, "method 'handleConfirm'");
    // Kept so that unbind can detach the click listener from the same view.
    confirmView = view;
    // The debouncing listener suppresses rapid repeated clicks, so handleConfirm is not run twice
    // in quick succession.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.handleConfirm();
      }
    });
  }

  @Override
  public void unbind() {
    BluetoothPairDialog target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mDeviceList = null;
    target.mSpinnerText = null;

    // Removing the listener drops the anonymous class's reference to the old dialog.
    confirmView.setOnClickListener(null);
    confirmView = null;
  }
}
