/*
 * Robolectric tests of the multipart upload, the rating prompt, a JSON array helper, saving the
 * current user, and the handling of non-JSON replies. The upload test builds a MultipartRequest by
 * hand and sends it through a fresh Volley queue to the stub backend. The rating tests seed the
 * "apprater" preferences and destroy and relaunch the activity to move past each threshold. Tests
 * share MUser's static current user; one clears its cached instance by reflection so it is loaded
 * again from storage.
 */
package clash.charles.clash;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.SharedPreferences;

import clash.charles.clash.API.API_Clash;
import clash.charles.clash.API.MUser;
import clash.charles.clash.API.MultipartRequest;

import com.android.volley.toolbox.Volley;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class UploadAndRulesTest extends AppTest {

    @Test
    public void aMultipartRequestUploadsItsPartsAndReportsItsProgress() throws Exception {
        launch();
        // The request fields travel as one JSON string in a part named "data".
        JSONObject data = new JSONObject().put("id_user", MUser.currentUser().userId)
                .put("access_token", MUser.currentUser().token).put("id_clash", "5").put("text", "Photo du match");
        ArrayList<byte[]> images = new ArrayList<>();
        // One image of 3000 zero bytes; its length is also passed as the request's last argument.
        images.add(new byte[3000]);
        Map<String, String> parts = new HashMap<>();
        parts.put("data", data.toString());
        List<Integer> progress = new ArrayList<>();
        // A one-element array holds the reply because the lambdas can only capture effectively
        // final variables.
        String[] reply = new String[1];
        MultipartRequest request = new MultipartRequest(Main.SERVER_URL + "clash/send_message",
                error -> reply[0] = "error " + error, response -> reply[0] = response, images, parts,
                (num, prog) -> progress.add(prog), images.get(0).length);
        Volley.newRequestQueue(RuntimeEnvironment.getApplication()).add(request);
        waitFor(() -> reply[0] != null);

        // The success listener receives the backend's raw JSON text.
        assertEquals("{\"success\":true,\"data\":{}}", reply[0]);
        assertEquals("Photo du match", backend.messages.get(backend.messages.size() - 1).fields.get("text"));
        // The stored image must match the sent bytes exactly, so the multipart body carries them
        // unchanged.
        assertArrayEquals(images.get(0), backend.messages.get(backend.messages.size() - 1).images.get(0));
        // The last progress value reported is at least 100.
        assertTrue(progress.get(progress.size() - 1) >= 100);
    }

    @Test
    public void theRatingPromptComesOnceEnoughLaunchesAndDaysHavePassedAndNoStopsIt() {
        SharedPreferences rater = RuntimeEnvironment.getApplication().getSharedPreferences("apprater", 0);
        // Seeded with 5 launches and a first launch four days ago. This first launch shows no
        // prompt and the next one does, so the relaunch is what passes the launch threshold.
        rater.edit().putLong("launch_count", 5).putLong("date_firstlaunch", System.currentTimeMillis() - 4 * 24 * 3600 * 1000L).commit();
        launch();
        assertNull(dialogMessage());
        // The activity is destroyed before relaunching so the next launch counts as a new start.
        controller.pause().stop().destroy();
        launch();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        controller.pause().stop().destroy();
        // Clears the recorded latest dialog so the final check can only see a dialog from the new
        // launch.
        ShadowAlertDialog.reset();
        // Even at 20 launches no prompt appears once "No" has been chosen.
        rater.edit().putLong("launch_count", 20).commit();
        launch();
        assertNull(dialogMessage());
    }

    @Test
    public void rateOpensTheStorePageAndLaterWaitsForTheNextThreshold() {
        SharedPreferences rater = RuntimeEnvironment.getApplication().getSharedPreferences("apprater", 0);
        // A first-launch time of 1 ms after the epoch meets any day condition at once.
        rater.edit().putLong("launch_count", 6).putLong("date_firstlaunch", 1).commit();
        launch();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        // "Later" resets launch_count to 0, so the prompt waits until the count climbs again.
        assertEquals(0, rater.getLong("launch_count", -1));
        // The counter is seeded again so the next launch shows the prompt once more.
        rater.edit().putLong("launch_count", 6).putLong("date_firstlaunch", 1).commit();
        controller.pause().stop().destroy();
        launch();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("market://details?id=clash.charles.clash", nextStarted().getDataString());
        // "Rate" opens the app's store page and sets dontshowagain.
        assertTrue(rater.getBoolean("dontshowagain", false));
    }

    @Test
    public void removeCopiesTheArrayWithoutOneElement() throws Exception {
        JSONArray letters = new JSONArray("[\"a\",\"b\",\"c\"]");
        API_Clash api = Main.getApi();
        // Removing index 1 gives [a,c]; index 3 lies past the end, so the result keeps all three
        // letters.
        assertEquals("[\"a\",\"c\"]", api.remove(letters, 1).toString());
        assertEquals("[\"a\",\"b\",\"c\"]", api.remove(letters, 3).toString());
        // The source array still holds three elements, so remove builds a new array instead of
        // editing its input.
        assertEquals(3, letters.length());
    }

    @Test
    public void theUserIsSavedReloadedAndRemoved() throws Exception {
        MUser.currentUser().userId = "42";
        MUser.currentUser().token = "t-42";
        MUser.currentUser().alertClash = "0";
        MUser.saveCurrentUser();
        Field cached = MUser.class.getDeclaredField("sharedInstance");
        cached.setAccessible(true);
        // With the cached instance cleared, the next currentUser() call must rebuild the user from
        // what saveCurrentUser stored.
        cached.set(null, null); // as in a new process
        assertEquals("42", MUser.currentUser().userId);
        assertEquals("0", MUser.currentUser().alertClash);
        assertTrue(MUser.isAuthenticated());

        MUser.removeCurrentUser();
        // After removal the user id is empty, alertClash is null, and the user no longer counts as
        // authenticated.
        assertEquals("", MUser.currentUser().userId);
        assertNull(MUser.currentUser().alertClash);
        assertFalse(MUser.isAuthenticated());
    }

    @Test
    public void aReplyThatIsNotJsonReachesFailed() throws Exception {
        API_Clash api = Main.getApi();
        // Every call now receives an HTML page with status 200, so only the JSON parsing can fail.
        replaceReplies(chain -> new Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1)
                .code(200).message("OK").body(ResponseBody.create(MediaType.parse("text/html"), "<html>Erreur</html>")).build());
        Object[] failure = new Object[1];
        api.getClashsWithPage(0, false, response -> failure[0] = "success", error -> failure[0] = error);
        waitFor(() -> failure[0] != null);
        // The error passed to the failure listener names JSON, so a parse failure goes to that
        // listener rather than to the success one.
        assertTrue(String.valueOf(failure[0]), String.valueOf(failure[0]).contains("JSON"));
    }
}
