/*
 * Main screen that shows the stored Bluetooth device, the connection state, terminal details and
 * update status. It binds to and starts ConnectService, and forwards connect-button clicks to the
 * bound service as handleConnectionState calls. The display is rebuilt from shared preferences by
 * loadSavedState on bind, on resume and on every ConnectionState event. StatusEvent and
 * TerminalInfo events from EventBus refresh their parts directly while the activity is resumed.
 * The connectionState field decides what may be shown: terminal and update details appear only
 * while it is CONNECTED.
 */
package com.talvibex.android.connector.activity;

import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindString;
import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.gson.Gson;
import com.talvibex.android.connector.R;
import com.talvibex.android.connector.data.ConnectionState;
import com.talvibex.android.connector.data.ServiceAction;
import com.talvibex.android.connector.data.StatusEvent;
import com.talvibex.android.connector.data.TerminalInfo;
import com.talvibex.android.connector.helper.GsonProvider;
import com.talvibex.android.connector.helper.PreferenceHelper;
import com.talvibex.android.connector.network.BluetoothPairDialog;
import com.talvibex.android.connector.service.ConnectService;

import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.Subscribe;

public class MainActivity extends AppCompatActivity implements BluetoothPairDialog.PairingCallback {

  private static final String TAG = MainActivity.class.getSimpleName();
  @BindView(R.id.device_name)
  TextView mDeviceName;
  @BindView(R.id.device_address)
  TextView mDeviceAddress;
  @BindView(R.id.connect_status)
  TextView mConnectStatus;
  @BindView(R.id.version)
  TextView mVersionNumber;
  @BindView(R.id.terminal_id)
  TextView mTerminalId;
  @BindView(R.id.serial_number)
  TextView mSerialNumber;
  @BindView(R.id.update_status)
  TextView mUpdateStatus;
  @BindView(R.id.update_progress)
  TextView mUpdateProgress;
  @BindView(R.id.spinner)
  ProgressBar mSpinner;
  @BindView(R.id.btn_connect_text)
  TextView mBtnConnectText;
  @BindString(R.string.preference_key_connection_status)
  String mKeyConnectionState;
  @BindString(R.string.preference_key_terminal_info)
  String mKeyTerminalInfo;
  @BindString(R.string.preference_key_status_event)
  String mKeyStatusEvent;
  /**
   * Written only by updateConnectionState; read by showStatus and showTerminalInfo, and sent to
   * the service on each click.
   */
  private ConnectionState connectionState = ConnectionState.DISCONNECTED;
  private ServiceConnection serviceConnection;
  /**
   * Null until onServiceConnected runs and again after unbindConnectService; whether it is null
   * decides if a click is forwarded or starts a new bind.
   */
  private ConnectService service;

  /**
   * When connected, statusEvent must be non-null because its fields are read. Example:
   * updateStatus "DOWNLOADING" with updateProgress 40 shows "DOWNLOADING" and "40%"; any other
   * non-empty status clears the progress; a null or empty status shows the up-to-date text.
   */
  private void showStatus(StatusEvent statusEvent) {
    if (connectionState == ConnectionState.CONNECTED) {
      if (statusEvent.updateStatus != null && !statusEvent.updateStatus.isEmpty()) {
        mUpdateStatus.setText(statusEvent.updateStatus);
        if (Objects.equals(statusEvent.updateStatus, "DOWNLOADING")) {
          // The "%%" in the format prints a literal percent sign after the value.
          mUpdateProgress.setText(String.format("%s%%", statusEvent.updateProgress));
        } else {
          mUpdateProgress.setText("");
        }
      } else {
        mUpdateStatus.setText(R.string.activity_main_up_to_date);
        mUpdateProgress.setText("");
      }
    } else {
      mUpdateStatus.setText(R.string.activity_main_na_info);
      mUpdateProgress.setText("");
    }
  }

