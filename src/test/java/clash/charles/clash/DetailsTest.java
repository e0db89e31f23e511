/*
 * Drives the details screen of a clash against the stub backend: the header and the six row types,
 * tweets in Twitter mode, voting with its Twitter share and roll-back, the share sheet, the
 * closing row that sends a message, and YouTube playback. Tests open a clash by its position in
 * the Clash tab through AppTest.openClash and read the stub's data before and after each action.
 */
package clash.charles.clash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import clash.charles.clash.API.MUser;
import clash.charles.clash.adapters.ClashDetailsAdapter;
import clash.charles.clash.utils.PlayerViewActivity;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;

public class DetailsTest extends AppTest {

    @Test
    public void detailsShowTheHeaderAndARowOfEveryType() {
        ClashDetails details = openClash(0);
        View view = details.getView();
        assertEquals("Rappeur A", text(view, R.id.person1));
        assertEquals("Team Rouge", text(view, R.id.team1));
        assertEquals("Team Bleue", text(view, R.id.team2));
        assertEquals("VOIR LES COMMENTAIRES (3)", text(view, R.id.comments));
        View split = view.findViewById(R.id.progress_team1);
        // The first team's bar should take three quarters of the screen width, allowing 1 pixel
        // for rounding.
        assertEquals(tabBar.getResources().getDisplayMetrics().widthPixels * 3 / 4, split.getLayoutParams().width, 1);

        ListView list = list();
        // The rows are, in order: text, YouTube, image, web page, text, and the closing row asking
        // for a missing answer.
        assertEquals(6, list.getAdapter().getCount());
        assertEquals("Tout a commencé par une interview.", text(row(list, 0), R.id.text));
        assertNotNull(row(list, 1).findViewById(R.id.youtubeLayout));
        View image = row(list, 2).findViewById(R.id.image);
        // The image height follows a 640 by 480 ratio of its width, within 3 pixels; a width of
        // 320 gives 240.
        assertEquals(480 * image.getWidth() / 640, image.getLayoutParams().height, 3);
        assertNotNull(row(list, 3).findViewById(R.id.webView));
        assertEquals("Réponse en freestyle.", text(row(list, 4), R.id.text));
        assertEquals("On a oublié une réponse ? Contactez-nous !", text(row(list, 5), R.id.add_response));
    }

    @Test
    public void aTwitterClashShowsItsTweets() {
        launch();
        tab(1);
        ((TabLayout) find(R.id.titles)).getTabAt(2).select();
        idle();
        ListView feed = ((ClashsTwitterMain) top()).adapter.tous.getView().findViewById(R.id.listView);
        waitFor(() -> feed.getAdapter() != null && feed.getAdapter().getCount() > 0);
        tapRow(feed, 0);
        assertTrue(top().getArguments().getBoolean("twitter_mode"));
        ListView list = list();
        assertEquals(3, list.getAdapter().getCount());
        // Tweets arrive after the rows are drawn, so the test waits for the text.
        waitFor(() -> texts(row(list, 1)).contains("Tu n'as rien compris."));
        assertTrue(texts(row(list, 0)).contains("Compte M @compte_m"));

        // A row scrolled away and reused for the next one before its tweet arrives shows only the next tweet.
        ClashDetailsAdapter adapter = (ClashDetailsAdapter) list.getAdapter();
        // Clearing the tweets makes rows fetch them again. Row 0's view is then reused for row 1
        // before its tweet comes back, and only row 1's tweet may end up in it.
        adapter.setTweets(new ArrayList<>(Collections.nCopies(3, null)));
        View reused = adapter.getView(0, null, list);
        adapter.getView(1, reused, list);
        idle();
        assertTrue(texts(reused).contains("Tu n'as rien compris."));
        assertFalse(texts(reused).contains("Je maintiens tout ce que j'ai dit."));
    }

