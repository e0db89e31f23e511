/*
 * Robolectric tests of app start-up and navigation in the TabBar activity. They cover registering
 * the user with the stub backend, the four tab indicators, forwarding a push token, logging
 * received push messages, routing notification intents to a clash, per-tab back stacks and
 * screen-view tracking. Most tests call launch() and then read the backend's user records, the
 * current MUser, the top fragment, or Robolectric's ShadowLog. The log checks match exact tag and
 * message text, so changing a log line breaks them.
 */
package clash.charles.clash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabWidget;
import android.widget.TextView;

import clash.charles.clash.API.MUser;
import clash.charles.clash.receiver.FirebaseMessaging;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

public class LaunchTest extends AppTest {

    @Test
    public void launchRegistersTheUserAndShowsTheFourTabsWithClashSelected() {
        launch();
        // The token held in MUser must equal the one the backend stored under that user id, which
        // shows registration ran and its reply was saved.
        assertEquals(backend.users.get(MUser.currentUser().userId).token, MUser.currentUser().token);
        // A freshly registered user starts with Twitter clash alerts off ("0").
        assertEquals("0", MUser.currentUser().alertClashTwitter);

        TabWidget tabs = find(android.R.id.tabs);
        String[] names = {"Clash", "Twitter", "Aléatoire", "Réglages"};
        for (int i = 0; i < names.length; i++) {
            View tab = tabs.getChildTabViewAt(i);
            assertEquals(names[i], ((TextView) tab.findViewById(R.id.text)).getText().toString());
            assertNotNull(((ImageView) tab.findViewById(R.id.img_tabtxt)).getDrawable());
            // Only tab 0, selected at launch, is white; the other three use opaque grey with red,
            // green and blue all 139.
            assertEquals(i == 0 ? Color.WHITE : Color.argb(255, 139, 139, 139),
                    ((TextView) tab.findViewById(R.id.text)).getCurrentTextColor());
        }
        assertTrue(top() instanceof Clashs);
    }

    @Test
    public void aTokenIssuedToThePushServiceReachesTheBackend() throws Exception {
        // store the token where firebase-iid keeps the tokens Google Play services issue to it
        FirebaseInstanceId.getInstance();
        // The store is reached by reflection because it is not public; get(null) works because the
        // field is static.
        Field field = FirebaseInstanceId.class.getDeclaredField("store");
        field.setAccessible(true);
        Object store = field.get(null);
        // Looked up with its exact list of five String parameters, since getDeclaredMethod matches
        // by signature.
        Method save = store.getClass().getDeclaredMethod("saveToken", String.class, String.class, String.class, String.class, String.class);
        save.setAccessible(true);
        Class<?> metadata = Class.forName("com.google.firebase.iid.Metadata");
        Method sender = metadata.getDeclaredMethod("getDefaultSenderId", FirebaseApp.class);
        sender.setAccessible(true);
        // Reads the version code through Metadata, so the saved entry carries the same value the
        // library itself computes for this app.
        String appVersion = (String) metadata.getMethod("getAppVersionCode").invoke(metadata.getConstructor(android.content.Context.class).newInstance(RuntimeEnvironment.getApplication()));
        save.invoke(store, "", sender.invoke(null, FirebaseApp.getInstance()), "*", "issued-token", appVersion);

        launch();
        // The push token reaches the backend some time after launch, so the test waits for it
        // before comparing.
        waitFor(() -> backend.users.get(MUser.currentUser().userId).pushToken != null);
        assertEquals("issued-token", backend.users.get(MUser.currentUser().userId).pushToken);
        // The backend receives the instance id together with the token.
        assertEquals(FirebaseInstanceId.getInstance().getId(), backend.users.get(MUser.currentUser().userId).pushId);
    }

    @Test
    public void aReceivedPushMessageIsLogged() {
        FirebaseMessaging service = Robolectric.setupService(FirebaseMessaging.class);
        android.os.Bundle bundle = new android.os.Bundle();
        bundle.putString("from", "sender-1");
        bundle.putString("id_clash", "3");
        // The bundle's "from" entry becomes the sender and only id_clash stays in the data map,
        // which is why the logged body is {id_clash=3}.
        service.onMessageReceived(new RemoteMessage(bundle));
        List<String> logs = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Timenote")) logs.add(item.msg);
        assertTrue(logs.toString(), logs.contains("From: sender-1"));
        assertTrue(logs.toString(), logs.contains("Notification Message Body: {id_clash=3}"));
    }

    @Test
    public void aNotificationOpensTheClashAtLaunchAndWhileRunning() {
        launch(new Intent(Intent.ACTION_MAIN).putExtra("type", "new_response").putExtra("id_clash", "3"));
        idle();
        assertTrue(top() instanceof ClashDetails);
        assertEquals("3", top().getArguments().getString("id_clash"));
        // With no "mode" extra, twitter_mode is false.
        assertFalse(top().getArguments().getBoolean("twitter_mode"));

        // newIntent delivers a second notification to the running activity; mode "twitter" turns
        // twitter_mode on.
        controller.newIntent(new Intent().putExtra("type", "new_response").putExtra("id_clash", "7").putExtra("mode", "twitter"));
        idle();
        assertEquals("7", top().getArguments().getString("id_clash"));
        assertTrue(top().getArguments().getBoolean("twitter_mode"));

        // Type new_clash does not open a clash here: the top fragment still shows clash 7.
        controller.newIntent(new Intent().putExtra("type", "new_clash").putExtra("id_clash", "2"));
        idle();
        assertEquals("7", top().getArguments().getString("id_clash"));
    }

    @Test
    public void eachTabKeepsItsStackAndBackPopsItThenCloses() {
        launch();
        Clashs clashs = (Clashs) top();
        View tabs = find(android.R.id.tabs);
        tapRow(list(), 0);
        assertTrue(top() instanceof ClashDetails);
        // The tab bar is hidden while a clash's details are shown.
        assertEquals(View.GONE, tabs.getVisibility());

        tabBar.onBackPressed();
        idle();
        // assertSame shows that back pops the details and returns the same Clashs instance rather
        // than a new one.
        assertSame(clashs, top());
        assertEquals(View.VISIBLE, tabs.getVisibility());

        tab(3);
        assertTrue(top() instanceof Settings);
        tab(0);
        // Switching to Settings and back still yields the same instance, so each tab keeps its own
        // fragment stack.
        assertSame(clashs, top());
        tabBar.onBackPressed();
        // With only the tab's root left, back finishes the activity.
        assertTrue(tabBar.isFinishing());
    }

    @Test
    public void everyScreenSendsItsNameToTheTracker() {
        launch();
        tab(1);
        tab(2);
        tab(3);
        List<String> hits = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Analytics")) hits.add(item.msg);
        for (String name : new String[]{"Clashs", "Clashs Twitter Main", "Aleatoire", "Settings"}) {
            // Each hit is logged under the Analytics tag as "clash.charles.clash screenview: "
            // followed by the screen name; the four names are the screens of tabs 0 to 3, and
            // Clashs is shown at launch.
            assertTrue(name + " in " + hits, hits.contains("clash.charles.clash screenview: " + name));
        }
    }
}
