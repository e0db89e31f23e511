/*
 * Shows a paginated list of comments for one clash, under a header that compares two people and
 * sizes a bar by their vote share. newInstance stores the clash id and its initial data as
 * arguments. onActivityCreated binds the views once, draws the header and loads page 0 sorted by
 * "note". Every load goes through getCommentsWithPage: pull-to-refresh, the refresh button,
 * scrolling near the end, the order context menu and the ClashDetailsDelegate callbacks all call
 * it. It shares mList, global_page, more, loading and comment_order with the scroll listener,
 * which uses them to decide whether to fetch the next page.
 */
package clash.charles.clash;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import clash.charles.clash.API.API_Clash;
import clash.charles.clash.adapters.CommentsAdapter;
import clash.charles.clash.delegates.ClashDetailsDelegate;
import clash.charles.clash.utils.BaseFragment;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Comments extends BaseFragment implements ClashDetailsDelegate {
    private Context mContext;
    private Activity mActivity;
    private View rootView;

    private View progress_team1;
    private TextView person1;
    private TextView person2;
    private ImageView avatar1;
    private ImageView avatar2;

    private CommentsAdapter mAdapter;

    private API_Clash shared;
    /**
     * Comments shown in the list: replaced on a page 0 load, appended to on later pages, and
     * passed to the adapter after each change.
     */
    private JSONArray mList = new JSONArray();
    /**
     * Last page that loaded successfully; the scroll listener asks for global_page + 1.
     */
    private int global_page = 0;

    private ListView mListView;
    private ProgressBar progress;
    private TextView text;
    private ImageButton refresh;
    private Button add_comment;

    private TextView order;
    private RelativeLayout message;
    private TextView message_text;
    private ProgressBar message_progress;

    /**
     * While true, the scroll listener requests nothing; set at the start of every request and left
     * true after an empty page so paging stops.
     */
    private boolean loading;
    private SharedPreferences preferences;
    /**
     * Current sort key, "note" or "date"; refresh, pull-to-refresh and scrolling reuse it.
     */
    private String comment_order;
    private String id_clash;
    private JSONObject clash_data = new JSONObject();
    /**
     * Server flag saying more pages exist; it gates scroll loading and decides whether the footer
     * is shown.
     */
    private boolean more = false;
    private JSONObject init_data;

    private View footerView;
    private Toolbar toolbar;
    private RelativeLayout header;
    private SwipeRefreshLayout swipeLayout;

    private Tracker mTracker;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    public Comments() {
        // Empty constructor required for fragment subclasses
    }

    /**
     * Puts the clash id and the whole object, serialized with Gson, into the arguments; if
     * "id_clash" is missing, the exception is printed and neither key is stored.
     */
    public static Comments newInstance(JSONObject object) {
        Comments myFragment = new Comments();

        Bundle args = new Bundle();
        try {
            args.putString("id_clash", object.getString("id_clash"));
            args.putString("init_data", new Gson().toJson(object));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        myFragment.setArguments(args);

        return myFragment;
    }

    /**
     * Fills names and avatars from clash_data, then sizes progress_team1 to person1's share of the
     * screen width; the first missing key aborts the remaining steps.
     */
    public void setupClash() {
        try {
            person1.setText(clash_data.getString("person1_name"));
            person2.setText(clash_data.getString("person2_name"));

            Picasso.with(mContext).load(clash_data.getString("person1_profile_picture")).placeholder(R.drawable.avatar).error(R.drawable.avatar).into(avatar1);
            Picasso.with(mContext).load(clash_data.getString("person2_profile_picture")).placeholder(R.drawable.avatar).error(R.drawable.avatar).into(avatar2);

            double count_person1 = clash_data.getDouble("count_person1");
            double count_person2 = clash_data.getDouble("count_person2");
            float progress;
            // Avoids dividing by zero: with no votes the bar covers half the width. Otherwise,
            // counts 3 and 1 give 0.75, so a 1080 px screen yields 810 px.
            if ((count_person1 == 0 && count_person2 == 0) || (count_person1 + count_person2 == 0)) {
                progress = 0.5f;
            } else {
                progress = (float) (count_person1/(count_person1 + count_person2));
            }
            DisplayMetrics metrics = new DisplayMetrics();
            mActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int device_width = metrics.widthPixels;

            ViewGroup.LayoutParams params = progress_team1.getLayoutParams();
            params.width = (int)(device_width*progress);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuses the view inflated earlier and detaches it from its old parent first, since a view
        // can have only one parent.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.comments, container, false);
        } else if(rootView.getParent() != null) {
            ((ViewGroup) rootView.getParent()).removeView(rootView);
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        String name = "Commentaires";

        Log.i("Timenote", "Setting screen name: " + name);
        // mTracker is set in onActivityCreated, which runs before onResume.
        mTracker.setScreenName(name);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        toolbar = (Toolbar) rootView.findViewById(R.id.comments_bar);

        // The toolbar becomes the action bar again on every resume, and its back button forwards
        // to the activity's back handling.
        if (toolbar != null) {
            ((AppCompatActivity) mActivity).setSupportActionBar(toolbar);
            toolbar.setTitle(null);
            ImageButton back = (ImageButton) toolbar.findViewById(R.id.back);

            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mActivity.onBackPressed();
                }
            });
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Main application = (Main) getActivity().getApplication();
        mTracker = application.getDefaultTracker();

        if (getArguments() != null) {
            id_clash = getArguments().getString("id_clash", null);
            if (getArguments().getString("init_data", null) != null) {
                // Rebuilds the JSONObject from the Gson string written by newInstance.
                init_data = new Gson().fromJson(getArguments().getString("init_data"), new TypeToken<JSONObject>() {
                }.getType());
            }
        }

        mActivity = getActivity();

        // shared is assigned inside this block, so view binding, listeners and the first load run
        // only once per fragment instance.
        if (shared == null) {
            preferences = PreferenceManager.getDefaultSharedPreferences(mActivity);

            LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated once; getCommentsWithPage adds or removes this same footer depending on
            // more.
            footerView = inflater.inflate(R.layout.footer_listview, null, false);

            shared = Main.getApi();
            mListView = (ListView) rootView.findViewById(R.id.listView);
            progress = (ProgressBar) rootView.findViewById(R.id.progress);
            text = (TextView) rootView.findViewById(R.id.text);
            refresh = (ImageButton) rootView.findViewById(R.id.refresh);
            add_comment = (Button) rootView.findViewById(R.id.add_comment);

            mAdapter = new CommentsAdapter(mContext, mList, mActivity);
            mListView.setAdapter(mAdapter);

            person1 = (TextView) rootView.findViewById(R.id.person1);
            person2 = (TextView) rootView.findViewById(R.id.person2);
            progress_team1 = rootView.findViewById(R.id.progress_team1);
            avatar1 = (ImageView) rootView.findViewById(R.id.avatar1);
            avatar2 = (ImageView) rootView.findViewById(R.id.avatar2);

            order = (TextView) rootView.findViewById(R.id.order);
            header = (RelativeLayout) rootView.findViewById(R.id.header);

            header.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    chooseOrder();
                }
            });

            // Opens the order menu on finger lift; returning false leaves the touch to normal
            // handling.
            order.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                        chooseOrder();
                    }
                    return false;
                }
            });

            // Needed so that openContextMenu(order) in chooseOrder shows the menu built in
            // onCreateContextMenu.
            registerForContextMenu(order);

            message = (RelativeLayout) rootView.findViewById(R.id.message);
            message_text = (TextView) rootView.findViewById(R.id.message_text);
            message_progress = (ProgressBar) rootView.findViewById(R.id.message_progress);

            swipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
            swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    getCommentsWithPage(0, comment_order);
                }
            });

            add_comment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addComment();
                }
            });

            mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView absListView, int i) {
                }

                @Override
                public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // Fires within five rows of the end, e.g. first 10 + visible 6 = 16 >= 20 - 5;
                    // an empty list never triggers it.
                    if (((firstVisibleItem + visibleItemCount) >= (totalItemCount - 5)) && (totalItemCount != 0)) {
                        // loading blocks a second request while one is running, and the length
                        // check keeps paging from starting before the first page has arrived.
                        if (!loading && more && mList.length() > 0) {
                            getCommentsWithPage(global_page + 1, comment_order);
                        }
                    }
                }
            });

            refresh.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getCommentsWithPage(0, comment_order);
                }
            });

            // Draws the header from the passed data at once, before the server answers.
            if (init_data != null) {
                clash_data = init_data;
                setupClash();
            }

            // The first load sorts by "note"; getCommentsWithPage records that as comment_order.
            getCommentsWithPage(0, "note");
        }
    }


    /**
     * Registers this fragment as the AddComment delegate so the send callbacks below fire here;
     * the host activity must be a TabBar.
     */
    public void addComment() {
        Fragment flyingFragment = AddComment.newInstance(id_clash);
        ((AddComment) flyingFragment).delegate = this;
        ((TabBar) mActivity).goToFragment(flyingFragment);
    }


    /**
     * Shows a loading indicator, updates the order label, then fetches one page; the callbacks
     * merge the result into mList, refresh the header and footer, and reset the indicators and
     * loading.
     */
    public void getCommentsWithPage(final int current_page, String order) {
        text.setVisibility(View.GONE);
        refresh.setVisibility(View.GONE);

        loading = true;

        // With nothing shown, the full-screen progress bar is used; a page 0 reload of a filled
        // list uses the swipe spinner; later pages rely on the footer.
        if (mList.length() == 0) {
            if (mListView.getFooterViewsCount() > 0) {
                mListView.removeFooterView(footerView);
            }
            progress.setVisibility(View.VISIBLE);
        } else {
            if (current_page == 0) {
                // Posted so that the spinner is switched on from the layout's message queue on the
                // UI thread.
                swipeLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        swipeLayout.setRefreshing(true);
                    }
                });
            }
        }
        // Stored before the request, so a retry after a failure keeps the chosen order.
        comment_order = order;
        if (order.equals("date")) {
            this.order.setText("Les plus récents en premier".toUpperCase());
        } else {
            this.order.setText("Les mieux notés en premier".toUpperCase());
        }
        shared.getCommentsForClash(id_clash, current_page, order, new API_Clash.SuccessfulBlock() {
            @Override
            public void success(JSONObject response) throws JSONException {
                boolean status = response.getBoolean("success");
                JSONObject data = response.getJSONObject("data");
                if (status) {
                    // Updated only on success, so after a failed page the next scroll asks for the
                    // same page again.
                    global_page = current_page;

                    if (current_page == 0) {
                        mList = new JSONArray();
                    }

                    // The header is redrawn only when the response carries a non-empty clash
                    // object.
                    if (data.has("clash") && data.getJSONObject("clash").length() > 0) {
                        clash_data = data.getJSONObject("clash");
                        setupClash();
                    }

                    // Guards against an absent or JSON null "comments" value before getJSONArray
                    // reads it.
                    if (data.has("comments") && !data.getString("comments").equals("null") && data.getJSONArray("comments").length() > 0) {
                        more = data.getBoolean("more");
                        JSONArray array = data.getJSONArray("comments");

                        if (current_page > 0) {
                            for (int i = 0; i < array.length(); i++) {
                                mList.put(array.getJSONObject(i));
                            }
                        } else {
                            // Page 0 replaces the list with the server array instead of appending
                            // to it.
                            mList = array;
                        }
                        mAdapter.updateList(mList);

                        // The footer stays only while more pages exist; the count checks prevent
                        // adding it twice or removing it when absent.
                        if (more && mList.length() > 0) {
                            if (mListView.getFooterViewsCount() == 0) {
                                mListView.addFooterView(footerView);
                            }
                        } else {
                            if (mListView.getFooterViewsCount() > 0) {
                                mListView.removeFooterView(footerView);
                            }
                            if (mList.length() == 0 && current_page == 0) {
                                text.setVisibility(View.VISIBLE);
                                text.setText("Aucun commentaire (pour le moment) !");
                            }
                        }
                        loading = false;
                    } else {
                        // An empty page ends paging: more becomes false and loading stays true
                        // until another request finishes successfully with comments or fails.
                        more = false;
                        if (current_page == 0) {
                            text.setVisibility(View.VISIBLE);
                            text.setText("Aucun commentaire (pour le moment) !");
                            // Pushes the list cleared earlier for page 0 so old rows disappear.
                            mAdapter.updateList(mList);
                        }
                        if (mListView.getFooterViewsCount() > 0) {
                            mListView.removeFooterView(footerView);
                        }
                        loading = true;
                    }
                } else {
                    // An unsuccessful response shows the refresh button only when the list is
                    // empty.
                    if (mList.length() == 0) {
                        refresh.setVisibility(View.VISIBLE);
                        text.setVisibility(View.GONE);
                    }
                    loading = false;
                }
                // Runs after every branch, so both spinners stop whatever the outcome.
                swipeLayout.setRefreshing(false);
                progress.setVisibility(View.GONE);
            }
        }, new API_Clash.FailedBlock() {
            @Override
            public void failed(Object response) {
                System.out.println("Error = " + response);
                swipeLayout.setRefreshing(false);
                progress.setVisibility(View.GONE);
                if (mList.length() == 0) {
                    refresh.setVisibility(View.VISIBLE);
                    text.setVisibility(View.GONE);
                }

                loading = false;
            }
        });
    }

    /**
     * Shows the context menu attached to the order label.
     */
    public void chooseOrder() {
        System.out.println("Open !");
        mActivity.openContextMenu(order);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (v == order) {
            // Item ids 0 and 1 map to "note" and "date" in onContextItemSelected.
            menu.add(0, 0, 0, "Les mieux notés en premier");
            menu.add(0, 1, 0, "Les plus récents en premier");
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int group_id = item.getGroupId();
        int item_id = item.getItemId();

        // Clearing the list first makes getCommentsWithPage take the empty-list branch with the
        // full progress bar. Every selection is reported as handled.
        if (group_id == 0) {
            if (item_id == 0) {
                mList = new JSONArray();
                mAdapter.updateList(mList);
                getCommentsWithPage(0, "note");

            } else if (item_id == 1) {
                mList = new JSONArray();
                mAdapter.updateList(mList);
                getCommentsWithPage(0, "date");

            }
        }
        return true;
    }

    /**
     * Delegate callback during sending: shows the banner with a spinner.
     */
    @Override
    public void sendingMessage() {
        message.setVisibility(View.VISIBLE);
        message_text.setText("COMMENTAIRE EN COURS D'ENVOI...");
        message_progress.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the banner after 2000 ms, then reloads page 0 sorted by "date", which switches the
     * order label as well.
     */
    @Override
    public void messageSent() {
        message.setVisibility(View.VISIBLE);
        message_text.setText("COMMENTAIRE ENVOYÉ !");
        message_progress.setVisibility(View.GONE);
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                message.setVisibility(View.GONE);
            }
        }, 2000);

        mList = new JSONArray();
        mAdapter.updateList(mList);
        getCommentsWithPage(0, "date");
    }

    /**
     * Shows an error banner for 2000 ms and leaves the list as it is.
     */
    @Override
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
}
