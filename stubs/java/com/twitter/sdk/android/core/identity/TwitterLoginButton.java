// Twitter Kit stand-in (see com.twitter.sdk.android.Twitter): the sign-in button. A click starts
// the Twitter sign-in for a result from the button's activity; the host delivers that result,
// carrying the account (EXTRA_USER_ID, EXTRA_SCREEN_NAME, EXTRA_TOKEN, EXTRA_SECRET), which the
// activity hands back to onActivityResult.
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

public class TwitterLoginButton extends Button {

    public static final int REQUEST_CODE = 140;
    public static final String ACTION_SIGN_IN = "com.twitter.sdk.android.core.identity.SIGN_IN";
    public static final String EXTRA_USER_ID = "user_id";
    public static final String EXTRA_SCREEN_NAME = "screen_name";
    public static final String EXTRA_TOKEN = "tk";
    public static final String EXTRA_SECRET = "ts";

    private Callback<TwitterSession> callback;

    public TwitterLoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // This is a fixed French label; the library's button takes its label from a localized
        // string resource.
        setText("Se connecter avec Twitter");
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Context context = getContext();
                while (!(context instanceof Activity) && context instanceof ContextWrapper) {
                    context = ((ContextWrapper) context).getBaseContext();
                }
                ((Activity) context).startActivityForResult(new Intent(ACTION_SIGN_IN), REQUEST_CODE);
            }
        });
    }

    public void setCallback(Callback<TwitterSession> callback) {
        this.callback = callback;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE || callback == null) {
            return;
        }
        if (resultCode == Activity.RESULT_OK && data != null) {
            TwitterSession session = new TwitterSession(
                    new TwitterAuthToken(data.getStringExtra(EXTRA_TOKEN), data.getStringExtra(EXTRA_SECRET)),
                    data.getLongExtra(EXTRA_USER_ID, 0), data.getStringExtra(EXTRA_SCREEN_NAME));
            Twitter.getSessionManager().setActiveSession(session);
            callback.success(new Result<>(session));
        } else {
            callback.failure(new TwitterException("Authorization failed, request was canceled."));
        }
    }
}
