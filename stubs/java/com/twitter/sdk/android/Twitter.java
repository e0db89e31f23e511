// Twitter Kit stand-in (not served; a sign-in service and Twitter's servers): only the members the
// app calls. Holds the signed-in session in memory.
package com.twitter.sdk.android;

import com.twitter.sdk.android.core.SessionManager;
import com.twitter.sdk.android.core.TwitterSession;

public class Twitter {

    private static final SessionManager<TwitterSession> sessionManager = new SessionManager<>();

    public static SessionManager<TwitterSession> getSessionManager() {
        return sessionManager;
    }
}
