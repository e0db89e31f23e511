package clash.charles.clash;

import android.app.Application;

import clash.charles.clash.API.API_Clash;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.FirebaseApp;

/**
 * The application: holds the backend address, the shared API, the tab bar and the analytics
 * tracker.
 */
public class Main extends Application {

    /**
     * Backend address, ending with "/". Set with the system property clash.server_url; the default
     * is the stub backend (stubs/backend) on this machine.
     */
    public static final String SERVER_URL = System.getProperty("clash.server_url", "http://localhost:8089/");

    private static Main instance;

    public TabBar tabBar;
    private Tracker mTracker;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        FirebaseApp.initializeApp(this);
    }

    public static API_Clash getApi() {
        return API_Clash.sharedInstance(instance.getApplicationContext());
    }

    synchronized public Tracker getDefaultTracker() {
        if (mTracker == null) {
            mTracker = GoogleAnalytics.getInstance(this).newTracker(getPackageName());
        }
        return mTracker;
    }
}
