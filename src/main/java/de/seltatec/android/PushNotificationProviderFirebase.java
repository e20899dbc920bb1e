/*
 * Receives Firebase Cloud Messaging callbacks for the app. An incoming message is checked for a
 * data payload, which triggers handleDataMessage, and for a notification payload, whose body is
 * logged. When Firebase issues a new registration token, the service asks to subscribe the device
 * to a topic named after the app's package name and logs the outcome once the asynchronous task
 * completes. It then hands the token to sendRegistrationToServer.
 */
package de.seltatec.android;

import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * This class handles push notifications. It can be used as provider for push notifications.
 */
public class PushNotificationProviderFirebase extends FirebaseMessagingService {


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            // handleDataMessage takes no arguments, so the data map itself is not passed along.
            handleDataMessage();
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            // Only the notification body is logged; the title and other fields are not read.
            Log.d("SELTATEC", "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }

    private void handleDataMessage() {
    }


    @Override
    public void onNewToken(String token) {
        Log.d("SELTATEC", "Refreshed token");

        // The package name is used as the topic name, so installs of the same package share one
        // topic.
        final String packageName = getApplication().getPackageName();
        FirebaseMessaging.getInstance().subscribeToTopic(packageName).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                String msg = "subscribed to app topic: " + packageName;
                if (!task.isSuccessful()) {
                    // On failure the log line carries neither the topic name nor the task's
                    // exception.
                    msg = "error subscribing to app topic";
                }
                Log.d("SELTATEC", msg);
            }
        });
        // This runs right after the subscription request is queued, without waiting for its
        // result, so it does not depend on the subscription succeeding.
        sendRegistrationToServer(token);
    }

    private void sendRegistrationToServer(String token) {
    }
}
