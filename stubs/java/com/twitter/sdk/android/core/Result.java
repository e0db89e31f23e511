// Twitter Kit stand-in (see com.twitter.sdk.android.Twitter): what a successful call returns.
package com.twitter.sdk.android.core;

public class Result<T> {

    public final T data;

    public Result(T data) {
        this.data = data;
    }
}
