// Twitter Kit stand-in (see com.twitter.sdk.android.Twitter): the composer opens Twitter's tweet
// web intent with the text.
package com.twitter.sdk.android.tweetcomposer;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class TweetComposer {

    public static class Builder {

        private final Context context;
        private String text = "";

        public Builder(Context context) {
            this.context = context;
        }

        public Builder text(String text) {
            this.text = text;
            return this;
        }

        public void show() {
            // This always opens the web intent; the library's composer first tries the installed
            // Twitter app.
            Uri uri = Uri.parse("https://twitter.com/intent/tweet").buildUpon()
                    .appendQueryParameter("text", text).build();
            context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }
    }
}
