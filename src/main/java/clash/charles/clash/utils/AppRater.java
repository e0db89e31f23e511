/*
 * Decides when to ask the user to rate the app, keeping its counters in the private "apprater"
 * preferences. Each launch adds one to launch_count and records the first launch time; once there
 * are at least 7 launches and 3 days have passed since that time, the dialog is shown on that
 * launch and on every later one until a button is chosen. "Noter" and "Non merci" stop it for
 * good, and "Plus tard" starts the count over.
 */
package clash.charles.clash.utils;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Counts launches and, once enough launches and days have passed since the first one, asks the
 * user to rate the app.
 */
public class AppRater {

    private static final int DAYS_UNTIL_PROMPT = 3;
    private static final int LAUNCHES_UNTIL_PROMPT = 7;

    public static void app_launched(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("apprater", Context.MODE_PRIVATE);
        // Once dontshowagain is set, launches are no longer counted either.
        if (prefs.getBoolean("dontshowagain", false))
            return;

        SharedPreferences.Editor editor = prefs.edit();
        long launch_count = prefs.getLong("launch_count", 0) + 1;
        editor.putLong("launch_count", launch_count);
        long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
        // A stored 0 means no first launch has been recorded yet, so this launch becomes the
        // first.
        if (date_firstLaunch == 0) {
            date_firstLaunch = System.currentTimeMillis();
            editor.putLong("date_firstlaunch", date_firstLaunch);
        }

        if (launch_count >= LAUNCHES_UNTIL_PROMPT
                && System.currentTimeMillis() >= date_firstLaunch + DAYS_UNTIL_PROMPT * 24L * 60 * 60 * 1000) {
            showRateDialog(context, editor);
        }
        // The new count is applied here, whether or not the dialog opened; the buttons apply their
        // own changes later through the same editor.
        editor.apply();
    }

    private static void showRateDialog(final Context context, final SharedPreferences.Editor editor) {
        new AlertDialog.Builder(context)
                .setTitle("Noter Clash")
                .setMessage("Vous aimez Clash ? Prenez un moment pour noter l'application, merci !")
                .setPositiveButton("Noter", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        editor.putBoolean("dontshowagain", true).apply();
                        String name = context.getPackageName();
                        try {
                            // The store app's market: address is tried first; if no app handles
                            // it, the web page of the store is opened instead.
                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + name)));
                        } catch (ActivityNotFoundException anfe) {
                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + name)));
                        }
                    }
                })
                .setNeutralButton("Plus tard", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Later means another 7 launches and another 3 days from now.
                        editor.putLong("launch_count", 0).putLong("date_firstlaunch", System.currentTimeMillis()).apply();
                    }
                })
                .setNegativeButton("Non merci", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        editor.putBoolean("dontshowagain", true).apply();
                    }
                })
                .show();
    }
}
