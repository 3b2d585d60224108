/*
 * Connects the app before each test the way a user would: it saves a terminal and launches
 * MainActivity, which starts the connection by itself. The tests then read the status
 * notification, id 100, from Robolectric's NotificationManager shadow and fire its action intents.
 * After each action they wait on the saved state and the service, then read the notification
 * again, since its text and first action follow the state.
 */
package com.talvibex.android.connector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.talvibex.android.connector.activity.MainActivity;
import com.talvibex.android.connector.broadcast.NotificationBroadcastReceiver;
import com.talvibex.android.connector.data.ServiceAction;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The status notification and its Connect, Disconnect and Exit actions. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

  private final Phone phone = new Phone();
  private NotificationManager notifications;

  @Before
  public void connect() throws InterruptedException {
    notifications = (NotificationManager) phone.app.getSystemService(Context.NOTIFICATION_SERVICE);
    phone.saveTerminal();
    phone.launch(MainActivity.class);
    Phone.waitFor(() -> phone.savedState().equals("CONNECTED") && phone.terminal.isAnswering());
  }

  @After
  public void tearDown() throws InterruptedException {
    phone.shutDown();
  }

  private Notification status() {
    // Returns null once the notification is cancelled, which the exit test checks.
    return shadowOf(notifications).getNotification(100);
  }

  private static void send(Notification.Action action) throws PendingIntent.CanceledException {
    action.actionIntent.send();
    // Runs the main looper so the broadcast sent by the pending intent is received before the
    // caller checks anything.
    Phone.idle();
  }

  @Test
  public void connectActionTogglesTheConnection() throws Exception {
    Notification connected = status();
    assertEquals("Status: CONNECTED", connected.extras.getString(Notification.EXTRA_TEXT));
    assertEquals("Disconnect", connected.actions[0].title.toString());
    assertEquals("Exit", connected.actions[1].title.toString());

    // A broadcast carrying RESTART in this extra, sent directly rather than through an action,
    // must leave the connection CONNECTED.
    phone.app.sendBroadcast(new Intent(phone.app, NotificationBroadcastReceiver.class)
        .putExtra(ServiceAction.NOTIFICATION_BROADCAST.name(), "RESTART"));
    Phone.idle();
    assertEquals("CONNECTED", phone.savedState());

    // actions[0] is the toggle: Disconnect while connected, Connect once disconnected.
    send(connected.actions[0]);
    Phone.waitFor(() -> phone.savedState().equals("DISCONNECTED") && !phone.service.isConnected());
    Notification disconnected = status();
    assertEquals("Status: DISCONNECTED", disconnected.extras.getString(Notification.EXTRA_TEXT));
    assertEquals("Connect", disconnected.actions[0].title.toString());

    send(disconnected.actions[0]);
    Phone.waitFor(() -> phone.savedState().equals("CONNECTED"));
  }

  @Test
  public void exitDisconnectsAndStopsTheService() throws Exception {
    send(status().actions[1]);

    // Waits until the service has stopped itself. The test then checks that the service
    // disconnected, that the notification was cleared, and that a stop of a service was recorded.
    Phone.waitFor(() -> shadowOf(phone.service).isStoppedBySelf());
    assertFalse(phone.service.isConnected());
    assertEquals("DISCONNECTED", phone.savedState());
    assertNull(status());
    assertTrue(shadowOf(phone.app).getNextStoppedService() != null);
  }
}
