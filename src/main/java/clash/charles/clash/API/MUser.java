/*
 * Keeps the signed-in user's id, access token, push id and token, and three alert settings in one
 * lazily loaded static instance. The instance is backed by the private SharedPreferences file
 * named by APP_NAME. init must run first, because currentUser, saveCurrentUser and
 * removeCurrentUser all read applicationContext; API_Clash.sharedInstance does this. Changes to
 * the public fields stay in memory until saveCurrentUser writes them out.
 */
package clash.charles.clash.API;

import android.content.Context;
import android.content.SharedPreferences;

public class MUser {


    private static Context applicationContext;

    public static void init(Context applicationContext) {
        MUser.applicationContext = applicationContext;
    }

    private static MUser sharedInstance = null;
    private static final String APP_NAME = "Clash";

    public String userId;
    public String token;
    public String pushID;
    public String pushToken;

    public String alertClash;
    public String alertClashTwitter;
    public String alertClashTimeline;

    public static MUser currentUser() {
        if (sharedInstance == null) {
            sharedInstance = new MUser();
            // Only the first call reads storage; later calls return the cached object with
            // whatever has been assigned since. A missing id or token defaults to an empty string,
            // and the other fields default to null.
            SharedPreferences sharedPref = applicationContext.getSharedPreferences(APP_NAME, Context.MODE_PRIVATE);

            sharedInstance.userId = sharedPref.getString("CURRENT_USER_ID", "");
            sharedInstance.token = sharedPref.getString("CURRENT_USER_TOKEN", "");
            sharedInstance.pushID = sharedPref.getString("CURRENT_USER_PUSHID", null);
            sharedInstance.pushToken = sharedPref.getString("CURRENT_USER_PUSHTOKEN", null);

            sharedInstance.alertClash = sharedPref.getString("CURRENT_USER_ALERT_CLASH",null);
            sharedInstance.alertClashTwitter = sharedPref.getString("CURRENT_USER_ALERT_CLASH_TWITTER",null);
            sharedInstance.alertClashTimeline = sharedPref.getString("CURRENT_USER_ALERT_CLASH_TIMELINE",null);

            return sharedInstance;
        } else {

            return sharedInstance;
        }


    }

    public static void saveCurrentUser() {
        SharedPreferences sharedPref = applicationContext.getSharedPreferences(APP_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        // Only non-null fields are written, so a field set to null keeps its previously stored
        // value instead of being deleted; removeCurrentUser is what clears keys.
        if (currentUser().userId != null) {
            editor.putString("CURRENT_USER_ID", currentUser().userId);
        }
        if (currentUser().token != null) {
            editor.putString("CURRENT_USER_TOKEN", currentUser().token);
        }
        if (currentUser().pushID != null) {
            editor.putString("CURRENT_USER_PUSHID", currentUser().pushID);
        }

        if (currentUser().pushToken != null) {
            editor.putString("CURRENT_USER_PUSHTOKEN", currentUser().pushToken);
        }

        if (currentUser().alertClash != null) {
            editor.putString("CURRENT_USER_ALERT_CLASH", currentUser().alertClash);
        }

        if (currentUser().alertClashTwitter != null) {
            editor.putString("CURRENT_USER_ALERT_CLASH_TWITTER", currentUser().alertClashTwitter);
        }

        if (currentUser().alertClashTimeline != null) {
            editor.putString("CURRENT_USER_ALERT_CLASH_TIMELINE", currentUser().alertClashTimeline);
        }


        // apply updates the in-memory preferences at once and writes to disk in the background
        // without waiting.
        editor.apply();
    }

    public static boolean isAuthenticated() {
        // Only a non-empty token counts, so the empty-string default on a fresh install reads as
        // not signed in.
        return (currentUser().token != null) && (currentUser().token.length() > 0);
    }

    public static void removeCurrentUser() {

        // Dropping the cached object first makes the next currentUser call reload from
        // preferences, which after these removals yields the empty-string and null defaults.
        sharedInstance = null;

        SharedPreferences sharedPref = applicationContext.getSharedPreferences(APP_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.remove("CURRENT_USER_ID");
        editor.remove("CURRENT_USER_TOKEN");
        editor.remove("CURRENT_USER_PUSHID");
        editor.remove("CURRENT_USER_PUSHTOKEN");

        editor.remove("CURRENT_USER_ALERT_CLASH");
        editor.remove("CURRENT_USER_ALERT_CLASH_TWITTER");
        editor.remove("CURRENT_USER_ALERT_CLASH_TIMELINE");

        editor.apply();

    }

}
