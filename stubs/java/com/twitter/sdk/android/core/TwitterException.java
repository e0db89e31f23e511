// Twitter Kit stand-in (see com.twitter.sdk.android.Twitter): why a call failed.
package com.twitter.sdk.android.core;

public class TwitterException extends RuntimeException {

    public TwitterException(String message) {
        super(message);
    }
}
