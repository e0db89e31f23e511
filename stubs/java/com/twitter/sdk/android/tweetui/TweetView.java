// Twitter Kit stand-in (see com.twitter.sdk.android.Twitter): shows a tweet's author and text in
// the colours of the given style.
package com.twitter.sdk.android.tweetui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.twitter.sdk.android.core.models.Tweet;

/**
 * Lays out only the author's name, handle and tweet text in the style's colours, unlike Twitter
 * Kit's TweetView, which also shows avatar, timestamp and media.
 */
public class TweetView extends LinearLayout {

    public TweetView(Context context, Tweet tweet, int styleResId) {
        super(context);
        setOrientation(VERTICAL);
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);

        TypedArray style = context.obtainStyledAttributes(styleResId,
                new int[]{android.R.attr.textColor, android.R.attr.background});
        int textColor = style.getColor(0, 0xFF000000);
        setBackgroundColor(style.getColor(1, 0xFFFFFFFF));
        style.recycle();

        TextView author = new TextView(context);
        author.setText(tweet.user.name + " @" + tweet.user.screenName);
        author.setTypeface(Typeface.DEFAULT_BOLD);
        author.setTextColor(textColor);
        addView(author);

        TextView text = new TextView(context);
        text.setText(tweet.text);
        text.setTextColor(textColor);
        addView(text);
    }
}
