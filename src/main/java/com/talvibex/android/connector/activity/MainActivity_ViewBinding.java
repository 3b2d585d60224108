package com.talvibex.android.connector.activity;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.a.a;
import butterknife.a.b;

import com.talvibex.android.connector.R;

/**
 * Fills MainActivity's view and string fields from the given layout and wires its two click
 * handlers. Those fields are assigned directly here, so they must not become private.
 */
public class MainActivity_ViewBinding implements Unbinder {
  private MainActivity target;
  private View viewSettings;
  private View viewBtnConnect;

  public MainActivity_ViewBinding(MainActivity target, View source) {
    this.target = target;

    target.mDeviceName = b.a(source,  R.id.device_name, "field 'mDeviceName'", TextView.class);
    target.mDeviceAddress = b.a(source,  R.id.device_address, "field 'mDeviceAddress'", TextView.class);
    target.mConnectStatus = b.a(source,  R.id.connect_status, "field 'mConnectStatus'", TextView.class);
    target.mVersionNumber = b.a(source,  R.id.version, "field 'mVersionNumber'", TextView.class);
    target.mTerminalId = b.a(source,  R.id.terminal_id, "field 'mTerminalId'", TextView.class);
    target.mSerialNumber = b.a(source,  R.id.serial_number, "field 'mSerialNumber'", TextView.class);
    target.mUpdateStatus = b.a(source,  R.id.update_status, "field 'mUpdateStatus'", TextView.class);
    target.mUpdateProgress = b.a(source,  R.id.update_progress, "field 'mUpdateProgress'", TextView.class);
    target.mSpinner = b.a(source,  R.id.spinner, "field 'mSpinner'", ProgressBar.class);
    target.mBtnConnectText = b.a(source,  R.id.btn_connect_text, "field 'mBtnConnectText'", TextView.class);
    // Clicks on the settings view and on the connect button call these two MainActivity methods.
    // The methods must keep these names and take no parameters.
    viewSettings = b.a(source,  R.id.settings, "method 'openBluetoothPairDialog'");
    viewSettings.setOnClickListener(new a() {
      public final void a() {
        target.openBluetoothPairDialog();
      }
    });

    viewBtnConnect = b.a(source,  R.id.btn_connect, "method 'handleClickBtn'");
    viewBtnConnect.setOnClickListener(new a() {
      public final void a() {
        target.handleClickBtn();
      }
    });

    // Preference keys are read from resources here, so the mKey* fields are null in MainActivity
    // until this constructor has run.
    Context context = source.getContext();
    Resources res = context.getResources();
    target.mKeyConnectionState = res.getString(R.string.preference_key_connection_status);
    target.mKeyTerminalInfo = res.getString(R.string.preference_key_terminal_info);
    target.mKeyStatusEvent = res.getString(R.string.preference_key_status_event);
  }
}
