// Twitter Kit stand-in (see com.twitter.sdk.android.Twitter): a tweet's author.
package com.twitter.sdk.android.core.models;

/**
 * Carries only id, name and screen name, unlike Twitter Kit's fuller User model.
 */
public class User {

    public final long id;
    public final String name;
    public final String screenName;

    public User(long id, String name, String screenName) {
        this.id = id;
        this.name = name;
        this.screenName = screenName;
    }

    public long getId() {
        return id;
    }
}
