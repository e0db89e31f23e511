/*
 * Robolectric tests of the proposal form and the Settings screen. The proposal test sends the
 * empty form, fills it in, passes a generated PNG through the image picker's result, and checks
 * the multipart proposal the stub backend recorded. The settings tests check the push switches
 * against backend replies and the intents started by the link buttons.
 */
package clash.charles.clash;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;

import clash.charles.clash.API.MUser;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

public class ProposeAndSettingsTest extends AppTest {

    @Test
    public void aProposalIsCheckedThenSentWithItsPicture() throws Exception {
        launch();
        tap(find(R.id.add));
        Proposer proposer = (Proposer) top();
        idle();
        // The tab bar is hidden while the proposal form is open.
        assertEquals(View.GONE, find(android.R.id.tabs).getVisibility());
        View view = proposer.getView();
        tap(view.findViewById(R.id.send));
        // Sending with both names empty shows this error and sends no propose_clash request at
        // all.
        assertEquals("Indiquez les deux personnes du clash !", dialogMessage());
        assertNull(backend.lastRequest.get("propose_clash"));

        ((EditText) view.findViewById(R.id.person1)).setText("Chanteur S");
        ((EditText) view.findViewById(R.id.person2)).setText("Chanteur T");
        ((EditText) view.findViewById(R.id.text)).setText("Ils se répondent en chansons depuis un mois.");
        tap(view.findViewById(R.id.picture));
        // The picture button starts a chooser for a result, which the test answers itself further
        // down.
        ShadowActivity.IntentForResult picker = shadowOf(tabBar).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, picker.intent.getAction());
        // Any content URI works here, because the shadow content resolver is given a stream for
        // exactly this URI.
        Uri picture = Uri.parse("content://media/external/images/media/7");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // ImageIO encodes an 8x8 RGB image, giving real PNG bytes rather than arbitrary data.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStream(picture, new ByteArrayInputStream(png.toByteArray()));
        // Answers the chooser with RESULT_OK and the picked URI as the intent's data.
        shadowOf(tabBar).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picture));
        tap(view.findViewById(R.id.send));
        // The proposal reaches the backend asynchronously, so the test waits for it; the last
        // entry is the one just sent.
        waitFor(() -> !backend.proposals.isEmpty());
        assertEquals("Chanteur S", backend.proposals.get(backend.proposals.size() - 1).fields.get("person1"));
        assertEquals("Ils se répondent en chansons depuis un mois.", backend.proposals.get(backend.proposals.size() - 1).fields.get("text"));
        // Exactly one image part, and it is not empty.
        assertEquals(1, backend.proposals.get(backend.proposals.size() - 1).images.size());
        assertTrue(backend.proposals.get(backend.proposals.size() - 1).images.get(0).length > 0);
        waitFor(() -> "Merci ! Votre proposition a bien été envoyée.".equals(dialogMessage()));
        // After the thank-you message, the form is closed and the Clashs list is on top again.
        assertTrue(top() instanceof Clashs);
    }

    @Test
    public void thePushSwitchesFollowTheBackendAndRevertWhenRefused() throws Exception {
        launch();
        tab(3);
        View view = top().getView();
        Switch clash = view.findViewById(R.id.clash_switch);
        Switch twitter = view.findViewById(R.id.clash_twitter_switch);
        assertTrue(clash.isChecked());
        assertFalse(twitter.isChecked());
        // Initial state: clash alerts on, Twitter alerts off, timeline alerts on.
        assertTrue(((Switch) view.findViewById(R.id.clash_timeline_switch)).isChecked());

        tap(twitter);
        settle();
        // Turning Twitter alerts on is saved as "1" both in the backend's push map and in the
        // current MUser.
        assertEquals("1", backend.users.get(MUser.currentUser().userId).push.get("alert_clash_twitter"));
        assertEquals("1", MUser.currentUser().alertClashTwitter);

        // The backend refuses this token, so turning clash alerts off must fail.
        MUser.currentUser().token = "not-a-token";
        tap(clash);
        settle();
        // After the refusal the switch is back on and can still be tapped.
        assertTrue(clash.isChecked());
        assertTrue(clash.isClickable());

        // A network failure reverts the switch in the same way as a refusal.
        replaceReplies(NETWORK_DOWN);
        tap(clash);
        settle();
        assertTrue(clash.isChecked());
    }

    @Test
    public void theSettingsLinksOpenTheirPages() {
        launch();
        tab(3);
        View view = top().getView();
        tap(view.findViewById(R.id.follow_youtube));
        Intent youtube = nextStarted();
        // The channel link is sent to one package, with the channel page as its data.
        assertEquals("com.google.android.youtube", youtube.getPackage());
        assertEquals("https://www.youtube.com/channel/UCexamplechannel00000000", youtube.getDataString());
        tap(view.findViewById(R.id.follow_twitter));
        assertEquals("twitter://user?screen_name=example_team", nextStarted().getDataString());
        tap(view.findViewById(R.id.download));
        assertEquals("market://details?id=com.example.otherapp", nextStarted().getDataString());
        tap(view.findViewById(R.id.contact_us));
        // Contact opens a chooser, so the mail intent is read from its EXTRA_INTENT before its
        // addresses are checked.
        Intent mail = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[]{"contact@team.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }
}
