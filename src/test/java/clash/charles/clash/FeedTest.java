/*
 * Robolectric tests of the clash feeds. Each test launches the app, waits until the list shows its
 * rows, then checks the rows, the get_clashs request body the stub backend recorded last, and what
 * was cached in the default shared preferences. One test edits two of the backend's stored clash
 * objects in place and puts the old values back in a finally block, so the change does not outlive
 * that test.
 */
package clash.charles.clash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import java.util.HashSet;
import java.util.Set;

import clash.charles.clash.API.MUser;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class FeedTest extends AppTest {

    /**
     * A ListView's adapter counts footer rows as well, so with six clashs and a loading footer
     * getCount is 7 and this returns 6; header views are not subtracted.
     */
    private static int rows(ListView list) {
        return list.getAdapter().getCount() - list.getFooterViewsCount();
    }

    @Test
    public void theClashFeedListsEveryPageCachesTheFirstAndOpensAClash() throws Exception {
        launch();
        ListView list = list();
        // Six rows span two pages: the cache below holds only five entries, and the last
        // get_clashs request carries page 1.
        waitFor(() -> rows(list) == 6);
        assertTrue(backend.lastRequest.get("get_clashs").contains("\"page\":1"));
        assertTrue(backend.lastRequest.get("get_clashs").contains("\"random\":\"false\""));
        // No footer is expected once all six rows are shown.
        assertEquals(0, list.getFooterViewsCount());
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        assertEquals(5, new JSONArray(preferences.getString("clashs", null)).length());
        // The value is read back with getString, so it is stored as a string, not a long.
        assertEquals("1500900000", preferences.getString("last_clash", null));

        // Position 2 is the third row, and the test expects it to open clash id 3.
        tapRow(list, 2);
        assertEquals("3", top().getArguments().getString("id_clash"));
    }

    @Test
    public void aRowWithoutItsIdOrWithAWordForACountStillShowsItsNames() {
        JsonObject first = backend.clash("1");
        JsonObject fifth = backend.clash("5");
        // Keeps the original element so the finally block can restore it exactly.
        JsonElement count = first.get("count_person1");
        try {
            // A word where a number is expected, together with a clash that has no id_clash, must
            // still let rows 0 and 4 show their person1 names.
            first.addProperty("count_person1", "beaucoup");
            fifth.remove("id_clash");
            launch();
            ListView list = list();
            waitFor(() -> rows(list) == 6);
            assertEquals("Rappeur A", text(row(list, 0), R.id.person1));
            assertEquals("Footballeur I", text(row(list, 4), R.id.person1));
        } finally {
            first.add("count_person1", count);
            fifth.addProperty("id_clash", "5");
        }
    }

    @Test
    public void theRandomFeedListsEachClashOnceAcrossItsPages() {
        launch();
        tab(2);
        assertTrue(top() instanceof Aleatoire);
        ListView list = list();
        waitFor(() -> rows(list) == 6);
        assertTrue(backend.lastRequest.get("get_clashs").contains("\"random\":\"true\""));
        Set<String> clashs = new HashSet<>();
        for (int position = 0; position < 6; position++) {
            View row = row(list, position);
            clashs.add(text(row, R.id.person1) + " / " + text(row, R.id.person2));
        }
        // The set collapses repeats, so six distinct "person1 / person2" pairs across both pages
        // shows that no clash came twice.
        assertEquals(6, clashs.size());
    }

    @Test
    public void aRefusedFeedShowsTheRetryButtonWhichLoadsItAgain() {
        MUser.currentUser().userId = "1";
        MUser.currentUser().token = "not-a-token"; // refused by the backend
        launch();
        waitFor(() -> find(R.id.refresh).getVisibility() == View.VISIBLE);
        // The refused request leaves the list with no rows while the retry button is visible.
        assertEquals(0, rows(top().getView().findViewById(R.id.listView)));
        tap(find(R.id.refresh));
        ListView list = list();
        waitFor(() -> rows(list) == 6);
        // Once the retry has loaded the six rows, the button is hidden again.
        assertEquals(View.GONE, find(R.id.refresh).getVisibility());
    }
}
