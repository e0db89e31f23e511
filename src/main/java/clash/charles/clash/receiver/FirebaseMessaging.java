/*
 * Receives Firebase Cloud Messaging messages and only writes the sender and the data payload to
 * the debug log under the "Timenote" tag; it does nothing else with them.
 */
package clash.charles.clash.receiver;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class FirebaseMessaging extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d("Timenote", "From: " + remoteMessage.getFrom());
        Log.d("Timenote", "Notification Message Body: " + remoteMessage.getData());
    }
}
