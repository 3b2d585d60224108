/*
 * Builds the persistent status notification from the connection state stored in preferences and
 * offers helpers that post or cancel a notification by id. The notification text and icon follow
 * the state. A toggle action and an exit action each send a broadcast to
 * NotificationBroadcastReceiver, and tapping the notification reopens MainActivity as a new task.
 * On Android O and above, the silent channel is registered each time a notification is built.
 */
package com.talvibex.android.connector.helper;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.NotificationCompat;

import com.talvibex.android.connector.R;
import com.talvibex.android.connector.activity.MainActivity;
import com.talvibex.android.connector.broadcast.NotificationBroadcastReceiver;
import com.talvibex.android.connector.data.ConnectionState;
import com.talvibex.android.connector.data.ServiceAction;

public class NotificationHelper {

  /**
   * The same id names the channel that is created and the channel the builder posts to.
   */
  private static final String channelId = "b";

  public static Notification buildStatusNotification(Context context) {
    StringBuilder notificationContentBuilder = new StringBuilder();
    ConnectionState state;
    int notificationTextRes;
    int notificationIconRes;
    // An empty value counts as DISCONNECTED; a non-empty value that is not a constant name makes
    // valueOf throw IllegalArgumentException.
    String connState = PreferenceHelper
      .getPreference(context, context.getString(R.string.preference_key_connection_status));

    if (!connState.isEmpty()) {
      state = ConnectionState.valueOf(connState);
    } else {
      state = ConnectionState.DISCONNECTED;
    }

    // The DISCONNECTED case falls through to default only to pick the disabled icon. Any other
    // value would get that icon and empty content text.
    switch (state) {
      case CONNECTED:
        notificationTextRes = R.string.activity_main_connected;
        notificationIconRes = R.drawable.ic_bluetooth_connected;
        notificationContentBuilder.append(context.getString(R.string.notification_status, context.getString(notificationTextRes)));
        break;
      case CONNECTING:
        notificationTextRes = R.string.activity_main_connecting;
        notificationIconRes = R.drawable.ic_bluetooth_searching;
        notificationContentBuilder.append(context.getString(R.string.notification_status, context.getString(notificationTextRes)));
        break;
      case DISCONNECTING:
        notificationTextRes = R.string.activity_main_disconnecting;
        notificationIconRes = R.drawable.ic_bluetooth_searching;
        notificationContentBuilder.append(context.getString(R.string.notification_status, context.getString(notificationTextRes)));
        break;
      case DISCONNECTED:
        notificationTextRes = R.string.activity_main_disconnected;
        notificationContentBuilder.append(context.getString(R.string.notification_status, context.getString(notificationTextRes)));
        // falls through
      default:
        notificationIconRes = R.drawable.ic_bluetooth_disabled;
    }

    String notificationContentText = notificationContentBuilder.toString();

    // on SDK 26 and above create a channel
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      CharSequence name = context.getString(R.string.notification_channel_name);
      String description = context.getString(R.string.notification_channel_description);
      int importance = NotificationManager.IMPORTANCE_DEFAULT;
      NotificationChannel channel = new NotificationChannel(channelId, name, importance);
      // Passing a null sound makes the channel silent.
      channel.setSound(null, null);
      channel.setDescription(description);
      // Register the channel with the system.
      NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
      notificationManager.createNotificationChannel(channel);
    }

    // Create Notification
    Intent returnToMainActivity = new Intent(context, MainActivity.class);
    // These flags open MainActivity as the root of a fresh task, clearing any activities already
    // in that task.
    returnToMainActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    PendingIntent contentReturnPendingIntent = PendingIntent
      .getActivity(context, 0, returnToMainActivity, 0);

    NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, channelId);
    notificationBuilder.setSmallIcon(notificationIconRes);
    notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(notificationContentText));
    notificationBuilder.setContentText(notificationContentText);
    // Ongoing means the user cannot swipe it away, and alert-once means reposting under the same
    // id does not alert again.
    notificationBuilder.setOngoing(true);
    notificationBuilder.setContentIntent(contentReturnPendingIntent);
    notificationBuilder.setOnlyAlertOnce(true);
    notificationBuilder.setContentTitle(context.getString(R.string.app_name));
    notificationBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);

    //Connect/Disconnect Functionality
    Intent broadcastConState = new Intent(context, NotificationBroadcastReceiver.class);
    // The receiver reads the extra stored under the NOTIFICATION_BROADCAST name to tell the two
    // actions apart.
    broadcastConState.setAction(NotificationBroadcastReceiver.TAG);
    broadcastConState
      .putExtra(ServiceAction.NOTIFICATION_BROADCAST.name(), ServiceAction.NOTIFICATION_CONNECT_STATE.name());
    PendingIntent conStatePendingIntent = PendingIntent
      .getBroadcast(context, 1, broadcastConState, 0);
    // The button offers the opposite of the current state: Disconnect while CONNECTED or
    // CONNECTING, and Connect otherwise.
    switch (state) {
      case CONNECTED:
      case CONNECTING:
        notificationBuilder.addAction(R.drawable.ic_bluetooth_disabled, context.getString(R.string.activity_main_disconnect), conStatePendingIntent);
        break;
      case DISCONNECTED:
      case DISCONNECTING:
        notificationBuilder.addAction(R.drawable.ic_bluetooth_connected, context.getString(R.string.activity_main_connect), conStatePendingIntent);
        break;
      default:
        break;
    }

    //EXIT Functionality
    Intent exitBroadcast = new Intent(context, NotificationBroadcastReceiver.class);
    exitBroadcast.setAction(NotificationBroadcastReceiver.TAG);
    exitBroadcast.putExtra(ServiceAction.NOTIFICATION_BROADCAST.name(), ServiceAction.NOTIFICATION_CLOSE.name());
    PendingIntent exitPendingIntent = PendingIntent.getBroadcast(context, 2, exitBroadcast, 0);
    notificationBuilder.addAction(R.drawable.ic_bluetooth_disabled, context.getString(R.string.notification_exit), exitPendingIntent);

    return notificationBuilder.build();
  }

  public static void cancelNotification(Context context, int identifier) {
    // Removes the notification posted under the same identifier.
    NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
    notificationManager.cancel(identifier);
  }

  public static void showNotification(Context context, int identifier, Notification notification) {
    // Posting again under the same identifier replaces the existing notification.
    NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
    notificationManager.notify(identifier, notification);
  }

  /**
   * Each constant carries the integer id used to post or cancel its notification; STATUS uses 100.
   */
  public enum NotificationType {
    STATUS(100),
    ;
    public final int value;

    NotificationType(int value) {
      this.value = value;
    }
  }

}
