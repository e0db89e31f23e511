/*
 * Shows one clash between two people: their names, avatars, team buttons, a vote-share bar, and a
 * list of detail entries fetched from API_Clash. newInstance packs the clash id, the mode flag and
 * the initial clash object into arguments, and onActivityCreated reads them back.
 * onActivityCreated then binds the views once, draws any initial data through setupClash and calls
 * getDetailsForClash. A successful reply goes straight to processClash, or in twitter mode goes
 * through TweetUtils first so the adapter gets tweets aligned with the details. Voting highlights
 * a team at once and reverts if the server refuses; clash_data, team1 and team2 are the shared
 * state that setupClash, the vote methods and the share methods all read.
 */
package clash.charles.clash;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import clash.charles.clash.API.API_Clash;
import clash.charles.clash.adapters.ClashDetailsAdapter;
import clash.charles.clash.delegates.ClashDetailsDelegate;
import clash.charles.clash.utils.BaseFragment;

import com.github.ksoichiro.android.observablescrollview.ObservableListView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lb.auto_fit_textview.AutoResizeTextView;
import com.squareup.picasso.Picasso;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.models.Tweet;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;
import com.twitter.sdk.android.tweetui.TweetUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment that also serves as the delegate of the send-message screen and as the scroll callback
 * of the observable list.
 */
public class ClashDetails extends BaseFragment implements ClashDetailsDelegate, ObservableScrollViewCallbacks {
    /**
     * Kept across view recreation so a fragment coming back from the back stack shows the same
     * inflated views and loaded state.
     */
    private View rootView;
    private Context mContext;
    private TextView person1;
    private TextView person2;
    private Button comments;
    private AutoResizeTextView button_team1;
    private AutoResizeTextView button_team2;
    private Tracker mTracker;
    /**
     * Detail entries from the last non-empty reply; null until one arrives, which the empty-state
     * checks and the item click handler rely on.
     */
    private JSONArray mList;
    /**
     * Parallel to mList: the parsed parameters of the detail at index i sit at index i here.
     */
    private JSONArray mListParameters;
    private Activity mActivity;
    private SharedPreferences preferences;
    private ProgressBar progress;
    private TextView text;
    private SwipeRefreshLayout swipeLayout;
    private View progress_team1;
    private RelativeLayout progress_bar;
    private String id_clash;
    private ObservableListView mListView;
    private ClashDetailsAdapter mAdapter;
    private Toolbar toolbar;
    private ImageView avatar1;
    private ImageView avatar2;
    private RelativeLayout message;
    private TextView message_text;
    private ProgressBar message_progress;
    /**
     * Clash object rebuilt from the "init_data" argument, used to fill the header before the
     * network reply.
     */
    private JSONObject init_data;

    /**
     * Mirror which vote button is highlighted; selectTeam1 and selectTeam2 each clear the other,
     * so after any select call at most one is true.
     */
    private boolean team1;
    private boolean team2;

    /**
     * Toolbar height is read lazily on the first scroll; the offset is kept between 0 and that
     * height by clipToolbarOffset.
     */
    private int mToolbarHeight;
    private int mToolbarOffset = 0;
    /**
     * Scroll position seen on the previous scroll callback, used to turn absolute positions into
     * deltas.
     */
    private int last_pos = 0;

    /**
     * Doubles as the first-setup guard in onActivityCreated: while null, views are bound and data
     * is loaded.
     */
    private API_Clash shared;
    private ImageButton refresh;
    /**
     * Starts from the argument, but getDetailsForClash switches it to true when the server reports
     * clash_type "1".
     */
    private boolean twitter_mode;

    /**
     * Starts empty, so sharing before any data arrives makes getString throw JSONException, which
     * the click listeners catch and print.
     */
    private JSONObject clash_data = new JSONObject();

