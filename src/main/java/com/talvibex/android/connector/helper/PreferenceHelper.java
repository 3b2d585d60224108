/*
 * Reads and writes string values in the app's default SharedPreferences and turns the stored
 * device address into a BluetoothDevice.
 */
package com.talvibex.android.connector.helper;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.talvibex.android.connector.R;

public final class PreferenceHelper {

  public static BluetoothDevice getBluetoothDevice(Context context) {
    SharedPreferences preferences = PreferenceManager
      .getDefaultSharedPreferences(context);
    String preferenceKey = context
      .getString(R.string.preference_key_bluetooth_device);
    // A missing address gives "", which getRemoteDevice rejects with IllegalArgumentException;
    // with no Bluetooth adapter, getDefaultAdapter returns null and the call throws
    // NullPointerException. Both cases return null.
    String deviceAddress = preferences.getString(preferenceKey, "");
    try {
      return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(deviceAddress);
    } catch (NullPointerException | IllegalArgumentException e) {
    }
    return null;
  }

  public static String getPreference(Context context, String key) {
    SharedPreferences preferences = PreferenceManager
      .getDefaultSharedPreferences(context);
    // An absent key yields "", and surrounding whitespace is trimmed from every value read.
    return preferences.getString(key, "").trim();
  }

  public static void putPreference(Context context, String key, String value) {
    // apply writes to disk asynchronously, but the new value is visible to later reads right away.
    PreferenceManager
      .getDefaultSharedPreferences(context)
      .edit()
      .putString(key, value)
      .apply();
  }

}
