/*
 * Builds the messaging service declared in the manifest for the Firebase messaging action, without
 * naming its class. It then checks that a new token subscribes to the app topic and that a
 * received message is logged. The test compares the order of the debug lines logged under the
 * SELTATEC tag.
 */
package de.seltatec.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationProviderFirebaseTest {

    @Test
    public void theManifestsMessagingServiceSubscribesANewTokenToTheAppTopicAndLogsAMessage() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The service is found through the manifest's intent filter, so the test follows whatever
        // class the manifest names.
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(context.getPackageName());
        ResolveInfo info = context.getPackageManager().resolveService(event, 0);
        FirebaseMessagingService service = (FirebaseMessagingService) Robolectric
                .buildService(Class.forName(info.serviceInfo.name).asSubclass(Service.class), event).create().get();

        // A refreshed token must subscribe the app to its topic.
        service.onNewToken("token-1");
        assertTrue(FirebaseMessaging.getInstance().getSubscribedTopics().contains("de.ihklimburg.magazin"));

        // The message carries the data edition=42 and a body text; only the body shows up in the
        // log below.
        service.onMessageReceived(new RemoteMessage(Collections.singletonMap("edition", "42"), "Die neue Ausgabe ist da"));
        List<String> logged = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SELTATEC")) {
            // Only debug entries are compared, in the order they were logged.
            if (item.type == Log.DEBUG) {
                logged.add(item.msg);
            }
        }
        assertEquals(Arrays.asList("Refreshed token", "subscribed to app topic: de.ihklimburg.magazin",
                "Message Notification Body: Die neue Ausgabe ist da"), logged);
    }
}
