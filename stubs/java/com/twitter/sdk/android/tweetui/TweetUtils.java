// Twitter Kit stand-in (see com.twitter.sdk.android.Twitter): looks tweets up in the stub data
// (stubs/data/stub-data.json, "tweets") instead of Twitter's servers, calling back on the main
// thread.
package com.twitter.sdk.android.tweetui;

import android.os.Handler;
import android.os.Looper;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.models.Tweet;
import com.twitter.sdk.android.core.models.User;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;

public class TweetUtils {

    private static Map<Long, Tweet> tweets;

    /**
     * Loads stub-data.json from the classpath once and caches it, standing in for Twitter Kit's
     * network lookups; a failed load leaves the cache null, so the next call retries.
     */
    private static synchronized Map<Long, Tweet> tweets() throws Exception {
        if (tweets == null) {
            Map<Long, Tweet> loaded = new HashMap<>();
            try (InputStream in = TweetUtils.class.getClassLoader().getResourceAsStream("stub-data.json");
                 Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
                JSONArray array = new JSONObject(scanner.next()).getJSONArray("tweets");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject tweet = array.getJSONObject(i);
                    JSONObject user = tweet.getJSONObject("user");
                    loaded.put(tweet.getLong("id"), new Tweet(tweet.getLong("id"), tweet.getString("text"),
                            new User(user.getLong("id"), user.getString("name"), user.getString("screen_name"))));
                }
            }
            tweets = loaded;
        }
        return tweets;
    }

    public static void loadTweet(final long tweetId, final Callback<Tweet> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Tweet tweet;
                try {
                    tweet = tweets().get(tweetId);
                } catch (Exception e) {
                    // Read or JSON errors, including a missing resource, reach the caller as a
                    // TwitterException carrying the exception's text.
                    callback.failure(new TwitterException(e.toString()));
                    return;
                }
                if (tweet != null) {
                    callback.success(new Result<>(tweet));
                } else {
                    callback.failure(new TwitterException("Tweet " + tweetId + " not found"));
                }
            }
        });
    }

    /** Tweets it does not hold are left out of the result. */
    public static void loadTweets(final List<Long> tweetIds, final Callback<List<Tweet>> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                List<Tweet> found = new ArrayList<>();
                try {
                    for (Long id : tweetIds) {
                        if (tweets().containsKey(id)) {
                            found.add(tweets().get(id));
                        }
                    }
                } catch (Exception e) {
                    callback.failure(new TwitterException(e.toString()));
                    return;
                }
                callback.success(new Result<>(found));
            }
        });
    }
}