    private static int color(View view) {
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    @Test
    public void aVoteCountsThenOffersToShareItOnTwitter() {
        ClashDetails details = openClash(1);
        View view = details.getView();
        int votes = backend.clash("2").get("count_person1").getAsInt();
        // The thanks dialog comes at once; the Twitter share button appears only after the backend
        // has counted the vote.
        tap(view.findViewById(R.id.team1));
        assertEquals("Merci pour votre vote, vous serez prévenu en cas de nouvelle réponse !", dialogMessage());
        waitFor(() -> view.findViewById(R.id.share_twitter).getVisibility() == View.VISIBLE);
        assertEquals(votes + 1, backend.clash("2").get("count_person1").getAsInt());

        tap(view.findViewById(R.id.share_twitter));
        Uri tweet = nextStarted().getData();
        assertEquals("twitter.com", tweet.getHost());
        assertEquals("Je viens de voter pour Youtubeur C pour son clash avec Youtubeur D #TEAMC (via @appli_demo)",
                tweet.getQueryParameter("text"));
        // The share button is hidden once used.
        assertEquals(View.GONE, view.findViewById(R.id.share_twitter).getVisibility());
    }

    @Test
    public void aRefusedOrFailedVoteIsRolledBack() throws Exception {
        ClashDetails details = openClash(1);
        View team1 = details.getView().findViewById(R.id.team1);
        View team2 = details.getView().findViewById(R.id.team2);
        int votes = backend.clash("2").get("count_person2").getAsInt();
        tap(team1);
        // settle lets the first vote reach the backend before the switch is tried.
        settle();

        String token = MUser.currentUser().token;
        // With a token the backend refuses, team2 takes the colour 0,152,15 at once; when the
        // refusal arrives, team1 returns to 0,87,186 and team2 to 0,193,19.
        MUser.currentUser().token = "not-a-token";
        tap(team2);
        assertEquals(Color.argb(255, 0, 152, 15), color(team2));
        waitFor(() -> color(team1) == Color.argb(255, 0, 87, 186));
        assertEquals(Color.argb(255, 0, 193, 19), color(team2));

        MUser.currentUser().token = token;
        // Every request now fails with an IOException: the vote is rolled back the same way and
        // the backend count of the second person is unchanged.
        replaceReplies(NETWORK_DOWN);
        tap(team2);
        waitFor(() -> color(team1) == Color.argb(255, 0, 87, 186));
        assertEquals(Color.argb(255, 0, 193, 19), color(team2));
        assertEquals(votes, backend.clash("2").get("count_person2").getAsInt());
    }

    @Test
    public void shareOpensTheShareSheet() {
        ClashDetails details = openClash(0);
        tap(details.getView().findViewById(R.id.share));
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Suivez le clash @rappeur_a vs @rappeur_b via @appli_demo", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theLastRowSendsAMessageAndTheBannerFollowsIt() {
        ClashDetails details = openClash(0);
        View view = details.getView();
        int sent = backend.messages.size();
        // The last row, position 5, opens SendMessage.
        tapRow(list(), 5);
        SendMessage screen = (SendMessage) top();
        EditText text = screen.getView().findViewById(R.id.text);
        // "abc" has three characters and is refused without any message reaching the backend.
        text.setText("abc");
        tap(screen.getView().findViewById(R.id.send));
        assertEquals("Votre message est trop court !", dialogMessage());
        assertEquals(sent, backend.messages.size());

        text.setText("Il manque la réponse du 12 mai.");
        // Without idle, the reply is still pending, so the details screen is already back on top
        // showing the sending banner.
        screen.getView().findViewById(R.id.send).performClick();
        assertTrue(top() == details);
        assertEquals("MESSAGE EN COURS D'ENVOI...", text(view, R.id.message_text));
        waitFor(() -> text(view, R.id.message_text).equals("MESSAGE ENVOYÉ, MERCI !"));
        // The first clash in the list has id "1", so that is the id sent with the message.
        assertEquals("1", backend.messages.get(sent).fields.get("id_clash"));
        assertEquals("Il manque la réponse du 12 mai.", backend.messages.get(sent).fields.get("text"));
    }

    @Test
    public void aYoutubeRowPlaysItsVideoBetweenItsTimes() {
        openClash(0);
        tap(row(list(), 1).findViewById(R.id.youtubeLayout));
        Intent intent = nextStarted();
        assertEquals(PlayerViewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("7Y-Xnj6o8AU", intent.getStringExtra("video_id"));
        assertEquals(10, intent.getIntExtra("start", 0));
        assertEquals(42, intent.getIntExtra("end", 0));

        PlayerViewActivity player = Robolectric.buildActivity(PlayerViewActivity.class, intent).setup().get();
        WebView webView = player.findViewById(R.id.webView);
        // The start and end extras, 10 and 42, become start and end in the embed address after
        // autoplay.
        assertEquals("https://www.youtube.com/embed/7Y-Xnj6o8AU?autoplay=1&start=10&end=42", shadowOf(webView).getLastLoadedUrl());
        player.findViewById(R.id.back).performClick();
        assertTrue(player.isFinishing());
    }

    @Test
    public void aYoutubeRowWithOnlyAnEndAndAnEmptyParameterPlaysToItsEnd() {
        JsonObject youtube = backend.clash("1").getAsJsonArray("details").get(1).getAsJsonObject();
        try {
            // The parameters hold only an end and an empty entry, so no start extra is set;
            // finally puts the stub's value back even when an assertion fails.
            youtube.addProperty("parameters", "end=42#titre=");
            openClash(0);
            tap(row(list(), 1).findViewById(R.id.youtubeLayout));
            Intent intent = nextStarted();
            assertFalse(intent.hasExtra("start"));
            assertEquals(42, intent.getIntExtra("end", 0));
        } finally {
            youtube.addProperty("parameters", "start=10#end=42");
        }
    }
}
