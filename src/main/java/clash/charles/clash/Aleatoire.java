/*
 * Shows a paged list of clashs from the API, with pull-to-refresh, a retry button and a toolbar
 * that slides away while scrolling. onActivityCreated builds everything once and loads page 0. The
 * scroll listener then asks for the next page near the end, and refresh restarts from page 0.
 * getClashsWithPage is the single loader: it fills mList, which the adapter displays, updates
 * global_page, more and loading, and toggles the footer spinner, progress bar, empty message and
 * retry button. Scroll callbacks move the toolbar container by an offset kept between zero and the
 * toolbar height.
 */
package clash.charles.clash;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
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

public class Aleatoire extends BaseFragment implements ObservableScrollViewCallbacks {

	private View rootView;
	private API_Clash shared;
	/**
	 * Backing array for the adapter. It is replaced rather than cleared on reload, so each
	 * replacement is followed by updateList.
	 */
	private JSONArray mList = new JSONArray();
	private ClashsAdapter mAdapter;
	/**
	 * Server flag saying further pages exist; both paging and the footer spinner depend on it.
	 */
	private boolean more;
	private View footerView;
	private Context mContext;
	private ObservableListView mListView;
	private SwipeRefreshLayout swipeLayout;
	private ImageButton refresh;
	private TextView text;
	private ProgressBar progress;
	private RelativeLayout infos;
	private Tracker mTracker;
	private Toolbar toolbar;
	private Activity mActivity;
	private LinearLayout mToolbarContainer;
    /**
     * mToolbarHeight is filled lazily on the first scroll callback. mToolbarOffset is how far the
     * toolbar is hidden, and last_pos is the previous scrollY used to compute each delta.
     */
    private int mToolbarHeight;
    private int mToolbarOffset = 0;
    private int last_pos = 0;
    private SharedPreferences preferences;
	
	@Override
	    public void onAttach(final Context context) {
	        super.onAttach(context);
	        mContext = context;
	    }
	
	 @Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	        if (rootView == null) {
	            rootView = inflater.inflate(R.layout.aleatoire, container, false);
	        } else if (rootView.getParent() != null) {
	            ((ViewGroup) rootView.getParent()).removeView(rootView);
	        }

