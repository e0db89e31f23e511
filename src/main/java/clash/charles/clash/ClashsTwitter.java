/*
 * Shows one paged feed of clashs, either the certified feed or the full one, chosen by the
 * "certified" argument, with pull-to-refresh, a retry button and loading on scroll.
 * onActivityCreated does the setup once. It first shows the list cached in shared preferences and
 * then calls getClashsWithPage(0). Each page request goes through the shared API object, and its
 * callbacks rebuild or extend mList and push it to the adapter. The loading, more and global_page
 * fields are shared between the scroll listener and these callbacks, and they decide when the next
 * page is fetched.
 */
package clash.charles.clash;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import clash.charles.clash.API.API_Clash;
import clash.charles.clash.adapters.ClashsAdapter;
import clash.charles.clash.utils.BaseFragment;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClashsTwitter extends BaseFragment {

    private ClashsAdapter mAdapter;
    private ListView mListView;
    private SwipeRefreshLayout swipeLayout;
    private ProgressBar progress;
    /**
     * The footer is a loading row that stays attached to the list only while the server reports
     * more pages.
     */
    private View footerView, rootView;
    /**
     * The clashs currently shown. It is replaced on page 0 and appended to on later pages, and the
     * adapter receives the same array through updateList.
     */
    private JSONArray mList = new JSONArray();
    private API_Clash shared;

    private Tracker mTracker;
    private Context mContext;
    private Activity mActivity;
    private SharedPreferences preferences;
    /**
     * While loading is true, the scroll listener fetches no further page. It stays true after an
     * empty later page, which stops paging until a refresh.
     */
    private boolean loading, certified;
    /**
     * The last page that loaded successfully. The next scroll fetch asks for global_page + 1.
     */
    private int global_page = 0;
    private TextView text;
    private ImageButton refresh;
    private boolean more = false;

    public ClashsTwitter() { }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        mContext = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if (rootView == null) {
            // The inflated view is kept and reused when the view is created again. Removing it
            // from its old parent first is needed because an Android view can have only one
            // parent, and adding it a second time would throw.
            rootView = inflater.inflate(R.layout.clashs_twitter, container, false);
        } else if (rootView.getParent() != null) {
            ((ViewGroup) rootView.getParent()).removeView(rootView);
        }

        return rootView;
    }

    public void scrollToTop() {
        mListView.smoothScrollToPosition(0);
    }

    @Override
    public void onResume() {

        super.onResume();

        String name = certified ? "Clashs Twitter Certified" : "Clashs Twitter";
        Log.i("Timenote", "Setting screen name: " + name);
        mTracker.setScreenName(name);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        if (mAdapter != null)
            mAdapter.onResume();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // The application object must be Main and the host activity must be TabBar (see
        // goToClash), or these casts throw.
        Main application = (Main)getActivity().getApplication();
        mTracker = application.getDefaultTracker();

        if (getArguments() != null)
            certified = getArguments().getBoolean("certified", false);

        mActivity = getActivity();

        // shared is set only here, so the whole setup runs once per fragment instance, even if
        // onActivityCreated is called again with the retained root view.
        if (shared == null) {

            preferences = PreferenceManager.getDefaultSharedPreferences(mActivity);

            // The cached JSON is the first page saved by the last successful refresh. Showing it
            // gives the list content before the network answers, and malformed JSON just leaves
            // the list empty.
            String clashs = preferences.getString(certified ? "clashs_twitter_certified" : "clashs_twitter", null);

            if (clashs != null) {
                try { mList = new JSONArray(clashs); } catch (JSONException e) { e.printStackTrace(); }
            }

            LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The footer is inflated with no parent so that it can be added to and removed from
            // the list later as needed.
            footerView = inflater.inflate(R.layout.footer_listview, null, false);

            shared = Main.getApi();

            mListView = (ListView)rootView.findViewById(R.id.listView);
            progress = (ProgressBar)rootView.findViewById(R.id.progress);
            text = (TextView)rootView.findViewById(R.id.text);
            refresh = (ImageButton)rootView.findViewById(R.id.refresh);



            mAdapter = new ClashsAdapter(mContext, mList, mActivity);
            mAdapter.twitter_mode = true;
            mAdapter.twitter_type = certified ? 1 : 0;
            mListView.setAdapter(mAdapter);

            swipeLayout = (SwipeRefreshLayout)rootView.findViewById(R.id.swipe_container);

            swipeLayout.setOnRefreshListener(
                    new SwipeRefreshLayout.OnRefreshListener() {
                        @Override
                        public void onRefresh() {
                            getClashsWithPage(0);
                        }
                    }
            );

            mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) { }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // Fetches the next page when the last visible row is within five rows of the
                    // end. For example, with firstVisibleItem 10, visibleItemCount 6 and
                    // totalItemCount 20, the check 16 >= 15 passes. The other checks skip empty
                    // lists, requests already running and feeds with no more pages.
                    if (firstVisibleItem + visibleItemCount >= totalItemCount - 5 && totalItemCount != 0 && !loading && more && mList.length() > 0) {
                        getClashsWithPage(global_page + 1);
                    }
                }
            });


            refresh.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getClashsWithPage(0);
                }
            });

            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> par, View view, int position, long id) {
                    // The row position is used as an index into mList. This assumes rows and array
                    // entries line up, which holds for item rows because the footer is added after
                    // them.
                    try { goToClash(mList.getJSONObject(position)); } catch (JSONException e) { e.printStackTrace(); }
                }
            });

            getClashsWithPage(0);
        }
    }

    /**
     * The flag stored here is read back in onActivityCreated. It selects the feed, the cache keys
     * and the analytics screen name.
     */
    public static ClashsTwitter newInstance(boolean certified) {

        ClashsTwitter myFragment = new ClashsTwitter();

        Bundle args = new Bundle();
        args.putBoolean("certified", certified);
        myFragment.setArguments(args);

        return myFragment;
    }

    public void goToClash(JSONObject object) {

        Fragment open = ClashDetails.newInstance(object, true);

        ((TabBar)mActivity).goToFragment(open);
    }

    /**
     * Loads one page, where page 0 means a full refresh. With an empty list a centred progress bar
     * is shown and the footer is dropped. With a non-empty list, page 0 uses the pull spinner
     * instead, and later pages rely on the footer row.
     */
    public void getClashsWithPage(final int current_page) {

        text.setVisibility(View.GONE);
        refresh.setVisibility(View.GONE);

        loading = true;

        if (mList.length() == 0) {

            if (mListView.getFooterViewsCount() > 0)
                mListView.removeFooterView(footerView);

            progress.setVisibility(View.VISIBLE);
        } else if (current_page == 0){
            // The spinner is set through post so that the change runs from the view's message
            // queue rather than right away.
            swipeLayout.post(new Runnable() {
                @Override public void run() { swipeLayout.setRefreshing(true); }
            });
        }

        shared.getClashsTwitterWithPage(current_page, false, certified, new API_Clash.SuccessfulBlock() {

            @Override
            public void success(JSONObject jsonObject) throws JSONException {

                // A missing "success" or "data" key makes these getters throw a JSONException out
                // of the callback.
                Boolean status = jsonObject.getBoolean("success");
                JSONObject data = jsonObject.getJSONObject("data");

                if (status) {

                    // The page counter moves forward only on a successful answer, so a failed
                    // scroll fetch retries the same page.
                    global_page = current_page;

                    if (current_page == 0)
                        mList = new JSONArray();

                    if (data.has("clashs") && data.getJSONArray("clashs").length() > 0) {

                        more = data.getBoolean("more");

                        JSONArray array = data.getJSONArray("clashs");

                        if (current_page > 0) {
                            for (int i = 0; i < array.length(); i++) {
                                mList.put(array.getJSONObject(i));
                            }
                        } else {
                            // A first page replaces the list with the server's array. A later page
                            // copies its items onto the end, one by one.
                            mList = array;
                        }

                        mAdapter.updateList(mList);

                        if (current_page == 0) {

                            // Only the first page is cached, so the next cold start shows the
                            // newest items and never stale later pages.
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putString(certified ? "clashs_twitter_certified" : "clashs_twitter", mList.toString());

                            // Each feed stores the date of its newest clash, taken from item 0, under
                            // the key ClashsAdapter reads for it.
                            editor.putString(certified ? "last_clash_twitter_certified" : "last_clash_twitter", mList.getJSONObject(0).getString("date"));


                            editor.apply();
                        }

                        if (more && mList.length() > 0) {

                            if (mListView.getFooterViewsCount() == 0)
                                mListView.addFooterView(footerView);
                        } else {

                            if (mListView.getFooterViewsCount() > 0)
                                mListView.removeFooterView(footerView);

                            if (mList.length() == 0 && current_page == 0) {
                                text.setVisibility(View.VISIBLE);
                                text.setText("Aucun clash (pour le moment) !");
                            }
                        }

                        loading = false;
                    } else {

                        // An empty answer ends paging. On page 0 it also clears what was shown,
                        // shows the "no clash" message and caches the empty list.
                        more = false;

                        if (current_page == 0) {

                            text.setVisibility(View.VISIBLE);
                            text.setText("Aucun clash (pour le moment) !");

                            mAdapter.updateList(mList);

                            SharedPreferences.Editor editor = preferences.edit();

                            editor.putString(certified ? "clashs_twitter_certified" : "clashs_twitter", mList.toString());
                            editor.apply();

                        }

                        if (mListView.getFooterViewsCount() > 0)
                            mListView.removeFooterView(footerView);

                        loading = true;
                    }
                } else {

                    // When the request is refused and nothing is displayed, the retry button is
                    // offered. An existing list is left untouched.
                    if (mList.length() == 0) {
                        refresh.setVisibility(View.VISIBLE);
                        text.setVisibility(View.GONE);
                    }

                    loading = false;
                }

                swipeLayout.setRefreshing(false);
                progress.setVisibility(View.GONE);
            }
        }, new API_Clash.FailedBlock() {
            @Override
            public void failed(Object object) {

                // On a network or API failure, both spinners are cleared and the retry button is
                // shown over an empty list. Setting loading to false lets a later scroll or
                // refresh try again.
                System.out.println("Error = " + object);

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
}
