/*
 * Robolectric tests of the Twitter tab: its three paged feeds, the badges and "new" labels on
 * rows, sign-in that unlocks the followed-accounts feed, the example video, and the tweet
 * composer's broadcast. The helpers open the tab, select a page through the TabLayout, wait for a
 * fragment's list to fill, and collect the person1 names of the rows that are laid out. Sign-in is
 * simulated by answering the activity started by the login button with the extras named on
 * TwitterLoginButton. The certified and full feeds are read through fields of main.adapter:
 * certified, tous and my_timeline.
 */
package clash.charles.clash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import clash.charles.clash.receiver.TwitterTweetComposerReceiver;
import clash.charles.clash.utils.PlayerViewActivity;

import com.twitter.sdk.android.core.identity.TwitterLoginButton;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

public class TwitterTest extends AppTest {

    /**
     * Expects tab 1 to hold ClashsTwitterMain; the cast fails if another fragment is on top.
     */
    private ClashsTwitterMain openTwitterTab() {
        launch();
        tab(1);
        return (ClashsTwitterMain) top();
    }

    /**
     * Selecting a TabLayout tab switches the page; the test then idles so the new page is in place
     * before the caller reads it.
     */
    private void selectPage(int position) {
        TabLayout titles = find(R.id.titles);
        titles.getTabAt(position).select();
        idle();
    }

    private static ListView listOf(Fragment fragment) {
        ListView list = fragment.getView().findViewById(R.id.listView);
        // Waits until the adapter exists and has at least one row, since the fragment's list may
        // still be loading.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        return list;
    }

