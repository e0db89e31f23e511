/*
 * Builds the rows of a conversation-style list from a JSON array of entries, choosing each row's
 * kind from the entry's "type" field: tweet, YouTube thumbnail, image, plain text or web page,
 * plus a closing contact row. getView asks getItemViewType for the kind and hands the call to one
 * of six row builders. Each builder reuses a recycled row only when its tag holds that builder's
 * holder class. mList and mListParameters are read at the same index, while the height and tweets
 * lists, also indexed by position, cache measured heights and loaded tweets so a rebound row can
 * reserve space and skip a reload. twitter_mode drops the contact row and switches tweets to a
 * lighter layout with its own styling.
 */
package clash.charles.clash.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import clash.charles.clash.R;
import clash.charles.clash.utils.PlayerViewActivity;
import clash.charles.clash.utils.WrapContentWebView;

import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.models.Tweet;
import com.twitter.sdk.android.tweetui.TweetUtils;
import com.twitter.sdk.android.tweetui.TweetView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ocpsoft.prettytime.PrettyTime;

public class ClashDetailsAdapter extends BaseAdapter {

    private Context mContext;
    private Activity mActivity;
    private PrettyTime prettyTime;
    private LayoutInflater mLayoutInflater;
    private JSONArray mList = new JSONArray();
    /**
     * Per-position extras read at the same index as mList: start and end for videos, width and
     * height for images, and a "type" string for web rows.
     */
    private JSONArray mListParameters = new JSONArray();
    /**
     * Target width in pixels for image rows, set once in the constructor and used to scale each
     * image's height to keep its aspect ratio.
     */
    private int device_width;
    /**
     * Author id whose tweets get the "following" background in twitter_mode; 0 until set from
     * outside.
     */
    public long following_user = 0;
    /**
     * Id of the one tweet from following_user that shows the "VOUS SUIVEZ" label in twitter_mode.
     */
    public long following_user_first_tweet = 0;
    /**
     * When true, getCount leaves out the contact row, tweet rows use the light layout without
     * avatars or date, and updateList stops growing the tweets list.
     */
    public boolean twitter_mode = false;
    /**
     * Tweets cached by list position; a null slot means that position's tweet has not been loaded
     * yet, and TwitterView loads it on bind.
     */
    private List<Tweet> tweets = new ArrayList<>();


    /**
     * Measured row height in pixels per position, with 0 meaning not measured yet; written by
     * processTweet and by the web view height callback, read to size placeholders.
     */
    private ArrayList<Integer> height = new ArrayList<>();


    /**
     * One shared Picasso transform for thumbnails and images: 4dp rounded corners, not oval, with
     * a border of width 0.
     */
    Transformation roundedCorners = new RoundedTransformationBuilder()
            .borderColor(Color.GRAY)
            .borderWidthDp(0)
            .cornerRadiusDp(4)
            .oval(false)
            .build();

    /**
     * The activity is needed for its window's display metrics and as the source of the player
     * Intent; context inflates layouts and converts dp to pixels.
     */
    public ClashDetailsAdapter(Context context, final Activity activity, JSONArray list, JSONArray list_parameters) {
        mContext = context;
        mList = list;
        mListParameters = list_parameters;
        mActivity = activity;


        // Relative dates such as "il y a 3 heures" come out in French because of this locale.
        prettyTime = new PrettyTime(new Locale("fr"));
        mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        device_width = metrics.widthPixels;
        // Keeps 62dp aside for the row's margins; e.g. a 1080 px wide screen at density 3.0 loses
        // 186 px, leaving 894.
        device_width = device_width - dpToPx(62);

        // Pre-fills one 0 height and one null tweet per parameters entry, so later get and set
        // calls by index find a slot instead of throwing.
        for(int i = 0; i < list_parameters.length(); i++){
            height.add(i, 0);
            tweets.add(i,null);
        }

    }

    /**
     * Rounds dp times the screen density to whole pixels; e.g. 150dp at density 2.0 gives 300, and
     * 62dp at 1.5 gives 93.
     */
    public int dpToPx(int dp) {
        DisplayMetrics displayMetrics = mContext.getResources().getDisplayMetrics();
        int px = Math.round(dp * displayMetrics.density);
        return px;
    }