	        return rootView;
	    }
	 
	 @Override
	    public void onResume() {
	        super.onResume();
	        
	        String cat = "Aleatoire";

            Log.i("Timenote", "Setting screen name: " + cat);
            mTracker.setScreenName(cat);
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
            
            if(mAdapter != null){
            	mAdapter.onResume();
            }
            
            toolbar = (Toolbar)rootView.findViewById(R.id.clashs_bar);
            if (toolbar != null) {
            	 TextView title = (TextView)toolbar.findViewById(R.id.title);
                 title.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View view) {
						mListView.smoothScrollToPosition(0);
					}
				});
            }
	    }
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);
	    
	    Main application = (Main) getActivity().getApplication();
        mTracker = application.getDefaultTracker();
	    
	    mActivity = getActivity();
	    
	    // shared doubles as a first-setup flag, so views, listeners and the first load run only
	    // once per fragment instance.
	    if(shared == null){
	    	preferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
	    	mToolbarContainer = (LinearLayout)rootView.findViewById(R.id.toolbarContainer);
	    	
	    	LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			footerView = inflater.inflate(R.layout.footer_listview, null, false);
	    	
			shared = Main.getApi();
			mListView = (ObservableListView)rootView.findViewById(R.id.listView);
			mListView.setScrollViewCallbacks(this);
			progress = (ProgressBar)rootView.findViewById(R.id.progress);
			text = (TextView)rootView.findViewById(R.id.text);
			refresh = (ImageButton)rootView.findViewById(R.id.refresh);
			
			mAdapter = new ClashsAdapter(mContext, mList, mActivity);
			mListView.setAdapter(mAdapter);
			
			swipeLayout = (SwipeRefreshLayout)rootView.findViewById(R.id.swipe_container);
			swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
				
				@Override
				public void onRefresh() {
					refresh();
				}
			});
			
			infos = (RelativeLayout)rootView.findViewById(R.id.infos);
	    	
	    	// Padding by the toolbar height keeps content below the overlaid toolbar. With a
	    	// height of 56, the info padding is 72 (56 × 1.3 = 72.8, truncated) and the swipe
	    	// spinner offset is 61.
	    	int height = API_Clash.getToolbarHeight(mActivity);
	    	int height_marge = (int) (height*1.3);
	    	int height_swiper = (int) (height*1.1);
	    	
	    	infos.setPadding(infos.getPaddingLeft(), height_marge, infos.getPaddingRight(), infos.getPaddingBottom());
	    	mListView.setPadding(mListView.getPaddingLeft(), height, mListView.getPaddingRight(), mListView.getPaddingBottom());
	    	swipeLayout.setProgressViewOffset(false, 0, height_swiper);
	    	
			mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			    @Override
			    public void onScrollStateChanged(AbsListView view, int scrollState) {

			    }

			    @Override
			    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			        // Requests the next page when the last visible row is within five of the end,
			        // e.g. 12 first + 4 visible = 16 ≥ 20 − 5. loading stops repeat requests while
			        // one is pending, and more stops them after the last page.
			        if (((firstVisibleItem+visibleItemCount) >= (totalItemCount - 5)) && totalItemCount != 0 && !loading && more && mList.length() > 0) {
			        	getClashsWithPage(global_page+1);
			        }
			    }
			});
			
			refresh.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					refresh();
				}
			});
			
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				  @Override
				  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					  try {
						// A position outside mList, such as the footer row, makes getJSONObject
						// throw; the exception is caught and only printed.
						JSONObject object = mList.getJSONObject(position);
						goToClash(object);
					  } catch (JSONException e) {
						e.printStackTrace();
					  }
				  }
			});
			
			getClashsWithPage(0);
	    }
	}
	
	public void refresh(){
		// Emptying the list first makes getClashsWithPage drop the footer and show the central
		// progress bar instead of the swipe spinner.
		mList = new JSONArray();
		mAdapter.updateList(mList);
		getClashsWithPage(0);
	}
	
	public void goToClash(JSONObject object){
		Fragment goFragment = ClashDetails.newInstance(object, false);
        TabBar activity = (TabBar) mActivity;
        activity.goToFragment(goFragment);
	}
	
	/**
	 * global_page is the last page loaded successfully, so the next request asks for global_page +
	 * 1; loading is true while a request is pending.
	 */
	private int global_page = 0;
	private boolean loading;
	public void getClashsWithPage(final int current_page){
		text.setVisibility(View.GONE);
		refresh.setVisibility(View.GONE);
		this.loading = true;
		
		// An empty list gets the full-screen progress bar. A page 0 reload over existing rows
		// shows the swipe spinner instead, posted to the layout's message queue.
		if(mList.length() == 0){
			if(mListView.getFooterViewsCount() > 0){
				mListView.removeFooterView(footerView);
			}
			progress.setVisibility(View.VISIBLE);
		}else if(current_page == 0){
			swipeLayout.post(new Runnable() {
	            @Override
	            public void run() {
	            	swipeLayout.setRefreshing(true);
	            }
	        });
		}
			
		shared.getClashsWithPage(current_page, true, new API_Clash.SuccessfulBlock() {
            public void success(JSONObject response) throws JSONException {
            	boolean succeed = response.getBoolean("success");
            	JSONObject data = response.getJSONObject("data");
            	if(succeed){
            		global_page = current_page;
            		// A successful page 0 discards the old rows, while later pages append to them.
            		if(current_page == 0){
            			mList = new JSONArray();
            		}
            		if(data.has("clashs") && data.getJSONArray("clashs").length() > 0){
            			more = data.getBoolean("more");
            			
        				JSONArray clashs = data.getJSONArray("clashs");
        				if(current_page > 0){
            					for(int i=0;i<clashs.length();i++){
            						JSONObject object = clashs.getJSONObject(i);
                					mList.put(object);
            					}
        				}else{
        					mList = clashs;
        				}
            			
            			mAdapter.updateList(mList);
            			
            			// The footer spinner stays attached only while more pages exist; once
            			// paging ends it is removed, and an empty first page shows the empty
            			// message.
            			if(more && mList.length() > 0){
        					if(mListView.getFooterViewsCount() == 0){
        						mListView.addFooterView(footerView);
        					}
        				}else {
        					if(mListView.getFooterViewsCount() > 0){
            					mListView.removeFooterView(footerView);
            				}
        					if(mList.length() == 0 && current_page == 0){
        						text.setVisibility(View.VISIBLE);
        						text.setText("Aucun clash (pour le moment) !");
         					}
        				}
            			loading = false;
            		}else {
            			// An empty or missing clashs array ends paging: more is cleared and
            			// loading stays true, so the scroll listener makes no more requests until
            			// a refresh loads rows again.
            			more = false;
            			if(current_page == 0){
            				text.setVisibility(View.VISIBLE);
    						text.setText("Aucun clash (pour le moment) !");
    						mAdapter.updateList(mList);
    					}
    					if(mListView.getFooterViewsCount() > 0){
            				mListView.removeFooterView(footerView);
            			}
            			loading = true;
					}
            	}else {
            		// A reply flagged as failed, like the network failure below, shows the retry
            		// button only when nothing is listed yet, so existing rows stay on screen.
            		if(mList.length() == 0){
            			refresh.setVisibility(View.VISIBLE);
                		text.setVisibility(View.GONE);
            		}
            		loading = false;
				}
            	swipeLayout.setRefreshing(false);
            	progress.setVisibility(View.GONE);
            }
	      }, new API_Clash.FailedBlock() {
	    	  public void failed(Object response) {
            	System.out.println("Error = " + response);
            	swipeLayout.setRefreshing(false);
            	progress.setVisibility(View.GONE);
            	
            	if(mList.length() == 0){
        			refresh.setVisibility(View.VISIBLE);
            		text.setVisibility(View.GONE);
        		}
            	loading = false;
	          }
	   });
	}

	@Override
	public void onDownMotionEvent() {}
	@Override
	public void onUpOrCancelMotionEvent(ScrollState scrollState) {}
	
	@Override
	public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
		if (mToolbarHeight == 0) {
            mToolbarHeight = API_Clash.getToolbarHeight(mActivity);
        }
        // The offset is clipped before the new delta is added, so onMoved gets a value in
        // 0..height while the stored offset may briefly pass it. With height 56, offset 50 and a
        // scroll from 100 to 120, the offset becomes 70 and is clipped to 56 on the next callback.
        clipToolbarOffset();
        onMoved(mToolbarOffset);

        int diff = scrollY - last_pos;
        // && binds tighter than ||, so the toolbar hides further while not fully hidden and the
        // list is past its top. It reveals while partly hidden and the delta is negative.
        if (mToolbarOffset < mToolbarHeight && scrollY > 0 || mToolbarOffset > 0 && diff < 0) {
            mToolbarOffset += diff;
        }
        last_pos = scrollY;
	}
	
	private void clipToolbarOffset() {
        if (mToolbarOffset > mToolbarHeight) {
            mToolbarOffset = mToolbarHeight;
        } else if (mToolbarOffset < 0){
        	mToolbarOffset = 0;
        }
    }
	
	// Slides the toolbar container up as the list scrolls
    public void onMoved(int toolbarOffset) {
        // toolbar is set only in onResume, so nothing moves before the first resume; the negative
        // translation lifts the container by the offset.
        if(toolbar != null){
        	mToolbarContainer.setTranslationY(-toolbarOffset);
        }
    }
}