    /**
     * Only rows currently laid out as children are read, not the whole adapter. Rows with no
     * person1 view are skipped, so a list of three clashs yields three names.
     */
    private static List<String> firstNames(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.person1);
            if (name != null) names.add(name.getText().toString());
        }
        return names;
    }

    @Test
    public void theTwitterTabHasItsThreeFeedsAndExplainsHowToAddAClash() {
        openTwitterTab();
        TabLayout titles = find(R.id.titles);
        assertEquals(3, titles.getTabCount());
        assertEquals("Mes amis", titles.getTabAt(0).getText());
        assertEquals("Certifiés", titles.getTabAt(1).getText());
        assertEquals("Tous", titles.getTabAt(2).getText());
        tap(find(R.id.add));
        // The add button shows an explanation dialog instead of a form.
        assertTrue(dialogMessage().startsWith("Pour ajouter un clash Twitter"));
        selectPage(2);
        tap(top().getView().findViewById(R.id.title)); // scrolls the current feed to its top
    }

    @Test
    public void theCertifiedAndTheFullFeedsListTheirClashsWithBadges() throws Exception {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        editor.putString("last_clash_twitter", "1500900000"); // clash 7 is newer than the last one seen
        editor.putString("8", "1500000000"); // clash 8 got a response since it was read
        editor.putString("9", "1500750000"); // clash 9 is read up to its last response
        editor.commit();
        ClashsTwitterMain main = openTwitterTab();
        selectPage(1);
        // The certified page lists two clashs, the full page below lists three.
        ListView certified = listOf(main.adapter.certified);
        assertEquals(List.of("Compte M", "Compte Q"), firstNames(certified));
        // Badges are per person: row 0 has only person1 verified, and row 1 has person2 verified.
        assertEquals(View.VISIBLE, certified.getChildAt(0).findViewById(R.id.verified_person1).getVisibility());
        assertEquals(View.GONE, certified.getChildAt(0).findViewById(R.id.verified_person2).getVisibility());
        assertEquals(View.VISIBLE, certified.getChildAt(1).findViewById(R.id.verified_person2).getVisibility());

        selectPage(2);
        ListView all = listOf(main.adapter.tous);
        assertEquals(List.of("Compte M", "Compte O", "Compte Q"), firstNames(all));
        // The spaces are part of the label text. The labels follow the marks set above: a clash
        // newer than last_clash_twitter reads " Nouveau ", one with a response after its stored
        // mark reads " Nouvelle réponse ", and one read up to its last response shows no label.
        assertEquals(" Nouveau ", ((TextView) all.getChildAt(0).findViewById(R.id.message)).getText().toString());
        assertEquals(" Nouvelle réponse ", ((TextView) all.getChildAt(1).findViewById(R.id.message)).getText().toString());
        assertEquals(View.GONE, all.getChildAt(2).findViewById(R.id.message).getVisibility());

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Each feed caches its rows under its own key, so the certified rows and the full feed's
        // rows are stored apart.
        assertTrue(preferences.getString("clashs_twitter_certified", "").contains("Compte Q"));
        assertTrue(preferences.getString("clashs_twitter", "").contains("Compte O"));
        // The certified feed also keeps its own newest mark, stored as a string under a separate
        // key from last_clash_twitter.
        assertEquals("1500950000", preferences.getString("last_clash_twitter_certified", null));
    }

    /**
     * Taps the login button on the my_timeline page, then answers the activity it started with a
     * successful result carrying the user id, a screen name, and an OAuth token and secret.
     */
    private void signIn(long userId) {
        ClashsTwitterMain main = (ClashsTwitterMain) top();
        tap(main.adapter.my_timeline.getView().findViewById(R.id.login_button));
        ShadowActivity.IntentForResult signIn = shadowOf(tabBar).getNextStartedActivityForResult();
        shadowOf(tabBar).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent()
                .putExtra(TwitterLoginButton.EXTRA_USER_ID, userId)
                .putExtra(TwitterLoginButton.EXTRA_SCREEN_NAME, "ami")
                .putExtra(TwitterLoginButton.EXTRA_TOKEN, "oauth-token")
                .putExtra(TwitterLoginButton.EXTRA_SECRET, "oauth-secret"));
        idle();
    }

    @Test
    public void signingInListsTheClashsOfTheFollowedAccounts() {
        ClashsTwitterMain main = openTwitterTab();
        View timeline = main.adapter.my_timeline.getView();
        // Before sign-in the page shows the Twitter popup in place of a list.
        assertEquals(View.VISIBLE, timeline.findViewById(R.id.twitterPopup).getVisibility());
        signIn(5001);
        // For user 5001 the feed lists the clashs of the accounts that user follows, and the popup
        // is hidden.
        assertEquals(List.of("Compte M", "Compte O"), firstNames(listOf(main.adapter.my_timeline)));
        assertEquals(View.GONE, timeline.findViewById(R.id.twitterPopup).getVisibility());
        // The user id is sent as a JSON string, not a number.
        assertTrue(backend.lastRequest.get("get_clashs_twitter_my_timeline").contains("\"user_id\":\"5001\""));
    }

    @Test
    public void aTimelineWithoutClashsSaysSoAndExplainsHowToAddOne() {
        ClashsTwitterMain main = openTwitterTab();
        // User 5002 gets no clashs back, so the page shows the empty message together with the
        // how-to-add popup.
        signIn(5002);
        View timeline = main.adapter.my_timeline.getView();
        waitFor(() -> timeline.findViewById(R.id.text).getVisibility() == View.VISIBLE);
        assertEquals("Aucun clash (pour le moment) !", ((TextView) timeline.findViewById(R.id.text)).getText().toString());
        assertEquals(View.VISIBLE, timeline.findViewById(R.id.twitterPopupAddClash).getVisibility());
    }

    @Test
    public void theExampleButtonPlaysTheExampleVideo() {
        ClashsTwitterMain main = openTwitterTab();
        tap(main.adapter.my_timeline.getView().findViewById(R.id.showExample));
        Intent intent = nextStarted();
        // The example button starts PlayerViewActivity and passes the video id as the "video_id"
        // extra.
        assertEquals(PlayerViewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("7Y-Xnj6o8AU", intent.getStringExtra("video_id"));
    }

    @Test
    public void theTweetComposerResultsReachTheReceiver() {
        Intent result = new Intent("com.twitter.sdk.android.tweetcomposer.UPLOAD_SUCCESS")
                .setPackage(RuntimeEnvironment.getApplication().getPackageName()).putExtra("EXTRA_TWEET_ID", 9001L);
        // Checks first that the manifest matches this action to TwitterTweetComposerReceiver as
        // the first receiver.
        assertEquals(TwitterTweetComposerReceiver.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .queryBroadcastReceivers(result, 0).get(0).activityInfo.name);
        // System.out is swapped for a buffer because the receiver prints the intent's extras
        // there; the finally block restores it even if sending throws.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            RuntimeEnvironment.getApplication().sendBroadcast(result);
            idle();
        } finally {
            System.setOut(out);
        }
        // Bundle.toString wraps the extras as Bundle[{key=value}], which gives the exact text
        // expected.
        assertTrue(printed.toString(), printed.toString().contains("Intent Extras = Bundle[{EXTRA_TWEET_ID=9001}]"));
    }
}
