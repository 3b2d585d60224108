package com.talvibex.android.connector.network;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.a.a;
import butterknife.a.b;

import com.talvibex.android.connector.R;

// Generated code from Butter Knife. Do not modify!
public class BluetoothPairDialog_ViewBinding implements Unbinder {
  private BluetoothPairDialog target;

  private View confirmView;

  public BluetoothPairDialog_ViewBinding(final BluetoothPairDialog target, View source) {
    this.target = target;

    View view;
    // These ids refer to views in fragment_bluetooth_pair_dialog, the layout inflated by the
    // dialog.
    target.mDeviceList = b.a(source, R.id.device_list, "field 'mDeviceList'", RecyclerView.class);
    target.mSpinnerText = b.a(source, R.id.spinner_text, "field 'mSpinnerText'", TextView.class);
    // Confirm clicks go to handleConfirm, which does nothing while pairing is true.
    view = b.a(source, R.id.confirm, "method 'handleConfirm'");
    confirmView = view;
    view.setOnClickListener(new a() {
      @Override
      public void a() {
        target.handleConfirm();
      }
    });
  }
}
