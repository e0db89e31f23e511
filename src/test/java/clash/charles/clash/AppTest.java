package clash.charles.clash;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import clash.charles.clash.API.MUser;

import com.google.firebase.FirebaseApp;
import com.twitter.sdk.android.Twitter;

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

    /** Lays the list out on a phone-sized screen so that its rows exist. */
    protected static void layout(ListView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
    }
}
