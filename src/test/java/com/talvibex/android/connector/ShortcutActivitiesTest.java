/*
 * Launches ConnectActivity and DisconnectActivity through Phone.launch, which forwards their start
 * requests to ConnectService. Each test checks that the activity has already finished by the time
 * launch returns. Launching an activity a second time, when the connection is already in the state
 * it asks for, must leave that state as it is.
 */
package com.talvibex.android.connector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.talvibex.android.connector.activity.ConnectActivity;
import com.talvibex.android.connector.activity.DisconnectActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** ConnectActivity and DisconnectActivity act on the connection and close. */
@RunWith(RobolectricTestRunner.class)
public class ShortcutActivitiesTest {

  private final Phone phone = new Phone();

  @Before
  public void setUp() {
    phone.saveTerminal();
  }

  @After
  public void tearDown() throws InterruptedException {
    phone.shutDown();
  }

  private void connectWith(Class<? extends Activity> activity) throws InterruptedException {
    // isFinishing is true once the activity has called finish, which these activities have done by
    // the time launch returns.
    assertTrue(phone.launch(activity).isFinishing());
    Phone.waitFor(() -> phone.savedState().equals("CONNECTED") && phone.terminal.isAnswering());
  }

  @Test
  public void connectActivityConnectsOnlyWhenDisconnected() throws InterruptedException {
    connectWith(ConnectActivity.class);

    // A second launch while connected; the service must still be connected afterwards.
    connectWith(ConnectActivity.class);
    assertTrue(phone.service.isConnected());
  }

  @Test
  public void disconnectActivityDisconnectsOnlyWhenConnected() throws InterruptedException {
    connectWith(ConnectActivity.class);

    assertTrue(phone.launch(DisconnectActivity.class).isFinishing());
    Phone.waitFor(() -> phone.savedState().equals("DISCONNECTED") && !phone.service.isConnected());

    assertTrue(phone.launch(DisconnectActivity.class).isFinishing());
    assertFalse(phone.service.isConnected());
    assertEquals("DISCONNECTED", phone.savedState());
  }
}
