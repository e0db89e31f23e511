/*
 * Drives the comments screen of a clash against the stub backend: the two sort orders, adding a
 * comment with its input checks, voting on a comment with the roll-back of a refused vote, and
 * reporting. The helpers read a list row by row through AppTest.row and find a row by its
 * username, so tests do not depend on where the rows sit on screen.
 */
package clash.charles.clash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import clash.charles.clash.API.MUser;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class CommentsTest extends AppTest {

    /** Opens the comments of the clash at position in the Clash tab. */
    private Comments openComments(int position) {
        ClashDetails details = openClash(position);
        tap(details.getView().findViewById(R.id.comments));
        idle();
        return (Comments) top();
    }

    private static List<String> usernames(ListView list) {
        List<String> names = new ArrayList<>();
        // Footer rows are left out, so only comment rows give a username.
        for (int i = 0; i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
            names.add(text(row(list, i), R.id.username));
        }
        return names;
    }

    private static View rowOf(ListView list, String username) {
        return row(list, usernames(list).indexOf(username));
    }

    private static int score(View row) {
        // The score is shown with a sign, as "+3" or "-1"; the plus is removed so parseInt reads
        // both.
        return Integer.parseInt(text(row, R.id.count_vote).replace("+", ""));
    }

    @Test
    public void commentsAreListedByRatingThenByDate() {
        Comments comments = openComments(0);
        View view = comments.getView();
        assertEquals("Rappeur A", text(view, R.id.person1));
        ListView list = list();
        assertEquals("LES MIEUX NOTÉS EN PREMIER", text(view, R.id.order));
        assertEquals(List.of("charles1", "marine92", "lucas_75"), usernames(list));
        assertEquals("-1", text(row(list, 2), R.id.count_vote));

        tap(view.findViewById(R.id.header));
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // Item 1 of the header's menu is the newest-first order.
        menu.getListView().performItemClick(null, 1, 1);
        idle();
        assertEquals("LES PLUS RÉCENTS EN PREMIER", text(view, R.id.order));
        // Changing the order reloads the list, so the test waits for the three rows again.
        waitFor(() -> list.getAdapter().getCount() == 3);
        assertEquals(List.of("lucas_75", "marine92", "charles1"), usernames(list));
    }

    @Test
    public void anAddedCommentIsCheckedPostedAndShownFirst() {
        Comments comments = openComments(3);
        View view = comments.getView();
        waitFor(() -> view.findViewById(R.id.text).getVisibility() == View.VISIBLE);
        assertEquals("Aucun commentaire (pour le moment) !", text(view, R.id.text));
        tap(view.findViewById(R.id.add_comment));
        AddComment add = (AddComment) top();
        EditText username = add.getView().findViewById(R.id.username);
        EditText comment = add.getView().findViewById(R.id.comment);
        // "court" has five characters and is refused before the username is checked; then the text
        // passes and "abc" is refused. Neither attempt reaches the backend, as the null
        // post_comment request shows.
        comment.setText("court");
        username.setText("pseudo_1");
        tap(add.getView().findViewById(R.id.send));
        assertEquals("Votre commentaire est trop court !", dialogMessage());
        comment.setText("Un sketch vraiment mal pris.");
        username.setText("abc");
        tap(add.getView().findViewById(R.id.send));
        assertEquals("Votre pseudo est trop court !", dialogMessage());
        // "Un sketch vraiment mal pris." is 28 characters, so the counter reads 28 of the 250
        // allowed.
        assertEquals("28/250", text(add.getView(), R.id.comment_count));
        assertEquals(null, backend.lastRequest.get("post_comment"));

        username.setText("pseudo_1");
        // performClick without idle leaves the reply unhandled, so the sending banner can be read
        // on the Comments screen before it turns into the sent one.
        add.getView().findViewById(R.id.send).performClick();
        assertEquals("COMMENTAIRE EN COURS D'ENVOI...", text(view, R.id.message_text));
        waitFor(() -> text(view, R.id.message_text).equals("COMMENTAIRE ENVOYÉ !"));
        ListView list = list();
        assertEquals(List.of("pseudo_1"), usernames(list));
        assertEquals("Un sketch vraiment mal pris.", text(row(list, 0), R.id.comment));
        // After posting, the list is reloaded newest first, so the new comment is on top.
        assertTrue(backend.lastRequest.get("get_comments").contains("\"order\":\"date\""));
        assertEquals(1, backend.clash("4").getAsJsonArray("comments").size());
    }

    @Test
    public void votingOnACommentCountsSwitchesForTwoAndRollsBackARefusedSwitch() throws Exception {
        Comments comments = openComments(2);
        ListView list = list();
        // An upvote raises the shown score by one at once and the backend's after settle. A
        // downvote from there moves it by two, from start + 1 to start − 1, because the upvote is
        // taken back too.
        int start = score(rowOf(list, "julie_b"));
        tap(rowOf(list, "julie_b").findViewById(R.id.upvote));
        assertEquals(start + 1, score(rowOf(list, "julie_b")));
        settle();
        assertEquals(start + 1, backend.comment("601").get("upvote").getAsInt());
        assertEquals(List.of("julie_b", "tom_tom"), usernames(list));

        tap(rowOf(list, "julie_b").findViewById(R.id.downvote));
        assertEquals(start - 1, score(rowOf(list, "julie_b")));
        settle();
        assertEquals(start - 1, backend.comment("601").get("upvote").getAsInt());

        // A token the backend refuses: the switch back to an upvote shows start + 1 at once, then
        // returns to start − 1 when the refusal arrives, and the backend count stays put.
        MUser.currentUser().token = "not-a-token";
        View row = rowOf(list, "julie_b");
        row.findViewById(R.id.upvote).performClick();
        assertEquals(start + 1, score(row));
        waitFor(() -> score(rowOf(list, "julie_b")) == start - 1);
        assertEquals(start - 1, backend.comment("601").get("upvote").getAsInt());
    }

    @Test
    public void aReportedCommentLosesItsReportButton() {
        openComments(2);
        ListView list = list();
        // Reporting hides the button; going back and reopening the comments reloads them, and it
        // stays hidden for that comment only.
        tap(rowOf(list, "tom_tom").findViewById(R.id.signal));
        waitFor(() -> "Ce commentaire a été signalé, merci !".equals(dialogMessage()));
        assertEquals(View.GONE, rowOf(list, "tom_tom").findViewById(R.id.signal).getVisibility());

        tabBar.onBackPressed();
        idle();
        tap(((ClashDetails) top()).getView().findViewById(R.id.comments));
        ListView reloaded = list();
        assertEquals(View.GONE, rowOf(reloaded, "tom_tom").findViewById(R.id.signal).getVisibility());
        assertEquals(View.VISIBLE, rowOf(reloaded, "julie_b").findViewById(R.id.signal).getVisibility());
    }
}