  private void showTerminalInfo(TerminalInfo terminalInfo) {
    // All three fields must be present; if any one is null, all three show the n/a text together.
    if (connectionState == ConnectionState.CONNECTED && terminalInfo.version != null && terminalInfo.terminalId != null && terminalInfo.hardwareId != null) {
      mVersionNumber.setText(terminalInfo.version);
      mTerminalId.setText(String.valueOf(terminalInfo.terminalId));
      mSerialNumber.setText(terminalInfo.hardwareId);
    } else {
      mVersionNumber.setText(R.string.activity_main_na_info);
      mTerminalId.setText(R.string.activity_main_na_info);
      mSerialNumber.setText(R.string.activity_main_na_info);
    }
  }

  private void updateConnectionState(final ConnectionState newState) {
    // The field is stored before the views change, so later showStatus and showTerminalInfo calls
    // see the new state. The button text names the opposite action. CONNECTING and DISCONNECTED
    // also blank the detail fields, while CONNECTED and DISCONNECTING leave them as they were.
    connectionState = newState;
    switch (newState) {
      case CONNECTED:
        mConnectStatus.setText(R.string.activity_main_connected);
        mBtnConnectText.setText(R.string.activity_main_disconnect);
        mSpinner.setVisibility(View.GONE);
        mConnectStatus.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorSuccess));
        break;
      case CONNECTING:
        mConnectStatus.setText(R.string.activity_main_connecting);
        mBtnConnectText.setText(R.string.activity_main_disconnect);
        mSpinner.setVisibility(View.VISIBLE);
        mConnectStatus.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorWarning));
        showDisconnectedState();
        break;
      case DISCONNECTING:
        mConnectStatus.setText(R.string.activity_main_disconnecting);
        mBtnConnectText.setText(R.string.activity_main_connect);
        mSpinner.setVisibility(View.VISIBLE);
        mConnectStatus.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorWarning));
        break;
      case DISCONNECTED:
        mConnectStatus.setText(R.string.activity_main_disconnected);
        mBtnConnectText.setText(R.string.activity_main_connect);
        mSpinner.setVisibility(View.GONE);
        mConnectStatus.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorDanger));
        showDisconnectedState();
        break;
    }
  }

  private void showDevice() {
    // Returns null when no valid address is stored, which shows the no-device text and an empty
    // address.
    BluetoothDevice connectedDevice = PreferenceHelper.getBluetoothDevice(getApplicationContext());
    if (connectedDevice != null) {
      mDeviceName.setText(connectedDevice.getName());
      mDeviceAddress.setText(connectedDevice.getAddress());
    } else {
      mDeviceName.setText(R.string.activity_main_no_device_selected);
      mDeviceAddress.setText("");
    }
  }

  private void initServiceConnection() {
    // Drops any earlier binding first, which also stops the service, so only one connection object
    // is ever held.
    unbindConnectService();
    serviceConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName className, IBinder service) {
        ConnectService.ConnectionBinder connectionBinder = (ConnectService.ConnectionBinder) service;
        // Service connection established
        MainActivity.this.service = connectionBinder.connectService;
        // The service is assigned first so that clicks made after the saved state is shown reach
        // it.
        loadSavedState();
      }

      @Override
      public void onServiceDisconnected(ComponentName className) {
        // Service connection terminated, clear service object
        unbindConnectService();
        showDisconnectedState();
      }
    };
    bindConnectService();
  }

  private void bindConnectService() {
    Intent serviceIntent = new Intent(getApplicationContext(), ConnectService.class);
    // The service is both bound and started, so it remains started until stopService is called;
    // the binding alone does not keep it running.
    bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    startService(serviceIntent);
  }

  private void showDisconnectedState() {
    mVersionNumber.setText(R.string.activity_main_na_info);
    mTerminalId.setText(R.string.activity_main_na_info);
    mSerialNumber.setText(R.string.activity_main_na_info);
    mUpdateStatus.setText(R.string.activity_main_na_info);
    mUpdateProgress.setText("");
  }

  /**
   * On a first run the connection-state preference is empty, valueOf throws
   * IllegalArgumentException, and the catch writes DISCONNECTED and "{}" as defaults so that the
   * next load parses. The views are not updated in that branch.
   */
  private void loadSavedState() {
    try {
      Gson gson = GsonProvider.getGson();
      ConnectionState lastKnownState = ConnectionState.valueOf(
        PreferenceHelper.getPreference(getApplicationContext(), mKeyConnectionState)
      );
      TerminalInfo terminalInfo = gson
        .fromJson(PreferenceHelper.getPreference(getApplicationContext(), mKeyTerminalInfo), TerminalInfo.class);
      StatusEvent statusEvent = gson
        .fromJson(PreferenceHelper.getPreference(getApplicationContext(), mKeyStatusEvent), StatusEvent.class);

      // The state must be applied first because both show methods read connectionState.
      updateConnectionState(lastKnownState);
      showTerminalInfo(terminalInfo);
      showStatus(statusEvent);
    } catch (IllegalArgumentException e) {
      Log.w(TAG, e.toString());
      // reset default state on error
      PreferenceHelper.putPreference(getApplicationContext(), mKeyConnectionState, ConnectionState.DISCONNECTED.name());
      PreferenceHelper.putPreference(getApplicationContext(), mKeyStatusEvent, "{}");
      PreferenceHelper.putPreference(getApplicationContext(), mKeyTerminalInfo, "{}");
    }
  }

  @OnClick(R.id.settings)
  public void openBluetoothPairDialog() {
    // show the dialog
    BluetoothPairDialog.newInstance().show(getSupportFragmentManager(), BluetoothPairDialog.TAG);
    // For any state other than DISCONNECTED, also runs handleClickBtn, which sends the current
    // state to the service.
    if (connectionState != ConnectionState.DISCONNECTED)
      handleClickBtn();
  }

  private void unbindConnectService() {
    // Does nothing when no connection is held. Otherwise it releases the binding, clears the
    // service reference and stops the started service.
    if (serviceConnection != null) {
      unbindService(serviceConnection);
      serviceConnection = null;
      service = null;
      stopService(new Intent(getApplicationContext(), ConnectService.class));
    }
  }

  @Override
  public final void onPairingDone() {
    // Refreshes the device shown, then behaves exactly as a press of the connect button.
    showDevice();
    handleClickBtn();
  }

  @OnClick(R.id.btn_connect)
  public void handleClickBtn() {
    // With no bound service, this click only starts a new bind; the current state is not sent to
    // the service for this press.
    if (service != null) {
      service.handleConnectionState(connectionState);
    } else {
      initServiceConnection();
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onConnectionStateEvent(ConnectionState connectionState) {
    // The event payload, which shadows the field, is ignored; the state is reread from preferences
    // along with the terminal and status data.
    loadSavedState();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);
    ButterKnife.bind(this);
    showDevice();
    initServiceConnection();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Only unbinds; unlike unbindConnectService it does not call stopService or clear the fields.
    if (serviceConnection != null) {
      unbindService(serviceConnection);
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEventBusEvent(ServiceAction serviceAction) {
    // Only STOP_SERVICE is handled; any other action is ignored.
    switch (serviceAction) {
      case STOP_SERVICE:
        unbindConnectService();
        break;
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    // Events posted while paused are not delivered here, so onResume reloads everything from
    // preferences.
    EventBus.getDefault().unregister(this);
  }

  @Override
  public void onResume() {
    super.onResume();
    // Registers before loading the saved state, so events that arrive during or after the reload
    // are not missed.
    EventBus.getDefault().register(this);
    loadSavedState();
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onStatusEvent(StatusEvent statusEvent) {
    showStatus(statusEvent);
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onTerminalInfoEvent(TerminalInfo terminalInfo) {
    showTerminalInfo(terminalInfo);
  }

}
