/*
 * Connects MainActivity's annotated fields to views under a layout root and attaches its two click
 * handlers. It also fills the three preference-key strings from resources. The constructor looks
 * up each view by id, and each lookup fails if the view is missing or has the wrong type. The
 * settings and connect views get debouncing listeners that call openBluetoothPairDialog and
 * handleClickBtn. unbind nulls the view fields and removes the listeners, leaving the string
 * fields set; a second call to unbind throws.
 */
package com.talvibex.android.connector.activity;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.talvibex.android.connector.R;

public class MainActivity_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind, which marks the bindings as cleared.
   */
  private MainActivity target;
  private View viewSettings;
  private View viewBtnConnect;

  public MainActivity_ViewBinding(MainActivity target, View source) {
    this.target = target;

    // Each lookup throws when the id is absent or the view is not of the given class; the quoted
    // text names the field in that error.
    target.mDeviceName = Utils.findRequiredViewAsType(source,  R.id.device_name, "field 'mDeviceName'", TextView.class);
    target.mDeviceAddress = Utils.findRequiredViewAsType(source,  R.id.device_address, "field 'mDeviceAddress'", TextView.class);
    target.mConnectStatus = Utils.findRequiredViewAsType(source,  R.id.connect_status, "field 'mConnectStatus'", TextView.class);
    target.mVersionNumber = Utils.findRequiredViewAsType(source,  R.id.version, "field 'mVersionNumber'", TextView.class);
    target.mTerminalId = Utils.findRequiredViewAsType(source,  R.id.terminal_id, "field 'mTerminalId'", TextView.class);
    target.mSerialNumber = Utils.findRequiredViewAsType(source,  R.id.serial_number, "field 'mSerialNumber'", TextView.class);
    target.mUpdateStatus = Utils.findRequiredViewAsType(source,  R.id.update_status, "field 'mUpdateStatus'", TextView.class);
    target.mUpdateProgress = Utils.findRequiredViewAsType(source,  R.id.update_progress, "field 'mUpdateProgress'", TextView.class);
    target.mSpinner = Utils.findRequiredViewAsType(source,  R.id.spinner, "field 'mSpinner'", ProgressBar.class);
    target.mBtnConnectText = Utils.findRequiredViewAsType(source,  R.id.btn_connect_text, "field 'mBtnConnectText'", TextView.class);
    viewSettings = Utils.findRequiredView(source,  R.id.settings, "method 'openBluetoothPairDialog'");
    // The debouncing listener drops a click that follows another too closely, so rapid taps run
    // the handler once.
    viewSettings.setOnClickListener(new DebouncingOnClickListener() {
      public final void doClick(View p0) {
        target.openBluetoothPairDialog();
      }
    });

    viewBtnConnect = Utils.findRequiredView(source,  R.id.btn_connect, "method 'handleClickBtn'");
    viewBtnConnect.setOnClickListener(new DebouncingOnClickListener() {
      public final void doClick(View p0) {
        target.handleClickBtn();
      }
    });

    // The preference keys are resolved from the resources of the source view's context.
    Context context = source.getContext();
    Resources res = context.getResources();
    target.mKeyConnectionState = res.getString(R.string.preference_key_connection_status);
    target.mKeyTerminalInfo = res.getString(R.string.preference_key_terminal_info);
    target.mKeyStatusEvent = res.getString(R.string.preference_key_status_event);
  }

  @Override
  public void unbind() {
    MainActivity target = this.target;
    // A second unbind fails here because target was already cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mDeviceName = null;
    target.mDeviceAddress = null;
    target.mConnectStatus = null;
    target.mVersionNumber = null;
    target.mTerminalId = null;
    target.mSerialNumber = null;
    target.mUpdateStatus = null;
    target.mUpdateProgress = null;
    target.mSpinner = null;
    target.mBtnConnectText = null;

    // Listeners are removed before the references are dropped, so the views no longer hold a path
    // back to the activity.
    viewSettings.setOnClickListener(null);
    viewSettings = null;
    viewBtnConnect.setOnClickListener(null);
    viewBtnConnect = null;
  }
}
