/*
 * Shows a paged list of clashes fetched through API_Clash, with a cached copy from shared
 * preferences shown first, and swipe or button reloads. Scrolling near the end loads the next
 * page, tapping a row opens its details, and scrolling slides the toolbar in and out.
 * onActivityCreated wires the views and callbacks, so it relies on the view from onCreateView and
 * the Context from onAttach. getClashsWithPage and the scroll listener coordinate through the
 * shared mList, global_page, more and loading fields. The adapter is re-fed mList after each
 * successful load.
 */
package clash.charles.clash;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import clash.charles.clash.API.API_Clash;
import clash.charles.clash.adapters.ClashsAdapter;
import clash.charles.clash.utils.BaseFragment;

import com.github.ksoichiro.android.observablescrollview.ObservableListView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Clashs extends BaseFragment implements ObservableScrollViewCallbacks {

    private Context mContext;
    private Activity mActivity;
    private Tracker mTracker;
    private ObservableListView mListView;
    /**
     * Holds the rows shown. A page 0 load replaces it, and later pages append to it. Because it
     * can be replaced, each load passes it to the adapter again.
     */
    private JSONArray mList = new JSONArray();
    private ClashsAdapter mAdapter;
    private ProgressBar progress;
    private TextView text;
    private ImageButton refresh;
    private RelativeLayout infos;
    private View rootView;
    private SwipeRefreshLayout swipeLayout;
    private View footerView;

    // Java Vars
    private int global_page = 0;
    /**
     * Copied from the server's "more" flag. While false, the scroll listener never asks for
     * another page.
     */
    private boolean more = false;
    /**
     * Set while a request is in flight, which keeps the scroll listener from firing duplicate page
     * requests.
     */
    private boolean loading;

    /**
     * Besides holding the API, a null value marks that one-time setup in onActivityCreated has not
     * run yet.
     */
    private API_Clash shared;
    private SharedPreferences preferences;

    // Toolbar related
    private Toolbar toolbar;
    /**
     * Starts at 0 and is filled in lazily by onScrollChanged.
     */
    private int mToolbarHeight;
    private LinearLayout mToolbarContainer;
    /**
     * Number of pixels the toolbar is slid up, kept between 0 and mToolbarHeight by
     * clipToolbarOffset.
     */
    private int mToolbarOffset = 0;
    /**
     * Previous scrollY, used to get the scroll delta.
     */
    private int last_pos = 0;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.mContext = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.clashs, container, false);
        } else {
            // A reused view may still belong to the previous container. Android rejects adding a
            // view that already has a parent, so it is detached first.
            if (rootView.getParent() != null) {
                ((ViewGroup) rootView.getParent()).removeView(rootView);
            }
        }
        return rootView;
    }

    public void onResume() {
        super.onResume();

        String name = "Clashs";

        Log.i("Timenote", "Setting screen name: " + name);
        // mTracker is assigned in onActivityCreated, which runs before onResume.
        mTracker.setScreenName(name);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        if (mAdapter != null) {
            mAdapter.onResume();
        }

        // Toolbar listeners are reattached on every resume. Both handlers cast mActivity, so the
        // host activity must be a TabBar.
        toolbar = (Toolbar) rootView.findViewById(R.id.clashs_bar);
        if (toolbar != null) {
            ((AppCompatActivity) mActivity).setSupportActionBar(toolbar);
            toolbar.setTitle(null);

            TextView title = (TextView) toolbar.findViewById(R.id.title);
            title.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mListView.smoothScrollToPosition(0);
                }
            });

            ImageButton add = (ImageButton) toolbar.findViewById(R.id.add);
            add.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Fragment propose = new Proposer();
                    ((TabBar) mActivity).goToFragment(propose);
                }
            });

        }
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Obtain the shared Tracker instance.
        Main application = (Main) getActivity().getApplication();
        mTracker = application.getDefaultTracker();

        mActivity = getActivity();

        // Runs the setup once per fragment instance. Because rootView is reused across view
        // recreation, the listeners wired here stay attached.
        if (shared == null) {
            preferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
            // The cached JSON from the last page 0 load is shown before the network responds. If
            // it fails to parse, the list simply stays empty.
            String clashs = preferences.getString("clashs", null);
            if (clashs != null) {
                try {
                    mList = new JSONArray(clashs);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            mToolbarContainer = (LinearLayout) rootView.findViewById(R.id.toolbarContainer);

            LayoutInflater inflater = (LayoutInflater) mActivity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            footerView = inflater.inflate(R.layout.footer_listview, null, false);

            shared = Main.getApi();

            mListView = (ObservableListView) rootView.findViewById(R.id.listView);
            mListView.setScrollViewCallbacks(this);

            progress = (ProgressBar) rootView.findViewById(R.id.progress);
            text = (TextView) rootView.findViewById(R.id.text);
            refresh = (ImageButton) rootView.findViewById(R.id.refresh);

            mAdapter = new ClashsAdapter(mContext, mList, mActivity);
            mListView.setAdapter(mAdapter);

            swipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);

            swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    getClashsWithPage(0);
                }
            });

            infos = (RelativeLayout) rootView.findViewById(R.id.infos);

            // The container is shifted down by the toolbar height so content starts below the
            // overlaid toolbar. The info area gets 1.3 times that height, and the refresh spinner
            // ends at 1.1 times it.
            int mToolbarHeight = API_Clash.getToolbarHeight(mActivity);

            infos.setPadding(infos.getPaddingLeft(), (int) (mToolbarHeight * 1.3)
                    , infos.getPaddingRight(), infos.getPaddingBottom());
            mListView.setPadding(mListView.getPaddingLeft(), mToolbarHeight
                    , mListView.getPaddingRight(), mListView.getPaddingBottom());

            swipeLayout.setProgressViewOffset(false, 0, (int) (mToolbarHeight * 1.1));
            mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {

                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem,
                                     int visibleItemCount, int totalItemCount) {
                    // Prefetches when the last visible row is within five of the end. For example,
                    // with first=10, visible=6 and total=20, 16 >= 15, so page global_page+1 is
                    // requested. The totalItemCount and mList checks keep an empty list from
                    // triggering it.
                    if ((firstVisibleItem + visibleItemCount) >= (totalItemCount - 5)
                            && totalItemCount != 0 && !loading && more
                            && mList.length() > 0) {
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
                    try {
                        // The position indexes mList directly, which assumes the adapter rows
                        // match mList order. The footer row has a position past the end, so
                        // getJSONObject throws there and the exception is only printed.
                        goToClash(mList.getJSONObject(position));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

            getClashsWithPage(0);
        }
    }


    public void goToClash(JSONObject clash) {
        Fragment open = ClashDetails.newInstance(clash, false);

        ((TabBar) mActivity).goToFragment(open);
    }

    /**
     * Loads one page. Page 0 replaces the list and refreshes the cache, while larger pages append.
     * Only the swipe layout and the refresh button call page 0, and they do so regardless of
     * loading.
     */
    public void getClashsWithPage(final int current_page) {

        text.setVisibility(View.GONE);
        refresh.setVisibility(View.GONE);
        loading = true;

        // With nothing to show, the full-screen progress bar is used instead of the swipe spinner,
        // and the footer spinner is removed.
        if (mList.length() == 0) {
            if (mListView.getFooterViewsCount() > 0) {
                mListView.removeFooterView(footerView);
            }
            progress.setVisibility(View.VISIBLE);
        } else if (current_page == 0) {
            // Posted to the view's message queue so the spinner is set after any pending layout.
            swipeLayout.post(new Runnable() {
                @Override
                public void run() {
                    swipeLayout.setRefreshing(true);
                }
            });
        }

        shared.getClashsWithPage(current_page, false, new API_Clash.SuccessfulBlock() {
            @Override
            public void success(JSONObject JSON) throws JSONException {

                boolean status = JSON.getBoolean("success");
                JSONObject data = JSON.getJSONObject("data");

                if (status) {

                    // global_page advances only on success, so a failed request retries the same
                    // next page on the following scroll.
                    global_page = current_page;

                    if (current_page == 0) {
                        mList = new JSONArray();
                    }

                    if (!data.has("clashs") || data.getJSONArray("clashs").length() <= 0) {
                        more = false;
                        if (current_page == 0) {
                            text.setVisibility(View.VISIBLE);
                            text.setText("Aucun clash (pour le moment) !");
                            mAdapter.updateList(mList);
                        }
                        if (mListView.getFooterViewsCount() > 0) {
                            mListView.removeFooterView(footerView);
                        }

                        // Leaving loading set, together with more being false, stops
                        // scroll-triggered requests. Page 0 reloads still go through.
                        loading = true;
                    } else {
                        more = data.getBoolean("more");

                        JSONArray current = data.getJSONArray("clashs");
                        if (current_page > 0) {
                            for (int i = 0; i < current.length(); i++) {
                                mList.put(current.getJSONObject(i));
                            }
                        } else {
                            mList = current;
                        }

                        mAdapter.updateList(mList);
                        // Only page 0 is cached, and mList is then that non-empty page, so index 0
                        // exists. Its date is stored as "last_clash".
                        if (current_page == 0) {
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putString("clashs", mList.toString());
                            editor.putString("last_clash", mList.getJSONObject(0).getString("date"));
                            editor.apply();
                        }

                        // The footer spinner stays only while more pages remain. It is added at
                        // most once by checking the footer count.
                        if (!more || mList.length() <= 0) {
                            if (mListView.getFooterViewsCount() > 0) {
                                mListView.removeFooterView(footerView);
                            }
                            if (mList.length() == 0 && current_page == 0) {
                                text.setVisibility(View.VISIBLE);
                                text.setText("Aucun clash (pour le moment) !");
                            }
                        } else {
                            if (mListView.getFooterViewsCount() == 0) {
                                mListView.addFooterView(footerView);
                            }
                        }

                        loading = false;
                    }
                } else {
                    // A server-side failure shows the retry button only when there is nothing on
                    // screen. Otherwise the existing rows stay visible.
                    if (mList.length() == 0) {
                        refresh.setVisibility(View.VISIBLE);
                        text.setVisibility(View.GONE);
                    }
                    loading = false;
                }
                // Runs for every successful response, clearing whichever loading indicator was
                // shown.
                swipeLayout.setRefreshing(false);
                progress.setVisibility(View.GONE);

            }

        }, new API_Clash.FailedBlock() {
            @Override
            public void failed(Object e) {
                System.out.println("Error = " + e);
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

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
        if (mToolbarHeight == 0) {
            // The height can still be 0 here because onActivityCreated stores it in a local rather
            // than this field.
            mToolbarHeight = API_Clash.getToolbarHeight(mActivity);
        }
        clipToolbarOffset();
        onMoved(mToolbarOffset);

        final int diff = scrollY - last_pos;

        // Slide the toolbar out while scrolling down, back in while scrolling up
        if ((mToolbarOffset < mToolbarHeight && scrollY > 0)
                || (mToolbarOffset > 0 && diff < 0)) {
            mToolbarOffset += diff;
        }

        last_pos = scrollY;
    }

    @Override
    public void onDownMotionEvent() {}

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {}

    private void clipToolbarOffset() {
        if (mToolbarOffset > mToolbarHeight) {
            mToolbarOffset = mToolbarHeight;
        } else if (mToolbarOffset < 0) {
            mToolbarOffset = 0;
        }
    }

    /**
     * The parameter shadows the field. A positive offset moves the container up by that many
     * pixels. Nothing moves until onResume has found the toolbar.
     */
    public void onMoved(int mToolbarOffset) {
        if (toolbar != null) {
            mToolbarContainer.setTranslationY(-mToolbarOffset);
        }
    }
}