    private RelativeLayout share_twitter;
    /**
     * Set only after the server confirms a vote; shareTwitter does nothing while it is null.
     */
    private String voted_for;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // A view can have only one parent, so a reused rootView is detached from its old container
        // before being handed back.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.clash_details, container, false);
        }
        else if (rootView.getParent() != null) {
            ((ViewGroup) rootView.getParent()).removeView(rootView);
        }
        return rootView;
    }

    /**
     * If the object lacks "id_clash", getString throws before any put, the exception is printed
     * and the fragment gets an empty bundle, so id_clash later reads as null.
     */
    public static ClashDetails newInstance(JSONObject object, boolean twitter_mode) {
        ClashDetails myFragment = new ClashDetails();
        Bundle args = new Bundle();
        try {
            args.putString("id_clash", object.getString("id_clash"));
            args.putBoolean("twitter_mode", twitter_mode);
            // Serialized with Gson here and deserialized with the same Gson type in
            // onActivityCreated.
            args.putString("init_data", new Gson().toJson(object));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        myFragment.setArguments(args);
        return myFragment;
    }

    /**
     * Runs every time the screen becomes visible, so the tab bar is hidden and the screen view
     * reported on each return; it uses mActivity and mTracker, which onActivityCreated sets first.
     */
    public void onResume() {
        super.onResume();

        Main main = (Main) mActivity.getApplication();

        main.tabBar.hideTabHost();
        String name = "Clash Details";
        Log.i("Timenote", "Setting screen name: " + name);
        mTracker.setScreenName(name);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        toolbar = (Toolbar) rootView.findViewById(R.id.clashs_details_bar);
        if (toolbar != null) {
            ((AppCompatActivity) mActivity).setSupportActionBar(toolbar);

            // Clearing the built-in title lets the custom title view inside the toolbar be the
            // only visible title.
            toolbar.setTitle(null);

            TextView title = (TextView) toolbar.findViewById(R.id.title);
            title.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping the title jumps the list back to its first row.
                    mListView.setSelection(0);
                }
            });

            ImageButton back = (ImageButton)toolbar.findViewById(R.id.back);
            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mActivity.onBackPressed();
                }
            });

            ImageButton share = (ImageButton)toolbar.findViewById(R.id.share);
            share.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        shareClash();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

    }

    /**
     * Reads the arguments, fetches the tracker and preferences, then performs the one-time setup;
     * rootView from onCreateView must already exist.
     */
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getArguments() != null) {
            id_clash = getArguments().getString("id_clash", null);
            twitter_mode = getArguments().getBoolean("twitter_mode", false);

            if (getArguments().getString("init_data", null) != null) {
                init_data = new Gson().fromJson(getArguments().getString("init_data"), new TypeToken<JSONObject>() {}.getType());
            }
        }

        mActivity = getActivity();
        Main application = (Main) getActivity().getApplication();
        mTracker = application.getDefaultTracker();
        preferences = PreferenceManager.getDefaultSharedPreferences(mActivity);

        // On a return from the back stack shared is already set, so listeners are not added twice
        // and the list is not reloaded.
        if (shared == null) {
            shared = Main.getApi();
            mListView = (ObservableListView) rootView.findViewById(R.id.listView);
            mListView.setScrollViewCallbacks(this);
            person1 = (TextView) rootView.findViewById(R.id.person1);
            person2 = (TextView) rootView.findViewById(R.id.person2);
            button_team1 = (AutoResizeTextView) rootView.findViewById(R.id.team1);
            button_team2 = (AutoResizeTextView) rootView.findViewById(R.id.team2);
            comments = (Button) rootView.findViewById(R.id.comments);
            progress_team1 = rootView.findViewById(R.id.progress_team1);
            progress_bar = (RelativeLayout) rootView.findViewById(R.id.progress_bar);
            avatar1 = (ImageView) rootView.findViewById(R.id.avatar1);
            avatar2 = (ImageView) rootView.findViewById(R.id.avatar2);
            message = (RelativeLayout) rootView.findViewById(R.id.message);
            share_twitter = (RelativeLayout) rootView.findViewById(R.id.share_twitter);
            message_text = (TextView) rootView.findViewById(R.id.message_text);
            message_progress = (ProgressBar) rootView.findViewById(R.id.message_progress);

            share_twitter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        shareTwitter();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

            progress = (ProgressBar) rootView.findViewById(R.id.progress);
            text = (TextView) rootView.findViewById(R.id.text);
            refresh = (ImageButton) rootView.findViewById(R.id.refresh);

            button_team2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    voteTeam2();
                }
            });

            button_team1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    voteTeam1();
                }
            });

            swipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
            swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Pull-to-refresh repeats the same request for the current clash id.
                    getDetailsForClash(id_clash);
                }
            });

            // The adapter starts empty and is filled by processClash through updateList.
            mAdapter = new ClashDetailsAdapter(mContext, mActivity, new JSONArray(), new JSONArray());
            mAdapter.twitter_mode = twitter_mode;
            mListView.setAdapter(mAdapter);

            // The header is drawn from the passed-in object immediately, before the network reply
            // replaces clash_data.
            if (init_data != null) {
                clash_data = init_data;
                setupClash();
            }

            comments.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // clash_data is read at click time, so the comments screen gets the latest
                    // copy, including the "person" vote flag.
                    Fragment open = Comments.newInstance(clash_data);
                    ((TabBar) mActivity).goToFragment(open);
                }
            });

            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> par, View view, int position, long id) {
                    // The row after the last detail is the "send a message" entry
                    if (position == mList.length()) {
                        sendMessage();
                    }
                }
            });

            getDetailsForClash(id_clash);
        }

    }

    /**
     * Only reached from the list row that follows the last detail; the send screen gets this
     * fragment as its delegate.
     */
    public void sendMessage() {
        Fragment open = SendMessage.newInstance(id_clash);
        ((SendMessage) open).delegate = this;
        ((TabBar) mActivity).goToFragment(open);
    }

    /**
     * The header is replaced only when "clash" is non-empty and the list only when "details" is
     * non-empty, so an empty reply keeps what is already shown.
     */
    public void processClash(JSONObject data) throws JSONException {
        if (data.has("clash") && data.getJSONObject("clash").length() > 0) {
            clash_data = data.getJSONObject("clash");
            setupClash();
        }

        if (data.has("details") && data.getJSONArray("details").length() > 0) {
            mList = data.getJSONArray("details");
            mListParameters = new JSONArray();

            // Parameters are encoded as "key=value#key=value"
            for (int i = 0; i<mList.length(); i++) {
                String parameters = mList.getJSONObject(i).getString("parameters");
                String[] split = parameters.split("#");
                JSONObject json_obj = new JSONObject();
                if (parameters.length() > 0) {
                    for (int a = 0; a < split.length; a++) {
                        // The -1 limit keeps trailing empty strings, so "k=" gives ["k",""] and
                        // stores an empty value; "a=b=c" stores key "a" with value "b".
                        String[] split2 = split[a].split("\\=", -1);
                        json_obj.put(split2[0], split2[1]);
                    }
                }

                mListParameters.put(json_obj);
            }

            mAdapter.updateList(mList, mListParameters);

            SharedPreferences.Editor editor = preferences.edit();
            // The date of the last detail in the array is stored under the clash id as the
            // preference key.
            editor.putString(id_clash, mList.getJSONObject(mList.length() - 1).getString("date"));
            editor.apply();
        }

        // Covers both a first load that returned no details and a reply whose details were empty
        // with nothing loaded before.
        if (mList == null || mList.length() == 0) {
            text.setVisibility(View.VISIBLE);
            text.setText("Aucun élement (pour le moment) !");
        }

        progress.setVisibility(View.GONE);
        swipeLayout.setRefreshing(false);

        // Finds the detail whose id_detail equals "scroll_to" and scrolls to its index plus one; a
        // match at index 4 scrolls to 5, and no match leaves 0, which skips the scroll.
        if (data.has("scroll_to") && mList != null) {
            String last_id = data.getString("scroll_to");
            int position = 0;
            for (int i=0;i<mList.length();i++) {
                String current_id = mList.getJSONObject(i).getString("id_detail");

                if (last_id.equals(current_id)) {
                    position = i+1;
                    break;
                }
            }

            System.out.println("Scroll to : " + position);
            final int finalPosition = position;
            // The scroll is posted with a 300 ms delay so it runs after the current list update
            // has been handled on the main thread.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (finalPosition > 0)
                        mListView.smoothScrollToPositionFromTop(finalPosition, 0);
                }
            }, 300);
        }
    }

    /**
     * Only the UI state is reset; the data argument is not read.
     */
    public void processError(JSONObject data) {
        if (mList == null || mList.length() == 0) {
            text.setVisibility(View.VISIBLE);
            text.setText("Aucun élement (pour le moment) !");
        }

        progress.setVisibility(View.GONE);
        swipeLayout.setRefreshing(false);
    }

    /**
     * Linear search by id; returns null when the id is absent, and the caller keeps that null in
     * place.
     */
    public Tweet getTweet(List<Tweet> list, long tweet_id) {
        for(int i=0;i<list.size();i++) {
            Tweet tweet = list.get(i);
            if (tweet.id == tweet_id) {
                return tweet;
            }
        }

        return null;
    }

    /**
     * The centre spinner shows only when nothing is loaded yet; a refresh over an existing list
     * shows just the swipe indicator.
     */
    public void getDetailsForClash(String id) {
        if (mList == null || mList.length() == 0) {
            progress.setVisibility(View.VISIBLE);
        }
        text.setVisibility(View.GONE);

        shared.getDetailsForClash(id, new API_Clash.SuccessfulBlock() {
            @Override
            public void success(JSONObject response) throws JSONException {
                final boolean status = response.getBoolean("success");
                final JSONObject data = response.getJSONObject("data");

                if (status) {
                    // Tweets are loaded when the fragment was opened in twitter mode or when the
                    // server marks the clash as type "1".
                    if (twitter_mode || data.getJSONObject("clash").getString("clash_type").equals("1")) {
                        int from_person = 0;
                        final JSONObject c_data = data.getJSONObject("clash");

                        // From here on both the fragment and the adapter treat this clash as a
                        // twitter clash, including for later refreshes.
                        if (c_data.getString("clash_type").equals("1") && !twitter_mode) {
                            twitter_mode = true;
                            mAdapter.twitter_mode = true;
                        }

                        if (twitter_mode) {
                            // Android's JSONObject.getString returns "null" for a JSON null, so
                            // that text is checked before reading the id as a number.
                            if (c_data.has("id_twitter") && !c_data.getString("id_twitter").equals("null")) {
                                if (c_data.getLong("id_twitter") > 0) {
                                    mAdapter.following_user = c_data.getLong("id_twitter");
                                    // from_person becomes 1 or 2 when the followed account is
                                    // person1 or person2, and stays 0 otherwise.
                                    if (mAdapter.following_user == c_data.getLong("person1_twitter_id")) {
                                        from_person = 1;
                                    } else if (mAdapter.following_user == c_data.getLong("person2_twitter_id")) {
                                        from_person = 2;
                                    }
                                }
                            }

                            mListView.setBackgroundColor(Color.argb(255, 248, 248, 248));
                        }

                        System.out.println("FROM PERSON : " + from_person + " FOLLOWING USER : " + mAdapter.following_user + " FIRST TWEET : " + mAdapter.following_user_first_tweet);
                        final int finalFrom_person = from_person;

                        List<Long> tweets_ids = new ArrayList<>();
                        final JSONArray local_list = data.getJSONArray("details");

                        for(int i=0;i<local_list.length();i++) {
                            JSONObject obj = local_list.getJSONObject(i);
                            // Each detail's "from_person" is compared after adding 1, so a detail
                            // with 1 matches from_person 2; only the first matching tweet is kept
                            // because the field must still be 0.
                            if ((obj.getInt("from_person") + 1) == finalFrom_person && mAdapter.following_user_first_tweet == 0) {
                                mAdapter.following_user_first_tweet = Long.valueOf(obj.getString("value"));
                            }
                            System.out.println("Value = " + obj.getString("value"));
                            // Every detail's "value" is read as a tweet id, giving one id per
                            // detail in detail order.
                            tweets_ids.add(i, Long.valueOf(obj.getString("value")));
                        }
                        System.out.println("Ids = " + tweets_ids.size() + " ids = " + tweets_ids);

                        TweetUtils.loadTweets(tweets_ids, new Callback<List<Tweet>>() {
                            @Override
                            public void success(Result<List<Tweet>> result) {
                                System.out.println("Data = " + result.data.size());
                                System.out.println("List length = " + local_list.length());
                                List<Tweet> list_to_send = new ArrayList<Tweet>();
                                // The loaded tweets are reordered to follow the details, so
                                // list_to_send[i] matches detail i, or holds null when that tweet
                                // was not returned.
                                for(int i=0;i<local_list.length();i++) {
                                    try {
                                        long tweet_id = Long.valueOf(local_list.getJSONObject(i).getString("value"));
                                        list_to_send.add(getTweet(result.data, tweet_id));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }

                                // Tweets are handed to the adapter before processClash calls
                                // updateList, so the refreshed list already has them.
                                mAdapter.setTweets(list_to_send);
                                try {
                                    processClash(data);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void failure(TwitterException exception) {
                                // If the tweets fail to load, none of the details from this reply
                                // are shown.
                                processError(data);
                            }
                        });

                    } else {
                        processClash(data);
                    }
                }
                else {
                    processError(data);
                }
            }
        }, new API_Clash.FailedBlock() {
            @Override
            public void failed(Object response) {
                System.out.println("Error = " + response);

                swipeLayout.setRefreshing(false);
                progress.setVisibility(View.GONE);

                if (mList == null || mList.length() == 0) {
                    text.setVisibility(View.VISIBLE);
                    text.setText("Aucun élement (pour le moment) !");
                }
            }
        });
    }

    /**
     * Fills the header from clash_data; the first missing key throws JSONException, which skips
     * every later step, the bar and the vote highlight included.
     */
    public void setupClash() {
        try {
            person1.setText(clash_data.getString("person1_name"));
            person2.setText(clash_data.getString("person2_name"));
            button_team1.setText(clash_data.getString("person1_team"));
            button_team2.setText(clash_data.getString("person2_team"));
            comments.setText("VOIR LES COMMENTAIRES (" + clash_data.getString("count_comments") + ")");

            Picasso.with(mContext).load(clash_data.getString("person1_profile_picture")).
                    placeholder(R.drawable.avatar).
                    error(R.drawable.avatar).
                    into(avatar1);

            Picasso.with(mContext).load(clash_data.getString("person2_profile_picture")).
                    placeholder(R.drawable.avatar).
                    error(R.drawable.avatar).
                    into(avatar2);

            double count_person1 = clash_data.getDouble("count_person1");
            double count_person2 = clash_data.getDouble("count_person2");

            float progress;
            // Both zero (or a sum of zero) shows an even split instead of dividing by zero.
            if ((count_person1 == 0 && count_person2 == 0) || (count_person1 + count_person2 == 0)) {
                progress = 0.5f;
            } else {
                // Example: 30 and 10 votes give 0.75, so on a 1080 px wide screen the team1 bar
                // gets 810 px.
                progress = (float) (count_person1 / (count_person1 + count_person2));
            }

            DisplayMetrics metrics = new DisplayMetrics();
            mActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int device_width = metrics.widthPixels;

            ViewGroup.LayoutParams params = progress_team1.getLayoutParams();
            // The team1 bar width is a share of the full screen width, not of its parent.
            params.width = (int)(device_width * progress);

            // "1" or "2" restores the stored vote highlight; any other value leaves team1 and
            // team2 as they are.
            if (clash_data.getString("person") != null) {
                if (clash_data.getString("person").equals("1")) {
                    selectTeam1();
                } else if (clash_data.getString("person").equals("2")) {
                    selectTeam2();
                }
            }
            else {
                team1 = false;
                team2 = false;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Highlights the team before the server replies and remembers whether team2 was selected, so a
     * refusal or failure can restore the earlier choice.
     */
    public void voteTeam1() {
        if (!team1) {
            final boolean team2_was_selected = team2;
            selectTeam1();
            // The first-vote dialog is shown on the local click, not on server confirmation.
            justVoted();

            shared.voteForClash(id_clash, "person1", new API_Clash.SuccessfulBlock() {
                @Override
                public void success(JSONObject response) throws JSONException {
                    boolean status = response.getBoolean("success");
                    JSONObject data = response.getJSONObject("data");

                    if (status) {
                        // Only a confirmed vote records the choice and offers the tweet button.
                        voted_for = "person1";
                        share_twitter.setVisibility(View.VISIBLE);
                    } else {
                        // Reverting clears team1 and, if team2 was the earlier choice, selects it
                        // again, which also rewrites "person" in clash_data.
                        unselectTeam1();
                        if (team2_was_selected) {
                            selectTeam2();
                        }
                    }
                }
            }, new API_Clash.FailedBlock() {
                @Override
                public void failed(Object response) {
                    System.out.println("Error = " + response);

                    unselectTeam1();
                    if (team2_was_selected) {
                        selectTeam2();
                    }
                }
            });
        }
    }

    public void shareClash() throws JSONException {
        String person1 = clash_data.getString("person1_twitter");
        String person2 = clash_data.getString("person2_twitter");

        if (person1.length() > 0) {
            person1 = "@" + person1;
        } else {
            person1 = clash_data.getString("person1_name");
        }

        if (person2.length() > 0) {
            person2 = "@" + person2;
        } else {
            person2 = clash_data.getString("person2_name");
        }

        String text = "Suivez le clash " + person1 + " vs " + person2 + " via @appli_demo";
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Découvrez l'application Clash (appli-demo.example)");
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
        startActivity(Intent.createChooser(sharingIntent, "Partager via : "));
    }

    /**
     * The voted-for person is named first and the other second; the team hashtag is upper-cased
     * with spaces removed, so "Team Blue" becomes "#TEAMBLUE".
     */
    public void shareTwitter() throws JSONException {
        if (voted_for != null) {
            String person1, person2, team;

            if (voted_for.equals("person1")) {
                person1 = clash_data.getString("person1_twitter");
                person2 = clash_data.getString("person2_twitter");

                if (person1.length() > 0) {
                    person1 = "@" + person1;
                } else {
                    person1 = clash_data.getString("person1_name");
                }

                if (person2.length() > 0) {
                    person2 = "@" + person2;
                } else {
                    person2 = clash_data.getString("person2_name");
                }

                team = clash_data.getString("person1_team").toUpperCase().replaceAll(" ", "");
            } else {
                person1 = clash_data.getString("person2_twitter");
                person2 = clash_data.getString("person1_twitter");

                if (person1.length() > 0) {
                    person1 = "@" + person1;
                } else {
                    person1 = clash_data.getString("person2_name");
                }

                if (person2.length() > 0) {
                    person2 = "@" + person2;
                } else {
                    person2 = clash_data.getString("person1_name");
                }

                team = clash_data.getString("person2_team").toUpperCase().replaceAll(" ", "");
            }

            String text = "Je viens de voter pour " + person1 + " pour son clash avec " + person2 + " #" + team + " (via @appli_demo)";

            TweetComposer.Builder builder = new TweetComposer.Builder(mActivity)
                    .text(text);
            builder.show();

            // The button is hidden after the composer opens and shows again only after another
            // confirmed vote.
            share_twitter.setVisibility(View.GONE);
        }
    }

    /**
     * The dialog appears only on the first vote on the device, because the "already_voted" key is
     * shared by all clashes.
     */
    public void justVoted() {
        String voted = preferences.getString("already_voted", null);

        if (voted == null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("already_voted", "true");
            editor.apply();

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage("Merci pour votre vote, vous serez prévenu en cas de nouvelle réponse !")
                    .setPositiveButton("Top !", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Same flow as voteTeam1 with the roles swapped: optimistic highlight, server call, then
     * restore on refusal or failure.
     */
    public void voteTeam2() {
        if (!team2) {
            final boolean team1_was_selected = team1;
            selectTeam2();
            justVoted();

            shared.voteForClash(id_clash, "person2", new API_Clash.SuccessfulBlock() {
                @Override
                public void success(JSONObject response) throws JSONException {
                    boolean status = response.getBoolean("success");
                    JSONObject data = response.getJSONObject("data");

                    if (status) {
                        voted_for = "person2";
                        share_twitter.setVisibility(View.VISIBLE);
                    } else {
                        unselectTeam2();
                        if (team1_was_selected) {
                            selectTeam1();
                        }
                    }
                }
            }, new API_Clash.FailedBlock() {
                @Override
                public void failed(Object response) {
                    System.out.println("Error = " + response);

                    unselectTeam2();
                    if (team1_was_selected) {
                        selectTeam1();
                    }
                }
            });
        }
    }

    /**
     * Writes "person" = "1" into clash_data so the comments screen and a later setupClash see the
     * vote, then clears team2 to keep the choice exclusive.
     */
    public void selectTeam1() {
        button_team1.setBackgroundColor(Color.argb(255, 0, 87, 186));

        try {
            clash_data.put("person", "1");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        team1 = true;

        unselectTeam2();
    }

    /**
     * Mirror of selectTeam1: records "person" = "2" and clears team1.
     */
    public void selectTeam2() {
        button_team2.setBackgroundColor(Color.argb(255, 0, 152, 15));

        try {
            clash_data.put("person", "2");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        team2 = true;

        unselectTeam1();
    }

    /**
     * Restores the idle colour and flag but leaves clash_data "person" unchanged; the matching
     * select call rewrites it.
     */
    public void unselectTeam2() {
        button_team2.setBackgroundColor(Color.argb(255, 0, 193, 19));
        team2 = false;
    }

    public void unselectTeam1() {
        button_team1.setBackgroundColor(Color.argb(255, 0, 125, 255));
        team1 = false;
    }

    /**
     * The banner stays visible until messageSent or messageError replaces its text.
     */
    public void sendingMessage() {
        message.setVisibility(View.VISIBLE);
        message_text.setText("MESSAGE EN COURS D'ENVOI...");
        message_progress.setVisibility(View.VISIBLE);
    }

    /**
     * The confirmation hides itself after 2000 ms.
     */
    public void messageSent() {
        message.setVisibility(View.VISIBLE);
        message_text.setText("MESSAGE ENVOYÉ, MERCI !");
        message_progress.setVisibility(View.GONE);

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                message.setVisibility(View.GONE);
            }
        }, 2000);
    }

    /**
     * The error banner also hides itself after 2000 ms.
     */
    public void messageError() {
        message.setVisibility(View.VISIBLE);
        message_text.setText("UNE ERREUR EST SURVENUE.");
        message_progress.setVisibility(View.GONE);

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                message.setVisibility(View.GONE);
            }
        }, 2000);
    }

    @Override
    public void onScrollChanged(int dy, boolean firstScroll, boolean dragging) {
        if (mToolbarHeight == 0) {
            mToolbarHeight = API_Clash.getToolbarHeight(mActivity);
        }

        // The offset is clipped and reported before this call's change is applied, so onMoved
        // always gets a value from 0 to mToolbarHeight while the stored value may stay out of
        // range until the next call.
        clipToolbarOffset();
        onMoved(mToolbarOffset);

        int y = (dy - last_pos);
        // Example: height 168, offset 160, scroll from 500 to 520 gives y 20 and offset 180, which
        // the next call clips to 168.
        if ((mToolbarOffset < mToolbarHeight && dy > 0) || (mToolbarOffset > 0 && y < 0)) {
            mToolbarOffset += y;
        }
        last_pos = dy;
    }

    private void clipToolbarOffset() {
        if (mToolbarOffset > mToolbarHeight) {
            mToolbarOffset = mToolbarHeight;
        } else if (mToolbarOffset < 0) {
            mToolbarOffset = 0;
        }
    }

    @Override
    public void onDownMotionEvent() {

    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {

    }

    /**
     * Receives the clipped toolbar offset on every scroll change; the body is empty.
     */
    public void onMoved(int distance) {

    }
}
