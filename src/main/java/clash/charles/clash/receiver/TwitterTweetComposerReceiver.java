/*
 * Broadcast receiver that only prints the incoming intent's extras to standard output. It starts
 * no work and stores nothing.
 */
package clash.charles.clash.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class TwitterTweetComposerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle intentExtras = intent.getExtras();
        // getExtras() returns null when the intent carries no extras, and the concatenation then
        // prints "null".
        System.out.println("Intent Extras = " + intentExtras);
    }
}
