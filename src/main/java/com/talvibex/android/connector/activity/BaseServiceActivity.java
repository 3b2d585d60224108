/*
 * Binds to ConnectService when created, asking the system to create it if needed, and passes the
 * bound service to the subclass through handleService once the binder arrives. The binding is
 * released in onDestroy. Subclasses act only after the asynchronous bind completes, never directly
 * from onCreate.
 */
package com.talvibex.android.connector.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.talvibex.android.connector.service.ConnectService;

public abstract class BaseServiceActivity extends Activity {

  private ServiceConnection serviceConnection;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    serviceConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName className, IBinder service) {
        // The cast throws ClassCastException if the binder returned is not a ConnectionBinder.
        ConnectService.ConnectionBinder connectionBinder = (ConnectService.ConnectionBinder) service;
        handleService(connectionBinder.connectService);
      }

      @Override
      public void onServiceDisconnected(ComponentName className) {
      }
    };

    bindService(new Intent(this, ConnectService.class), serviceConnection, Context.BIND_AUTO_CREATE);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (serviceConnection != null) {
      unbindService(serviceConnection);
    }
  }

  /**
   * Called on the main thread from onServiceConnected; each subclass decides what to do with the
   * live service.
   */
  abstract void handleService(ConnectService service);
}
