// Stand-in for Firebase Cloud Messaging (firebase-messaging 17.x, not served for the support library).
// Records the subscribed topics (getSubscribedTopics); each subscription completes successfully.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.util.LinkedHashSet;
import java.util.Set;

public class FirebaseMessaging {

    private static final FirebaseMessaging instance = new FirebaseMessaging();

    private final Set<String> topics = new LinkedHashSet<>();

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public Task<Void> subscribeToTopic(String topic) {
        // Completes at once; the Firebase task waits for the server's answer.
        topics.add(topic);
        return new Task<>(true, null);
    }

    public Set<String> getSubscribedTopics() {
        return topics;
    }
}
