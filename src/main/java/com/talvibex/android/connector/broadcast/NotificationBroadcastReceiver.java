package com.talvibex.android.connector.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.talvibex.android.connector.data.ServiceAction;

import org.greenrobot.eventbus.EventBus;

/**
 * Receives intents carrying a {@link ServiceAction}, e.g. from a notification button,
 * and posts the action on the event bus.
 */
public class NotificationBroadcastReceiver extends BroadcastReceiver {

    public static final String TAG = NotificationBroadcastReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // The extra is keyed by the NOTIFICATION_BROADCAST name, and its value must exactly
            // match a ServiceAction constant name. Any other value makes valueOf throw, and the
            // intent is dropped.
            ServiceAction action = ServiceAction.valueOf(intent.getStringExtra(
                ServiceAction.NOTIFICATION_BROADCAST.name()));
            EventBus.getDefault().post(action);
        } catch (IllegalArgumentException ex) {
            // Not a valid action
        }
    }
}
