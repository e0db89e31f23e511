/*
 * Shows the signed-in Twitter user's clash timeline as a paged list inside a fragment.
 * onActivityCreated wires the views once, restores a cached first page from the default
 * SharedPreferences, and starts a page-0 request when a non-expired Twitter session exists or the
 * login button succeeds. getTimelineClashsWithPage asks API_Clash for one page. Its success
 * callback replaces the list on page 0 or appends to it on later pages, caches page 0, and toggles
 * the footer, the empty message and the refresh button. The loading and more flags are shared
 * between the scroll listener and these callbacks and decide when the next page is fetched.
 */
package clash.charles.clash;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import clash.charles.clash.API.API_Clash;
import clash.charles.clash.adapters.ClashsAdapter;
import clash.charles.clash.utils.BaseFragment;
import clash.charles.clash.utils.PlayerViewActivity;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterLoginButton;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClashsMyTimeline extends BaseFragment
{
	private Context mContext;
	private SharedPreferences preferences;
	/**
	 * Backing array for the adapter; it is replaced on page 0 and appended to otherwise, so each
	 * change is pushed back to the adapter through updateList.
	 */
	private JSONArray mList = new JSONArray();
	private ClashsAdapter mAdapter;
	private SwipeRefreshLayout swipeLayout;
	private ListView mListView;
	private ProgressBar progress;
	private TextView text;
	private ImageButton refresh;
	private View footerView;

	/**
	 * Last page that loaded successfully; the scroll listener requests global_page + 1.
	 */
	private int global_page = 0;
	/**
	 * True while a request is in flight, and after a page comes back empty; the scroll listener
	 * fetches nothing while it is set.
	 */
	private boolean loading;
	/**
	 * Copied from the server's "more" flag; it decides whether the footer shows and whether
	 * scrolling loads another page.
	 */
	private boolean more = false;
	private View rootView;	
	private Activity mActivity;
	private API_Clash shared;
	private RelativeLayout twitterPopup, clashsLayout, twitterPopupAddClash;
	private TwitterLoginButton loginButton;
	/**
	 * These stay null until a session is found or login succeeds, and they are passed unchanged to
	 * every request, including swipe and refresh.
	 */
	private String token, secret, user_id;
	private Tracker mTracker;

	public ClashsMyTimeline() 
	{
		super();
	}
	
	@Override
	public void onAttach(Context activity) 
	{	
		super.onAttach(activity);
		mContext = activity;				
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
        // rootView is kept across view recreation; on reuse it is detached from its old parent,
        // because adding a view that already has a parent throws.
        if (rootView == null) 
        {
            rootView = inflater.inflate(R.layout.clashs_twitter_my_timeline, container, false);
        } 
        else 
        {
            if (null != rootView.getParent()) 
            {
                ((ViewGroup) rootView.getParent()).removeView(rootView);
            }
        }
        return rootView;
    }
	
	@Override
	public void onResume() 
	{
		super.onResume();
		String screenName = "Clashs Twitter My Timeline";
		Log.i("Timenote", "Setting screen name: " + screenName);
		// mTracker is set in onActivityCreated, which runs before onResume.
		mTracker.setScreenName(screenName);
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		
		
		if (mAdapter != null) {
			mAdapter.onResume();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		System.out.println("ACTIVITY RESULT TWITTER LOGIN");
		// Passes the result to the login button so it can finish authentication and call the
		// callback set in onActivityCreated.
		loginButton.onActivityResult(requestCode, resultCode, data);
	}
	
	public void scrollToTop() 
	{
		mListView.smoothScrollToPosition(0);
	}

    @Override
   public void onActivityCreated(Bundle savedInstanceState) 
   {
    	super.onActivityCreated(savedInstanceState);
		Main application = (Main) getActivity().getApplication();
		mTracker = application.getDefaultTracker();
		mActivity = getActivity();
        
        // shared is null only on the first pass, so views, adapter and listeners are set up once
        // per fragment instance, even when the retained rootView is shown again.
        if (shared == null)
        {	    
	    	 twitterPopup = (RelativeLayout)rootView.findViewById(R.id.twitterPopup);
	    	 clashsLayout = (RelativeLayout)rootView.findViewById(R.id.clashsLayout);
	    	 twitterPopupAddClash = (RelativeLayout)rootView.findViewById(R.id.twitterPopupAddClash);

			 loginButton = (TwitterLoginButton) rootView.findViewById(R.id.login_button);
			
			if (loginButton != null) {
				loginButton.setCallback(new Callback<TwitterSession>() {
					@Override
					public void success(Result<TwitterSession> result) {
						// The credentials come from the session manager's active session rather
						// than from result.
						TwitterSession session = Twitter.getSessionManager()
								.getActiveSession();

						TwitterAuthToken authToken = session.getAuthToken();
						token = authToken.token;
						secret = authToken.secret;
						user_id = String.valueOf(session.getUserId());
						System.out.println("TWITTER LOGIN OK");
						
						getTimelineClashsWithPage(user_id, token, secret, 0);
					}

					@Override
					public void failure(TwitterException exception) {
						System.out.println("LOGIN ERROR : "
								+ exception.getLocalizedMessage());
					}
				});
			}
			
			Button showExample = (Button) rootView.findViewById(R.id.showExample);
			
			if (showExample != null) {
				showExample.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(mActivity,
								PlayerViewActivity.class);
						intent.putExtra("video_id", "7Y-Xnj6o8AU");
						mContext.startActivity(intent);
					}
				});
			}
	    	 
         preferences = PreferenceManager.getDefaultSharedPreferences(mActivity);

        // Restore the cached timeline, if any
        String my_timeline = preferences.getString("clashs_twitter_my_timeline", null);
        // If the cached string fails to parse, mList stays the empty array.
        if (my_timeline != null) {
            try {
            	mList = new JSONArray(my_timeline);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
     	   // The footer is inflated without a parent and is added or removed later as more
     	   // changes.
     	   footerView = ((LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.footer_listview, null, false);

		
		   shared = Main.getApi();

			mListView = (ListView) rootView.findViewById(R.id.listView);
     		progress = (ProgressBar)rootView.findViewById(R.id.progress);
     		text = (TextView)rootView.findViewById(R.id.text);
     		refresh = (ImageButton)rootView.findViewById(R.id.refresh);

     	   mAdapter = new ClashsAdapter(mContext, mList, mActivity);
     	  mAdapter.twitter_type = 2;
     	  mAdapter.twitter_mode = true;
     	   mListView.setAdapter(mAdapter);
     	   
     	  swipeLayout = (SwipeRefreshLayout)rootView.findViewById(R.id.swipe_container);
     	  swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() 
                {
                	getTimelineClashsWithPage(user_id, token, secret, 0);

                }
            });
     	   
     	
     		mListView.setOnScrollListener(new AbsListView.OnScrollListener() 
     		{
     			@Override
     			public void onScrollStateChanged(AbsListView listView, int scrollState) 
     			{}
     			@Override
     			public void onScroll(AbsListView listView, int firstVisibleItem, int visibleItemCount, int totalItemCount) 
     			{
     				// Load the next page when close to the end of the list
     				if(firstVisibleItem+visibleItemCount >= totalItemCount-5 && totalItemCount != 0 && !loading && more && mList.length() > 0) 
     				{
     					getTimelineClashsWithPage(user_id, token, secret, global_page + 1);

     				}
     			}
     		});
     		
     		refresh.setOnClickListener(new View.OnClickListener() 
     		{
     			@Override
     			public void onClick(View v) 
     			{
     				getTimelineClashsWithPage(user_id, token, secret, 0);

     			}
     		});
     		
     		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		    {
		        @Override
		        public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
		        {
		        	try
		        	{
		    			goToClash(mList.getJSONObject(position));
		        	}
		        	catch (JSONException e) 
		    		{
		    			e.printStackTrace();	
		    		}
		        }
	     	});
			 
			 TwitterSession session = Twitter.getSessionManager()
						.getActiveSession();

			 
			 // With no session or an expired token, the views keep their layout visibility and
			 // nothing is fetched until the login button succeeds.
			 if (session!=null)
		       {   			
		    	   TwitterAuthToken authToken = session.getAuthToken();
		    	         
		           if (!authToken.isExpired()) 
		           {
		        	   twitterPopup.setVisibility(View.GONE);
		        	   clashsLayout.setVisibility(View.VISIBLE);
		        	  
		        	   token = authToken.token;
		        	   secret = authToken.secret;
		        	   user_id = String.valueOf(session.getUserId());
		     
		        	   getTimelineClashsWithPage(user_id, token, secret, 0);
		        	   
		           }
		       }
		       
        }
  }
    
    public void goToClash(JSONObject infos) 
	{
		// The hosting activity must be a TabBar or this cast throws.
		Fragment toLoad = ClashDetails.newInstance(infos, true);
		((TabBar) mActivity).goToFragment(toLoad);
    }
    
    public void getTimelineClashsWithPage(String user_id, String token, String secret, final int current_page)
    {
    	// Every request shows the clash list and hides the login popup, the add-clash popup, the
    	// message and the refresh button.
    	twitterPopup.setVisibility(View.GONE);
 	   clashsLayout.setVisibility(View.VISIBLE);
 	  twitterPopupAddClash.setVisibility(View.GONE);
 	  text.setVisibility(View.GONE);
	  refresh.setVisibility(View.GONE);
		loading = true;
		// An empty list shows the full progress bar with no footer. A page-0 reload over existing
		// items shows the swipe spinner, posted so it runs after layout. Later pages rely on the
		// footer alone.
		if (mList.length() == 0) {
			if (mListView.getFooterViewsCount() > 0) {
				mListView.removeFooterView(footerView);
			}
			progress.setVisibility(View.VISIBLE);
		} else if (current_page == 0)
			swipeLayout.post(new Runnable() {
				@Override
				public void run() {
					swipeLayout.setRefreshing(true);
				}
			});
		shared.getTimelineClashsWithPage(user_id, token, secret, current_page, new API_Clash.SuccessfulBlock() {

			@Override
			public void success(JSONObject response) throws JSONException {
				boolean success = response.getBoolean("success");
				JSONObject data = response.getJSONObject("data");
				if (success) {
					// global_page moves only when the server reports success, so a failed page is
					// asked for again on the next scroll.
					global_page = current_page;
					if (current_page == 0)
						mList = new JSONArray();
					// The "more" flag is read only when the page has items; an empty or missing
					// "clashs" array is handled in the else branch.
					if (data.has("clashs") && data.getJSONArray("clashs").length() > 0) {
						more = data.getBoolean("more");
						JSONArray newJSONArray = data.getJSONArray("clashs");
						if (current_page > 0) {
							for (int i = 0; i < newJSONArray.length(); i++) {
								mList.put(newJSONArray.getJSONObject(i));
							}
						} else {
							mList = newJSONArray;
						}

						mAdapter.updateList(mList);
						if (current_page == 0) {
							SharedPreferences.Editor editor = preferences.edit();
							editor.putString("clashs_twitter_my_timeline", mList.toString());
							// Stores the first item's date; mList has at least one item here
							// because the enclosing check passed.
							editor.putString("last_clash_twitter_my_timeline", mList.getJSONObject(0).getString("date"));
							editor.apply();
						}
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
								text.setText("Aucun clash (pour le moment) !");
				        	   twitterPopupAddClash.setVisibility(View.VISIBLE);

							}
						}
						loading = false;
					} else {
						more = false;
						// On page 0, mList was reset to an empty array above, so the cache is
						// overwritten with "[]" and the adapter is cleared.
						if (current_page == 0) {
							text.setVisibility(View.VISIBLE);
							text.setText("Aucun clash (pour le moment) !");
			        	   twitterPopupAddClash.setVisibility(View.VISIBLE);

							SharedPreferences.Editor editor = preferences.edit();
							editor.putString("clashs_twitter_my_timeline", mList.toString());
							editor.apply();
							mAdapter.updateList(mList);
						}
						if (mListView.getFooterViewsCount() > 0) {
							mListView.removeFooterView(footerView);
						}
						loading = true;
					}
				} else {
					// When the server reports no success, the refresh button shows only if there
					// is nothing to display; otherwise the existing items stay.
					if (mList.length() == 0) {
						refresh.setVisibility(View.VISIBLE);
						text.setVisibility(View.GONE);
					}
					loading = false;
				}
				// Both spinners are hidden after every success response, whatever branch ran.
				swipeLayout.setRefreshing(false);
				progress.setVisibility(View.GONE);
			}
		}, new API_Clash.FailedBlock() {

			@Override
			public void failed(Object response) {
				// A transport failure is handled like a response without success: the spinners are
				// hidden, refresh shows only for an empty list, and loading is cleared so
				// scrolling can retry.
				System.out.println("Error = "+response);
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