    @Override
    public int getCount() {
        // One extra row at the end holds the contact prompt unless twitter_mode is on; e.g. 4
        // entries give 5 rows, the last being the contact row. An empty list gives 0, so the
        // contact row never appears on its own.
        if (mList.length() != 0)
            return mList.length() + (twitter_mode ? 0 : 1);
        else
            return 0;
    }

    @Override
    public Object getItem(int i) {
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * Adds a 0 height, and a null tweet unless twitter_mode is on, for each index from the old
     * length up to the new one before the arrays are swapped, so cached values for existing
     * positions stay and new positions get empty slots. A shorter new list adds nothing.
     */
    public void updateList(JSONArray l, JSONArray parameters) {
        for(int i = mList.length(); i < l.length(); i++){
            height.add(i, 0);
            if(!twitter_mode)
                tweets.add(i, null);
        }

        mList = l;
        mListParameters = parameters;
        notifyDataSetChanged();
    }

    /**
     * Replaces the whole tweet cache; its indexes must line up with mList positions, because
     * TwitterView reads tweets.get(position) and loads any position whose slot is null.
     */
    public void setTweets(List<Tweet> l) {
        tweets = l;
    }

    @Override
    public int getViewTypeCount() {
        return 6;
    }

    /**
     * The entry "type" is 1-based and is shifted down by one: 1 gives 0 (tweet), 2 gives 1
     * (YouTube), 3 gives 2 (image), 4 gives 3 (text), 5 gives 4 (web page). The position just past
     * the data is the contact row, 5. A missing or non-integer "type" falls back to 0, the tweet
     * row.
     */
    @Override
    public int getItemViewType(int position) {
        // return the view type
        try {
            if (position == mList.length()) {
                return 5;
            } //add response
            else
                return ((mList.getJSONObject(position).getInt("type")) - 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Builds a video row: a rounded thumbnail that opens the player when tapped, the sender avatar
     * or avatars, and a relative date.
     */
    private View YoutubeView(int position, View convertView, ViewGroup parent) {

        final int i = position;
        View view = null;
        ViewHolderYoutube holder = null;

        try {

            final JSONObject object = mList.getJSONObject(i);
            final String video_id = object.getString("value");

            // A recycled row is reused only when its tag is this exact holder class; every builder
            // sets a tag on inflate, so getTag is expected to be non-null here.
            if (convertView != null && convertView.getTag().getClass() == ViewHolderYoutube.class) {
                holder = (ViewHolderYoutube) convertView.getTag();
                view = convertView;
            } else {
                holder = new ViewHolderYoutube();

                view = mLayoutInflater.inflate(R.layout.youtube_cell, parent, false);

                holder.person1_pp = (ImageView) view.findViewById(R.id.person1_pp);
                holder.person2_pp = (ImageView) view.findViewById(R.id.person2_pp);
                holder.date = (TextView) view.findViewById(R.id.date);
                holder.cell = (RelativeLayout) view.findViewById(R.id.cell);
                holder.youtube = (ImageView) view.findViewById(R.id.youtube);
                holder.youtubeLayout = (RelativeLayout) view.findViewById(R.id.youtubeLayout);

                view.setTag(holder);
            }

            // Blanks the thumbnail first so a recycled row does not show the previous video's
            // image while the new one loads.
            holder.youtube.setImageResource(0);
            final ViewHolderYoutube youtube = holder;

            // Asks for the maximum-resolution thumbnail first; on error the callback retries with
            // the "0.jpg" thumbnail and shows the avatar drawable if that fails as well.
            Picasso.with(mContext)
                    .load("https://img.youtube.com/vi/" + object.getString("value") + "/maxresdefault.jpg")
                    .error(R.drawable.avatar)
                    .transform(roundedCorners)
                    .into(holder.youtube, new com.squareup.picasso.Callback() {
                        @Override
                        public void onSuccess() {}

                        @Override
                        public void onError() {
                            try {


                                Picasso.with(mContext)
                                        .load("https://img.youtube.com/vi/" + object.getString("value") + "/0.jpg")
                                        .error(R.drawable.avatar)
                                        .transform(roundedCorners)
                                        .into(youtube.youtube);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });


            // Attaches a new listener on every bind, replacing the one from the row's earlier
            // position; the captured i and video_id tie the tap to this entry.
            holder.youtubeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(mActivity, PlayerViewActivity.class);

                    intent.putExtra("video_id", video_id);

                    try {

                        // start and end are added only when the parameters hold them; if reading
                        // them throws, the player still starts with the video id alone.
                        JSONObject params = mListParameters.getJSONObject(i);

                        if (params.has("start"))
                            intent.putExtra("start", params.getInt("start"));
                        if (params.has("end"))
                            intent.putExtra("end", params.getInt("end"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    mContext.startActivity(intent);
                }
            });


            // from_person picks the sender: 0 shows the first avatar on a light grey with the date
            // on the left, 1 shows the second avatar with the date on the right, and 2 loads both
            // avatars but hides them and centers the date. Any other value keeps the recycled
            // row's earlier styling.
            int from_person = object.getInt("from_person");
            if (from_person == 0) {
                holder.cell.setBackgroundColor(Color.argb(255, 245, 245, 245));

                Picasso.with(mContext)
                        .load(object.getString("profile_picture"))
                        .placeholder(R.drawable.avatar)
                        .error(R.drawable.avatar)
                        .into(holder.person1_pp);

                holder.person1_pp.setVisibility(View.VISIBLE);
                holder.person2_pp.setVisibility(View.GONE);
                holder.date.setGravity(Gravity.LEFT);

            } else if (from_person == 1) {
                holder.cell.setBackgroundColor(Color.argb(255, 237, 237, 237));

                Picasso.with(mContext)
                        .load(object.getString("profile_picture2"))
                        .placeholder(R.drawable.avatar)
                        .error(R.drawable.avatar)
                        .into(holder.person2_pp);

                holder.person2_pp.setVisibility(View.VISIBLE);
                holder.person1_pp.setVisibility(View.GONE);
                holder.date.setGravity(Gravity.RIGHT);

            } else if (from_person == 2) {
                holder.cell.setBackgroundColor(Color.argb(255, 240, 240, 240));

                Picasso.with(mContext)
                        .load(object.getString("profile_picture"))
                        .placeholder(R.drawable.avatar)
                        .error(R.drawable.avatar)
                        .into(holder.person1_pp);

                Picasso.with(mContext)
                        .load(object.getString("profile_picture2"))
                        .placeholder(R.drawable.avatar)
                        .error(R.drawable.avatar)
                        .into(holder.person2_pp);


                holder.person1_pp.setVisibility(View.GONE);
                holder.person2_pp.setVisibility(View.GONE);
                holder.date.setGravity(Gravity.CENTER);
            }
            // "date" holds seconds since the epoch as a string and is turned into milliseconds;
            // e.g. "1500000000" becomes 1500000000000 ms, which PrettyTime then shows as relative
            // text.
            Date d = new Date(Long.valueOf(object.getString("date")) * 1000);
            holder.date.setText(prettyTime.format(d));


        } catch (JSONException e) {
            e.printStackTrace();
        }

        return view;
    }

    /**
     * Builds a tweet row: a fixed-height placeholder is added at once and swapped for a TweetView
     * when the tweet is available, either from the cache or loaded by the id in "value".
     */
    private View TwitterView(int position, View convertView, ViewGroup parent) {

        final int i = position;
        View view = null;
        ViewHolderTwitter holder = null;

        if (convertView != null && convertView.getTag().getClass() == ViewHolderTwitter.class) {
            holder = (ViewHolderTwitter) convertView.getTag();
            view = convertView;
        } else {
            holder = new ViewHolderTwitter();


            // The layout depends on twitter_mode when the row is inflated: the light layout has
            // only the "following" label, the normal one has avatars and a date, so only the
            // matching holder fields are looked up.
            view = mLayoutInflater.inflate((twitter_mode) ? R.layout.twitter_cell_light : R.layout.twitter_cell, parent, false);

            if (!twitter_mode) {
                holder.person1_pp = (ImageView) view.findViewById(R.id.person1_pp);
                holder.person2_pp = (ImageView) view.findViewById(R.id.person2_pp);
                holder.date = (TextView) view.findViewById(R.id.date);
            } else {
                holder.vous_suivez = (TextView) view.findViewById(R.id.vous_suivez);
            }
            holder.cell = (RelativeLayout) view.findViewById(R.id.cell);
            holder.tweetView = (RelativeLayout) view.findViewById(R.id.tweet);

            view.setTag(holder);
        }


        try {


            final JSONObject object = mList.getJSONObject(i);

            int from_person = object.getInt("from_person");
            // In twitter_mode the row keeps a single flat background and skips the avatar and date
            // handling.
            if (twitter_mode) {
                holder.cell.setBackgroundColor(Color.argb(255, 249, 249, 249));

            } else {

                if (from_person == 0) {
                    holder.cell.setBackgroundColor(Color.argb(255, 245, 245, 245));

                    Picasso.with(mContext)
                            .load(object.getString("profile_picture"))
                            .placeholder(R.drawable.avatar)
                            .error(R.drawable.avatar)
                            .into(holder.person1_pp);

                    holder.person1_pp.setVisibility(View.VISIBLE);
                    holder.person2_pp.setVisibility(View.GONE);
                    holder.date.setGravity(Gravity.LEFT);

                } else if (from_person == 1) {
                    holder.cell.setBackgroundColor(Color.argb(255, 237, 237, 237));

                    Picasso.with(mContext)
                            .load(object.getString("profile_picture2"))
                            .placeholder(R.drawable.avatar)
                            .error(R.drawable.avatar)
                            .into(holder.person2_pp);

                    holder.person2_pp.setVisibility(View.VISIBLE);
                    holder.person1_pp.setVisibility(View.GONE);
                    holder.date.setGravity(Gravity.RIGHT);

                } else if (from_person == 2) {
                    holder.cell.setBackgroundColor(Color.argb(255, 240, 240, 240));

                    Picasso.with(mContext)
                            .load(object.getString("profile_picture"))
                            .placeholder(R.drawable.avatar)
                            .error(R.drawable.avatar)
                            .into(holder.person1_pp);

                    Picasso.with(mContext)
                            .load(object.getString("profile_picture2"))
                            .placeholder(R.drawable.avatar)
                            .error(R.drawable.avatar)
                            .into(holder.person2_pp);


                    holder.person1_pp.setVisibility(View.GONE);
                    holder.person2_pp.setVisibility(View.GONE);
                    holder.date.setGravity(Gravity.CENTER);
                }
                Date d = new Date(Long.valueOf(object.getString("date")) * 1000);
                holder.date.setText(prettyTime.format(d));
            }

            /**
             *
             * SET THE CONTENT
             */
            holder.tweetView.removeAllViews();
            // Holds space for the tweet: the cached height for this position if one was measured,
            // otherwise 150dp, so the row's size changes less when the real tweet arrives.
            final View placeholder_tweet = new View(mContext);
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (height.get(i) == 0) ?  dpToPx(150) : height.get(i));
            placeholder_tweet.setLayoutParams(params);
            holder.tweetView.addView(placeholder_tweet);

            final ViewHolderTwitter twitter = holder;
            // A cached tweet is rendered at once; a null slot starts an asynchronous load by the
            // numeric id stored in "value".
            Tweet tweet = tweets.get(i);
            if (tweet == null) {
                TweetUtils.loadTweet(Long.valueOf(object.getString("value")), new com.twitter.sdk.android.core.Callback<Tweet>() {
                    @Override
                    public void success(Result<Tweet> result) {
                        // The tweet is cached even when the row has since been rebound, so the
                        // next bind of this position renders it without loading again.
                        tweets.set(i, result.data);
                        // A row reused for another position meanwhile no longer holds this placeholder.
                        if (placeholder_tweet.getParent() == twitter.tweetView)
                            processTweet(result.data, twitter, i, placeholder_tweet);
                    }

                    // On failure the placeholder stays and the slot stays null, so the next bind
                    // of this position tries the load again.
                    @Override
                    public void failure(TwitterException e) {
                    }
                });
            } else {
                processTweet(tweet, twitter, i, placeholder_tweet);
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }

        return view;
    }

    /**
     * Creates a new TweetView with the light style with actions, hides the placeholder, which
     * stays in the container as GONE, and appends the tweet after it. In twitter_mode it also sets
     * the background and the "following" label, and when no height is cached yet it records the
     * tweet's laid-out height for this position.
     */
    private void processTweet(Tweet tweet, ViewHolderTwitter holder, int i, View placeholder) {
        final TweetView tweetView = new TweetView(mContext, tweet, R.style.tw__TweetLightWithActionsStyle);

        placeholder.setVisibility(View.GONE);

        holder.tweetView.addView(tweetView);

        // The container has just gained a child, so a new layout pass is requested to size the row
        // for it.
        holder.tweetView.requestLayout();
        if (twitter_mode) {
            // Tweets by following_user get their own rounded background, and only the one whose id
            // equals following_user_first_tweet shows the label, e.g. "VOUS SUIVEZ @NAME" in upper
            // case. Every other branch hides the label explicitly because the row may be recycled.
            if (tweet.user.getId() == following_user) {
                tweetView.setBackgroundResource(R.drawable.round_corner_tweet_following);
                if (tweet.getId() == following_user_first_tweet) {
                    holder.vous_suivez.setVisibility(View.VISIBLE);
                    holder.vous_suivez.setText("VOUS SUIVEZ @" + tweet.user.screenName.toUpperCase());
                } else
                    holder.vous_suivez.setVisibility(View.GONE);
            } else {
                holder.vous_suivez.setVisibility(View.GONE);
                tweetView.setBackgroundResource(R.drawable.round_corner_tweet);
            }

        }

        // Only the first measurement is kept; once a non-zero height is stored, later binds use it
        // for the placeholder and do not measure again.
        if (height.get(i) == 0) {
            // The posted runnable runs after the view has been laid out, when getHeight returns
            // the real value rather than 0.
            tweetView.post(new Runnable() {
                @Override
                public void run() {
                    System.out.println("MeasuredHeight : " + tweetView.getHeight());
                    height.set(i, tweetView.getHeight());
                }
            });
        }


    }

    /**
     * Builds a text row: the sender styling and relative date as in the other rows, then the
     * entry's "value" shown as plain text.
     */
    private View TextView(int position, View convertView, ViewGroup parent) {

        final int i = position;
        View view = null;
        ViewHolderTextView holder = null;

        if (convertView != null && convertView.getTag().getClass() == ViewHolderTextView.class) {
            holder = (ViewHolderTextView) convertView.getTag();
            view = convertView;
        } else {
            holder = new ViewHolderTextView();

            view = mLayoutInflater.inflate(R.layout.text_cell, parent, false);

            holder.person1_pp = (ImageView) view.findViewById(R.id.person1_pp);
            holder.person2_pp = (ImageView) view.findViewById(R.id.person2_pp);
            holder.date = (TextView) view.findViewById(R.id.date);
            holder.cell = (RelativeLayout) view.findViewById(R.id.cell);
            holder.text = (TextView) view.findViewById(R.id.text);

            view.setTag(holder);
        }

        try {

            final JSONObject object = mList.getJSONObject(i);

            int from_person = object.getInt("from_person");
            if (from_person == 0) {
                holder.cell.setBackgroundColor(Color.argb(255, 245, 245, 245));

                Picasso.with(mContext)
                        .load(object.getString("profile_picture"))
                        .placeholder(R.drawable.avatar)
                        .error(R.drawable.avatar)
                        .into(holder.person1_pp);

                holder.person1_pp.setVisibility(View.VISIBLE);
                holder.person2_pp.setVisibility(View.GONE);
                holder.date.setGravity(Gravity.LEFT);

            } else if (from_person == 1) {
                holder.cell.setBackgroundColor(Color.argb(255, 237, 237, 237));

                Picasso.with(mContext)
                        .load(object.getString("profile_picture2"))
                        .placeholder(R.drawable.avatar)
                        .error(R.drawable.avatar)
                        .into(holder.person2_pp);

                holder.person2_pp.setVisibility(View.VISIBLE);
                holder.person1_pp.setVisibility(View.GONE);
                holder.date.setGravity(Gravity.RIGHT);

            } else if (from_person == 2) {
                holder.cell.setBackgroundColor(Color.argb(255, 240, 240, 240));

                Picasso.with(mContext)
                        .load(object.getString("profile_picture"))
                        .placeholder(R.drawable.avatar)
                        .error(R.drawable.avatar)
                        .into(holder.person1_pp);

                Picasso.with(mContext)
                        .load(object.getString("profile_picture2"))
                        .placeholder(R.drawable.avatar)
                        .error(R.drawable.avatar)
                        .into(holder.person2_pp);


                holder.person1_pp.setVisibility(View.GONE);
                holder.person2_pp.setVisibility(View.GONE);
                holder.date.setGravity(Gravity.CENTER);
            }
            Date d = new Date(Long.valueOf(object.getString("date")) * 1000);
            holder.date.setText(prettyTime.format(d));

            // The text is set as a plain string, so any markup in "value" shows up literally.
            holder.text.setText(object.getString("value"));


        } catch (JSONException e) {
            e.printStackTrace();
        }

        return view;
    }

    /**
     * Builds an image row whose height is computed from the width and height in the parameters
     * before the picture is loaded, so the row has its final size while loading.
     */
    private View ImageView(int position, View convertView, ViewGroup parent) {

        final int i = position;
        View view = null;
        ViewHolderImage holder = null;

        if (convertView != null && convertView.getTag().getClass() == ViewHolderImage.class) {
            holder = (ViewHolderImage) convertView.getTag();
            view = convertView;
        } else {
            holder = new ViewHolderImage();

            view = mLayoutInflater.inflate(R.layout.image_cell, parent, false);

            holder.person1_pp = (ImageView) view.findViewById(R.id.person1_pp);
            holder.person2_pp = (ImageView) view.findViewById(R.id.person2_pp);
            holder.date = (TextView) view.findViewById(R.id.date);
            holder.image = (ImageView) view.findViewById(R.id.image);
            holder.cell = (RelativeLayout) view.findViewById(R.id.cell);

            view.setTag(holder);
        }

        try {

            final JSONObject object = mList.getJSONObject(i);
            // Image rows need their own entry in mListParameters; if it is missing, the JSON
            // exception skips the rest of this bind.
            final JSONObject object_parameters = mListParameters.getJSONObject(i);

            int from_person = object.getInt("from_person");
            if (from_person == 0) {
                holder.cell.setBackgroundColor(Color.argb(255, 245, 245, 245));

                Picasso.with(mContext)
                        .load(object.getString("profile_picture"))
                        .placeholder(R.drawable.avatar)
                        .error(R.drawable.avatar)
                        .into(holder.person1_pp);

                holder.person1_pp.setVisibility(View.VISIBLE);
                holder.person2_pp.setVisibility(View.GONE);
                holder.date.setGravity(Gravity.LEFT);

            } else if (from_person == 1) {
                holder.cell.setBackgroundColor(Color.argb(255, 237, 237, 237));

                Picasso.with(mContext)
                        .load(object.getString("profile_picture2"))
                        .placeholder(R.drawable.avatar)
                        .error(R.drawable.avatar)
                        .into(holder.person2_pp);

                holder.person2_pp.setVisibility(View.VISIBLE);
                holder.person1_pp.setVisibility(View.GONE);
                holder.date.setGravity(Gravity.RIGHT);

            } else if (from_person == 2) {
                holder.cell.setBackgroundColor(Color.argb(255, 240, 240, 240));

                Picasso.with(mContext)
                        .load(object.getString("profile_picture"))
                        .placeholder(R.drawable.avatar)
                        .error(R.drawable.avatar)
                        .into(holder.person1_pp);

                Picasso.with(mContext)
                        .load(object.getString("profile_picture2"))
                        .placeholder(R.drawable.avatar)
                        .error(R.drawable.avatar)
                        .into(holder.person2_pp);


                holder.person1_pp.setVisibility(View.GONE);
                holder.person2_pp.setVisibility(View.GONE);
                holder.date.setGravity(Gravity.CENTER);
            }

            ViewGroup.LayoutParams params = holder.image.getLayoutParams();

            System.out.println("Height = " + object_parameters.getDouble("height") + " Width = " + object_parameters.getDouble("width") + " params = " + device_width);

            // Scales the stored height by device_width over the stored width, changing the
            // existing LayoutParams object in place; e.g. 800 by 600 with device_width 894 gives
            // 600 times 1.1175, which is 670.5 and truncates to 670.
            params.height = (int) (object_parameters.getDouble("height") * ((float) device_width / object_parameters.getDouble("width")));

            Date d = new Date(Long.valueOf(object.getString("date")) * 1000);
            holder.date.setText(prettyTime.format(d));
            // Blanks the image first so a recycled row does not show the previous picture while
            // Picasso loads the new URL.
            holder.image.setImageResource(0);
            Picasso.with(mContext)
                    .load(object.getString("value"))
                    .transform(roundedCorners)
                    .into(holder.image);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return view;
    }

    /**
     * Builds the closing contact row; its text does not depend on position, so it is set only when
     * the row is inflated, and a recycled row is returned as it is.
     */
    private View AddResponse(int position, View convertView, ViewGroup parent) {

        View view = null;
        ViewHolderAddResponse holder = null;

        if (convertView != null && convertView.getTag().getClass() == ViewHolderAddResponse.class) {
            holder = (ViewHolderAddResponse) convertView.getTag();
            view = convertView;
        } else {
            holder = new ViewHolderAddResponse();

            view = mLayoutInflater.inflate(R.layout.add_response_cell, parent, false);

            holder.text = (TextView) view.findViewById(R.id.add_response);
            // The HTML font tag colours only the second phrase, the call to action, in blue.
            holder.text.setText(Html.fromHtml("<html>" + "On a oublié une réponse ? " + "<font color='#0090FF'>Contactez-nous !</font>" + "</html>"));
            view.setTag(holder);
        }

        return view;
    }

    /**
     * Builds a web row that shows either inline HTML or a URL, depending on the "type" string in
     * the parameters, inside a web view that reports its height back into the height cache.
     */
    private View WebView(int position, View convertView, ViewGroup parent) {

        final int i = position;
        View view = null;
        ViewHolderWebView holder = null;

        if (convertView != null && convertView.getTag().getClass() == ViewHolderWebView.class) {
            holder = (ViewHolderWebView) convertView.getTag();
            view = convertView;
        } else {
            holder = new ViewHolderWebView();

            view = mLayoutInflater.inflate(R.layout.webview_cell, parent, false);

            holder.person1_pp = (ImageView) view.findViewById(R.id.person1_pp);
            holder.person2_pp = (ImageView) view.findViewById(R.id.person2_pp);
            holder.date = (TextView) view.findViewById(R.id.date);
            holder.webView = (WrapContentWebView) view.findViewById(R.id.webView);
            holder.cell = (RelativeLayout) view.findViewById(R.id.cell);

            // Settings and listeners are set once per inflated web view, because recycled rows
            // keep them across binds.
            holder.webView.getSettings().setJavaScriptEnabled(true);
            holder.webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
            // Returning true only for ACTION_MOVE consumes drag events so they never reach the web
            // view, while taps and other actions are passed on to it.
            holder.webView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    return (event.getAction() == MotionEvent.ACTION_MOVE);
                }
            });

            // Stores whatever height the web view reports at the position it reports, not at this
            // bind's i, so a recycled view writes to the slot it was last given.
            holder.webView.setOnHeightSet(new WrapContentWebView.OnHeightSet() {
                @Override
                public void onHeightSet(int position, int height_value) {
                    height.set(position, height_value);
                }
            });


            view.setTag(holder);
        }

        try {

            final JSONObject object = mList.getJSONObject(i);
            final JSONObject object_parameters = mListParameters.getJSONObject(i);

            int from_person = object.getInt("from_person");
            if (from_person == 0) {
                holder.cell.setBackgroundColor(Color.argb(255, 245, 245, 245));

                Picasso.with(mContext)
                        .load(object.getString("profile_picture"))
                        .placeholder(R.drawable.avatar)
                        .error(R.drawable.avatar)
                        .into(holder.person1_pp);

                holder.person1_pp.setVisibility(View.VISIBLE);
                holder.person2_pp.setVisibility(View.GONE);
                holder.date.setGravity(Gravity.LEFT);

            } else if (from_person == 1) {
                holder.cell.setBackgroundColor(Color.argb(255, 237, 237, 237));

                Picasso.with(mContext)
                        .load(object.getString("profile_picture2"))
                        .placeholder(R.drawable.avatar)
                        .error(R.drawable.avatar)
                        .into(holder.person2_pp);

                holder.person2_pp.setVisibility(View.VISIBLE);
                holder.person1_pp.setVisibility(View.GONE);
                holder.date.setGravity(Gravity.RIGHT);

            } else if (from_person == 2) {
                holder.cell.setBackgroundColor(Color.argb(255, 240, 240, 240));

                Picasso.with(mContext)
                        .load(object.getString("profile_picture"))
                        .placeholder(R.drawable.avatar)
                        .error(R.drawable.avatar)
                        .into(holder.person1_pp);

                Picasso.with(mContext)
                        .load(object.getString("profile_picture2"))
                        .placeholder(R.drawable.avatar)
                        .error(R.drawable.avatar)
                        .into(holder.person2_pp);


                holder.person1_pp.setVisibility(View.GONE);
                holder.person2_pp.setVisibility(View.GONE);
                holder.date.setGravity(Gravity.CENTER);
            }

            Date d = new Date(Long.valueOf(object.getString("date")) * 1000);
            holder.date.setText(prettyTime.format(d));

            // Hands the web view the cached height for this position, 0 if none yet, together with
            // the position it is now showing.
            holder.webView.setPlaceHolderHeight(height.get(i), i);

            String value = object.getString("value");
            // "content" means "value" is an HTML string loaded directly on every bind; any other
            // type treats "value" as a URL.
            if (object_parameters.getString("type").equals("content")) {
                holder.webView.loadData(value, "text/html", "utf-8");

            } else {
                // the url only need to be set one time unless it changes
                if (!value.equals(holder.webView.getUrl())) {
                    // Stops any load still running from the row's earlier URL, then clears the old
                    // page before loading the new one: clearView before JELLY_BEAN_MR2, a blank
                    // page on later versions.
                    holder.webView.stopLoading();
                    // clear the old stuff
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
                        holder.webView.clearView();
                    else
                        holder.webView.loadUrl("about:blank");
                    // load the new url
                    holder.webView.loadUrl(value);


                }


            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return view;
    }

    /**
     * Sends each row to the builder for its kind; a kind outside 0 to 5 would return null, but
     * getItemViewType only produces those six values.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);
        return (type == 0) ?
                TwitterView(position, convertView, parent) :
                (type == 1) ?
                        YoutubeView(position, convertView, parent) :
                        (type == 2) ?
                                ImageView(position, convertView, parent) :
                                (type == 3) ?
                                        TextView(position, convertView, parent) :
                                        (type == 4) ?
                                                WebView(position, convertView, parent) :
                                                (type == 5) ?
                                                        AddResponse(position, convertView, parent) :
                                                        null;
    }

    /**
     * Each holder class also serves as a type tag: the builders compare the recycled row's tag
     * class with their own before reusing it.
     */
    private static class ViewHolderTextView {
        ImageView person1_pp;
        ImageView person2_pp;
        TextView date;
        RelativeLayout cell;
        TextView text;
    }

    private static class ViewHolderYoutube {
        RelativeLayout cell;
        TextView date;
        ImageView person1_pp;
        ImageView person2_pp;
        ImageView youtube;
        RelativeLayout youtubeLayout;
    }

    /**
     * vous_suivez is found only in the light layout, and the avatars and date only in the normal
     * one, so which fields are set depends on twitter_mode at inflate time.
     */
    private static class ViewHolderTwitter {
        RelativeLayout tweetView;
        ImageView person1_pp;
        ImageView person2_pp;
        TextView date;
        RelativeLayout cell;
        TextView vous_suivez;
    }

    /**
     * Filled in ImageView except for progress, which that builder never looks up.
     */
    private static class ViewHolderImage {
        ImageView person1_pp;
        ImageView person2_pp;
        TextView date;
        RelativeLayout cell;
        ProgressBar progress;
        ImageView image;
    }

    private static class ViewHolderAddResponse {
        TextView text;
    }

    /**
     * webView is the custom WrapContentWebView, which takes the placeholder height and reports
     * measured heights through its OnHeightSet callback.
     */
    private static class ViewHolderWebView {
        ImageView person1_pp;
        ImageView person2_pp;
        TextView date;
        WrapContentWebView webView;
        RelativeLayout cell;
    }
}
