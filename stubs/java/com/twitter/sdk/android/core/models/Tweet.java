// Twitter Kit stand-in (see com.twitter.sdk.android.Twitter): a tweet.
package com.twitter.sdk.android.core.models;

/**
 * Carries only id, text and author, unlike Twitter Kit's much larger Tweet model.
 */
public class Tweet {

    public final long id;
    public final String text;
    public final User user;

    public Tweet(long id, String text, User user) {
        this.id = id;
        this.text = text;
        this.user = user;
    }

    public long getId() {
        return id;
    }
}
