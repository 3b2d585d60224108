/*
 * Once bound, restarts the connection if it is not connected, then finishes this activity and
 * those below it in the task.
 */
package com.talvibex.android.connector.activity;

import com.talvibex.android.connector.service.ConnectService;

public class ConnectActivity extends BaseServiceActivity {

  @Override
  final void handleService(ConnectService service) {
    if (!service.isConnected()) {
      service.restartConnection();
    }
    finishAffinity();
  }

}
