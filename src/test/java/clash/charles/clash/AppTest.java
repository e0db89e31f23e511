package clash.charles.clash;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.support.v4.app.Fragment;

import clash.charles.clash.API.API_Clash;
import clash.charles.clash.API.MUser;

import com.google.firebase.FirebaseApp;
import com.twitter.sdk.android.Twitter;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

import stub.backend.StubBackend;

/** Launches the app the way the host does, against the stub backend, and drives its views. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected StubBackend backend;
    protected ActivityController<TabBar> controller;
    protected TabBar tabBar;

    @Before
    public void startBackend() throws Exception {
        backend = StubBackend.start();
        MUser.init(RuntimeEnvironment.getApplication());
        MUser.removeCurrentUser();
        Twitter.getSessionManager().setActiveSession(null);
    }

    @After
    public void clearFirebase() {
        FirebaseApp.clearInstancesForTest();
    }

    protected TabBar launch(Intent intent) {
        controller = Robolectric.buildActivity(TabBar.class, intent).setup();
        tabBar = controller.get();
        waitFor(() -> MUser.isAuthenticated());
        return tabBar;
    }

    protected TabBar launch() {
        return launch(new Intent(Intent.ACTION_MAIN));
    }

    /** Runs the main looper until the condition holds (the replies of the backend arrive on it). */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("condition not met in time", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void tap(View view) {
        assertTrue(view + " is not clickable", view.isShown());
        view.performClick();
        idle();
    }

    protected <T extends View> T find(int id) {
        return tabBar.findViewById(id);
    }

    /** The visible texts of a view tree, in order. */
    protected static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) return out;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }

    /** The fragment on top of the current tab's stack. */
    protected Fragment top() {
        return tabBar.mStacks.get(tabBar.mCurrentTab).lastElement();
    }

    /** The list of the screen on top of the current tab, once it holds rows. */
    protected ListView list() {
        ListView list = top().getView().findViewById(R.id.listView);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        return list;
    }

    /** Taps the row at position, as the user does. */
    protected void tapRow(ListView list, int position) {
        idle();
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        idle();
    }

    /** Taps the tab at position in the tab bar (Clash, Twitter, Aléatoire, Réglages). */
    protected void tab(int position) {
        tap(tabBar.mTabHost.getTabWidget().getChildTabViewAt(position));
    }

    protected static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getMessage().toString();
    }

    protected Intent nextStarted() {
        return shadowOf(tabBar).getNextStartedActivity();
    }

    /** Answers the app's next requests with what the interceptor gives instead of the backend's reply. */
    protected static void replaceReplies(Interceptor interceptor) throws Exception {
        Field client = API_Clash.class.getDeclaredField("client");
        client.setAccessible(true);
        client.set(null, ((OkHttpClient) client.get(null)).newBuilder().addInterceptor(interceptor).build());
    }

    /** Runs the main looper until the app's requests under way have had their replies handled. */
    protected static void settle() throws Exception {
        Field field = API_Clash.class.getDeclaredField("client");
        field.setAccessible(true);
        OkHttpClient client = (OkHttpClient) field.get(null);
        waitFor(() -> client.dispatcher().runningCallsCount() == 0);
        idle();
    }

    protected static final Interceptor NETWORK_DOWN = chain -> {
        throw new IOException("Network is unreachable");
    };

    /** The row at position of the list, scrolled into view. */
    protected static View row(ListView list, int position) {
        list.setSelection(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    protected static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Launches the app and opens the clash at position in the Clash tab. */
    protected ClashDetails openClash(int position) {
        launch();
        tapRow(list(), position);
        ClashDetails details = (ClashDetails) top();
        list();
        return details;
    }
}
