/*
 * Once bound, disconnects if a connection is active, then finishes this activity and those below
 * it in the task.
 */
package com.talvibex.android.connector.activity;

import com.talvibex.android.connector.service.ConnectService;

public class DisconnectActivity extends BaseServiceActivity {

  @Override
  final void handleService(ConnectService service) {
    if (service.isConnected()) {
      service.disconnect();
    }
    finishAffinity();
  }

}
