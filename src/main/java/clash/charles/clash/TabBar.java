/*
 * Runs the main screen as four tabs that share one content container. Each tab keeps its own
 * fragment history as a Stack in mStacks. pushFragments records a fragment and swaps it into the
 * container, popFragments steps back, and onTabChanged shows a tab's top fragment or lazily
 * creates its root. GoToFeed resets all histories and rebuilds the tabs. On startup the activity
 * also registers the device user with the server and sends the push token. An intent from a
 * notification can open ClashDetails in the current tab.
 */
package clash.charles.clash;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import clash.charles.clash.API.API_Clash;
import clash.charles.clash.API.MUser;
import clash.charles.clash.utils.AppRater;
import clash.charles.clash.utils.BaseFragment;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.HashMap;
import java.util.Stack;

import org.json.JSONException;
import org.json.JSONObject;

public class TabBar extends AppCompatActivity implements TabHost.OnTabChangeListener 
{
    /**
     * Tag strings are both the TabHost tab ids and the keys of mStacks.
     */
    private static final String TAB_1_TAG = "tab_1";
    private static final String TAB_2_TAG = "tab_2";
    private static final String TAB_3_TAG = "tab_3";
    private static final String TAB_4_TAG = "tab_4";

    public TabHost mTabHost;

    /**
     * Per-tab navigation history, kept apart from the FragmentManager back stack because
     * transactions are never added to it. The last element is the fragment on screen for that tab.
     */
    public HashMap<String,Stack<Fragment>> mStacks;
	public String mCurrentTab;
	private Activity activity;
	/**
	 * While true, onTabChanged leaves an empty tab empty instead of creating its root fragment.
	 * GoToFeed sets it back to false.
	 */
	private boolean login_mode = false;
	private API_Clash shared;
	private int current_color;
	/**
	 * Root fragments are cached here and reused across tab switches and GoToFeed resets, so
	 * Settings can reuse its inflated view.
	 */
	Clashs clashs;
	Aleatoire random;
	Settings settings;
	ClashsTwitterMain clashs_twitter;
    TabWidget tabs;
    /**
     * selected and old_selected record the last tab position other than 2, which resetTabColor
     * highlights again.
     */
    private int selected;
    private int old_selected;
    
//ON CREATE DE LA TAB BAR
    protected void onCreate(Bundle bundle) 
    {
        super.onCreate(bundle);
        selected = 0;
        activity = this;
        // API_Clash reads the current activity through this static field, so it must be set before
        // any API call below.
        API_Clash.activity = this;
        setContentView(R.layout.activity_main);
        initStack();
        tabs = (TabWidget) findViewById(android.R.id.tabs);
        mTabHost = (TabHost) findViewById(android.R.id.tabhost);
        final Main main = (Main) getApplication();
        // Registers this activity with the application so other code can reach the tab bar through
        // Main.
        main.tabBar = this;
        
		// Screen height in pixels, captured once and used by the layout listener below as the
		// reference height.
		final DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
        if (mTabHost != null)
        {
            mTabHost.setup();
            // Hide the tab bar while the soft keyboard takes up the screen
            mTabHost.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() 
            {
				@Override
				public void onGlobalLayout() 
				{
					// The root view minus the tab host height gives the space the keyboard takes.
					// On a 1920-pixel screen, a difference above 480 hides the tabs.
					int heightDiff = mTabHost.getRootView().getHeight() - mTabHost.getHeight();
					
			        if (heightDiff > metrics.heightPixels * 0.25) 
			        {
			        	hideTabHost();
			        } 
			        else 
			        {
			           showTabHost();
			        }
				}
            });
        }
        // Status bar colour that resetTabColor applies.
        current_color =  Color.rgb(90, 89, 157);
        //GET SHARED
        if (shared == null)
        	shared = Main.getApi();
        // Already-authenticated users send their push token right away. registerUser below sends
        // it again after registration succeeds.
        if (MUser.isAuthenticated())
        {
        	initPush();
        }
        AppRater.app_launched(this);
        
        registerUser();
        // Builds the tabs and stacks. Index 0 skips setCurrentTab, so the first tab is shown as
        // the one the TabHost selects while the tabs are added.
        GoToFeed(0, "tab_1");
        changeTabColor(0);
        Intent intent = this.getIntent();
        if (intent != null)
        {
        	// Handles a launch from a notification once the tabs exist, so the detail fragment
        	// lands on top of the first tab's stack.
        	checkNotification(intent);
        }
    }

    //ENREGISTRE LES UTILISATEUR DANS L'APPLI MÉME S'IL SONT PAS AUTHENTIFIÉS
    public void registerUser()
    {
    	// Registers the device user whether or not they are logged in. On success the id and token
    	// are stored, then the push token is sent.
    	shared.registerUserWithSuccess(new API_Clash.SuccessfulBlock() {

			@Override
			public void success(JSONObject response) throws JSONException 
			 {
				 System.out.println("Success register user = " + response);
				 boolean status = response.getBoolean("success");
				 if (status)
				 {
					  JSONObject data_user = response.getJSONObject("data");
					  String access_token = data_user.getString("access_token");
					  // Stored first, so the push registration below goes out as this user.
					  MUser.currentUser().userId = data_user.getString("id_user");
					  MUser.currentUser().token = data_user.getString("access_token");
					  MUser.saveCurrentUser();
					  if (access_token != null)
					  {
					    	//S'IL EST ENREGISTRÉ, ON INIT LA NOTIF
					    	initPush();
					   	}
					    // A JSON null reads back as the string "null" through getString, so both
					    // checks are needed before getJSONObject.
					    if (data_user.has("push"))
					    {
					    		if (data_user.getString("push") != null && !data_user.getString("push").equals("null"))
					    		{
					    				JSONObject push_data = data_user.getJSONObject("push");
					    		    	shared.updatePushPreferences(push_data);
					    		}
					    }
				}
				
			}
		}, new API_Clash.FailedBlock() 
			{
			
				@Override
				public void failed(Object response) 
				{
					System.out.println("Error push = " + response);
				}
			});
    }
    
    //VERIFIE SI ON EST ARRIVÉ DANS L'APPLICATION PAR UNE NOTIFICATION
    public void checkNotification(Intent intent)
    {
    	// Only a "new_response" type that carries an "id_clash" extra does anything. Other types
    	// or missing values are ignored.
    	Bundle extras = intent.getExtras();
        if (extras != null)
        {
        	System.out.println("Extras = " + extras);
            String _type = (String) extras.get("type");
            String id_clash = (String) extras.get("id_clash");
            String mode = (String) extras.get("mode");
            // Defaulting to "" keeps mode.equals below from failing when the extra is absent.
            if (mode == null)
            	mode = "";
            if (_type != null && id_clash != null)
            {
	            switch (_type)
	            {
	            	case "new_response":                               
	            		//On arrive depuis une notif en lecture de clash    
		            	JSONObject array = new JSONObject();
		            	try {
							array.put("id_clash", id_clash);
						} catch (JSONException e) {
							e.printStackTrace();
						}
		            	Fragment clash_details = ClashDetails.newInstance(array, mode.equals("twitter"));
		            	// The detail screen is pushed onto whichever tab is current, with the
		            	// slide animation.
		            	goToFragment(clash_details);
	            		break ;
	             }
            }
        }
    }
    
    //INIT_STACK
    void initStack()
    {
        // Creates a fresh, empty stack for each of the four tags, dropping any earlier history.
        mStacks = new HashMap<String,Stack<Fragment>>();
        mStacks.put(TAB_1_TAG, new Stack<Fragment>());
        mStacks.put(TAB_2_TAG, new Stack<Fragment>());
        mStacks.put(TAB_3_TAG, new Stack<Fragment>());
        mStacks.put(TAB_4_TAG, new Stack<Fragment>());
    }
    
    //ONNEWINTENT
    @Override
    protected void onNewIntent(final Intent intent)
    {
    	super.onNewIntent(intent);
    	Log.d("Timenote", "New intent");
    	// Replacing the stored intent makes later getIntent calls return this notification.
    	setIntent(intent);
        // Deferred to the tab host's message queue, and pending transactions run first, so the
        // container is settled before the detail fragment is pushed.
        mTabHost.post(new Runnable() {
			
			@Override
			public void run() {
				getSupportFragmentManager().executePendingTransactions();
				if (intent != null)
			        checkNotification(intent);
			}
		});
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    }
    
    //GOTOFEED TABBARFCT
	public void GoToFeed(int index, String tab_name) 
	{
		// Resize mode shrinks the window for the keyboard, which the global layout listener relies
		// on to measure the keyboard height.
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		login_mode = false;
		// Clears the FragmentManager back stack completely before the tab stacks are rebuilt.
		getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		initStack();
		InitView();
		changeTabColor(0);
		// Index 0 keeps the tab selected while the tabs were added. A larger index switches tabs,
		// which runs onTabChanged for that tab.
		if (index > 0)
		{
			mTabHost.setCurrentTab(index);
			mCurrentTab = tab_name;
		}
		showTabHost();
	}
	
	//INITPUSH TABBARFCT 
	public void initPush()
	{
	    // Nothing is sent until Firebase has issued a token. The server gets the instance id and
	    // the token together.
	    if (FirebaseInstanceId.getInstance().getToken() != null)
	    {
			System.out.println("Firebase Token : " + FirebaseInstanceId.getInstance().getToken());
			shared.updatePush(FirebaseInstanceId.getInstance().getId(), FirebaseInstanceId.getInstance().getToken(), new API_Clash.SuccessfulBlock() 
				{		
					@Override
					public void success(JSONObject response) throws JSONException 
					{
						System.out.println("Success push = " + response);
						boolean status = response.getBoolean("success");
						if (status)
						{
							JSONObject data = response.getJSONObject("data");
							if (data.has("push"))
						    {
						    		// Same "null"-string check as in registerUser before push
						    		// preferences are applied.
						    		if (data.getString("push") != null && !data.getString("push").equals("null"))
						    		{
						    				JSONObject push_data = data.getJSONObject("push");
						    		    	shared.updatePushPreferences(push_data);
						    		}
						    }
							System.out.println("Current user_id = " + MUser.currentUser().userId);
						}
					}
				}, new API_Clash.FailedBlock() {
					
					@Override
					public void failed(Object response) {
						System.out.println("Error push = " + response);
					}
				});
	    }
	}

  //GOTOFRAGMENT TABBARFCT
	public void goToFragment(Fragment fragment)
	{
		// Pushes onto the current tab's history with the slide-in animation, so back navigation
		// returns to the previous fragment.
		this.pushFragments(mCurrentTab, fragment, true, true);
	}
	
   //ONTABCHANGED TABBARFCT
	public void onTabChanged(String tabId) 
	{
		System.out.println("TAB CHANGED");
		   // Positions follow the addTab order in InitView: 0 tab_1, 1 tab_3, 2 tab_2, 3 tab_4. So
		   // pos is not the tag's number.
		   int pos = mTabHost.getCurrentTab();
		   mCurrentTab = tabId;
		   changeTabColor(pos);
		   // Position 2 is the tab_2 tab, which never becomes the remembered selection.
		   if (pos != 2)
		   {
			   this.old_selected = pos;
			   this.selected = pos;
		   }
		    
		    if (this.getActionBar() != null)
		    {
				if(!this.getActionBar().isShowing()) 
				    this.getActionBar().show();
			}
		    // An empty history means the tab has not been opened since the last reset, so its root
		    // fragment is created or reused and recorded.
		    if(mStacks.get(tabId).size() == 0)
		    {
		    	if (!login_mode)
		    	{
				     switch (tabId) 
				     {
					     case TAB_1_TAG:
					    	 if (this.clashs == null)
					    		 this.clashs = new Clashs();
					    	 this.pushFragments(tabId, this.clashs, false, true);
					    	 break;	
					     case TAB_2_TAG:
					    	 if (this.random == null)
					    		 this.random = new Aleatoire();
					    	 this.pushFragments(tabId, this.random, false, true);
					    	 break;	
					     case TAB_3_TAG:
					    	 if (this.clashs_twitter == null)
					    		 this.clashs_twitter = new ClashsTwitterMain();
					    	 this.pushFragments(tabId, this.clashs_twitter, false, true);
					    	 break;	
					     case TAB_4_TAG:
					    	 if (this.settings == null)
					    		 this.settings = new Settings();
					    	 this.pushFragments(tabId, this.settings, false, true);
					    	 break;	
				     }
		    	}
		    }
		    else
		    {
		        	  // A visited tab shows its top fragment again without pushing, so the history
		        	  // does not grow on each switch.
		        	  pushFragments(tabId, mStacks.get(tabId).lastElement(), false, false);
		    }
	}
	
	public void pushFragments(String tag, Fragment fragment, boolean shouldAnimate, boolean shouldAdd)
	{
		// Shorthand that passes false for the state-loss flag.
		this.pushFragments(tag, fragment, shouldAnimate, shouldAdd, false);
	}

	//PUSHFRAGMENTS TABBARFCT
	public void pushFragments(String tag, Fragment fragment, boolean shouldAnimate, boolean shouldAdd, boolean AllowingStateLoss)
	{
	    // The history is updated before the transaction, so the stack top already names the new
	    // fragment when the swap is applied.
	    if (shouldAdd)
	        mStacks.get(tag).push(fragment);
	    FragmentManager manager = this.getSupportFragmentManager();
	    if (manager != null)
	    {
	    	System.out.println("Fragment = " +fragment);
	        FragmentTransaction ft = manager.beginTransaction();
	        if (shouldAnimate)
	            ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
	        ft.replace(R.id.realtabcontent,fragment);
	        // The commit allows state loss, so a push after the activity saved its state, such as
	        // from a network callback, does not throw.
	        ft.commitAllowingStateLoss();
	    }
	}
	
	//RESET TABCOLOR TABBARFCT
	public void resetTabColor ()
	{
	   // Re-highlights the remembered tab and, from Lollipop on, paints the status bar with
	   // current_color. Translucency is cleared so the colour shows.
	   changeTabColor(selected);
	   if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) 
	   {  
	       Window window = getWindow();
	       window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
	       window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
	       window.setStatusBarColor(this.current_color);
	   }
	}
	
	//CHANGE LAYOUT DE LA TAB BAR (FRAGMENT/COLOR WHEN CLICK)
	void changeTabColor(int i)
	{
		// i is a widget position. The matching child turns white and every other child turns grey
		// (139,139,139).
		TabWidget tw = mTabHost.getTabWidget();
	    for (int j=0; j < tw.getChildCount(); j++)
	    {
	        ImageView img = (ImageView)tw.getChildAt(j).findViewById(R.id.img_tabtxt);
	        TextView text = (TextView)tw.getChildAt(j).findViewById(R.id.text);
	        if (j == i)
	        {
	            img.setColorFilter(Color.WHITE);
	            text.setTextColor(Color.WHITE);
	        } 
	        else 
	        {
	            img.setColorFilter(Color.argb(255, 139, 139, 139));
	            text.setTextColor(Color.argb(255, 139, 139, 139));
	        }
	    }
	}
	
	//ONRESUME
	protected void onResume()
	{
		super.onResume();
		System.out.println("On resume");
	}
	
	//ONREQUESTPERMISSIONRESULT FRAGMENT
	public void onRequestPermissionsResult(int permsRequestCode, @NonNull String[] permissions,
            @NonNull int[] grantResults) 
	{
		// Permission results go to the fragment on top of the current tab, because fragments are
		// swapped in by this activity.
		if (mStacks.get(mCurrentTab).size() != 0)
			 mStacks.get(mCurrentTab).lastElement().onRequestPermissionsResult(permsRequestCode, permissions, grantResults);
	}
	
	//ACTIVITY RESULT TWITTER LOGIN
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// Activity results, such as the Twitter login, are forwarded the same way to the current
		// tab's top fragment.
		if (mStacks.get(mCurrentTab).size() != 0)
		{
			System.out.println("ACTIVITY RESULT " + requestCode + " TWITTER " + resultCode);
		    mStacks.get(mCurrentTab).lastElement().onActivityResult(requestCode, resultCode, data);
		}
	}
	
	protected void onDestroy() {
		super.onDestroy();
	}
	
	//INIT VIEW FOR NEW TABHOST
    private void InitView()
    {	
    	// Removing all tabs lets GoToFeed rebuild them from scratch with the listener attached.
    	mTabHost.clearAllTabs();
    	//UPDATE TABHOST
        mTabHost.setOnTabChangedListener(this);
        
        //SET INDICATOR AND POSITION
        TabHost.TabSpec clash = setIndicator(this, mTabHost.newTabSpec(TAB_1_TAG), "Clash", R.drawable.ic_clashs);
        mTabHost.setCurrentTab(-3);
        
        //SET OPTION AND CONTENT
        clash.setContent(new TabHost.TabContentFactory() {
        // Every tab returns the same container view. What appears in it is decided by the fragment
        // transactions, not by the tab.
        public View createTabContent(String tag){

                return findViewById(R.id.realtabcontent);
                }}); 
        
        //SAME AS BEFORE
	    TabHost.TabSpec random = setIndicator(this, mTabHost.newTabSpec(TAB_2_TAG), "Aléatoire", R.drawable.ic_random);
	    random.setContent(new TabHost.TabContentFactory() {
	    public View createTabContent(String tag){
	
	            return findViewById(R.id.realtabcontent);
	            }}); 
	    
	    TabHost.TabSpec clashtwitter = setIndicator(this, mTabHost.newTabSpec(TAB_3_TAG), "Twitter", R.drawable.twitter);
	    clashtwitter.setContent(new TabHost.TabContentFactory() {
	    public View createTabContent(String tag){
	
	            return findViewById(R.id.realtabcontent);
	            }});
	    
	    TabHost.TabSpec settings = setIndicator(this, mTabHost.newTabSpec(TAB_4_TAG), "Réglages", R.drawable.settings);
	    settings.setContent(new TabHost.TabContentFactory() {
	    public View createTabContent(String tag){
	
	            return findViewById(R.id.realtabcontent);
	            }});
	    
	    //ADD ALL TAB TO TABHOST
        mTabHost.addTab(clash);
        mTabHost.addTab(clashtwitter);
        mTabHost.addTab(random);
        mTabHost.addTab(settings);
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
            mTabHost.getTabWidget().setShowDividers(TabWidget.SHOW_DIVIDER_NONE);
        // GoToFeed and the first onTabChanged rely on mCurrentTab naming a valid stack key.
        mCurrentTab = TAB_1_TAG;
    }

    public void hideTabHost()
    {
    	System.out.println("HIDE " + tabs);
    	// GONE rather than INVISIBLE gives the tab strip's space back to the content.
    	if (tabs != null)
    		tabs.setVisibility(View.GONE);
    }

    public void showTabHost()
    {
    	System.out.println("Show");
    	// The tab bar stays hidden while any fragment in the current stack is a ClashDetails or a
    	// Proposer.
    	for (int i = 0; i < mStacks.get(mCurrentTab).size(); i++)
    	{
    		Class tab_class = mStacks.get(mCurrentTab).get(i).getClass();
			if (tab_class == ClashDetails.class || tab_class == Proposer.class)
				return;
		}
    	if (tabs != null)
    		tabs.setVisibility(View.VISIBLE);
    }
    

    //ONBACKPRESSED TABBARFCT
    @Override
    public void onBackPressed() 
    {
    	((BaseFragment)mStacks.get(mCurrentTab).lastElement()).onBackPressed();
        // The top fragment has already run its own back handling on the line above. Then the
        // current tab steps back one fragment, or the activity closes.
        popFragments();
    }

   //POPFRAGMENTS TABBARFCT
    public void popFragments()
    {
    	System.out.println("mCurrentTab = " + mCurrentTab + " " + mStacks.get(mCurrentTab));
    	// With fewer than two fragments there is nothing to return to, so the activity finishes.
    	// Example: a size of 1 gives -1.
    	if ((mStacks.get(mCurrentTab).size() - 2) < 0)
    	{
    		finish();
    	}
    	else
    	{
	        // The fragment below the top is read before popping. With [Clashs, ClashDetails], f is
	        // Clashs, and ClashDetails is then removed.
	        Fragment f = mStacks.
	                        get(mCurrentTab).
	                        elementAt(mStacks.get(mCurrentTab).size() - 2);
	        
	        mStacks.get(mCurrentTab).pop();
	        FragmentManager manager = getSupportFragmentManager();
	        FragmentTransaction ft = manager.beginTransaction();
	        
	        // The reverse slide animation marks backward navigation, mirroring the forward one in
	        // pushFragments.
	        ft.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
	        ft.replace(R.id.realtabcontent,f);
	        
	        // Unlike pushFragments, this commit does not allow state loss.
	        ft.commit();
    	}
    }


    //SET INDICATOR TABBARFCT
    private TabHost.TabSpec setIndicator(Context ctx, TabHost.TabSpec spec, String title, int icon)
    {        
        // Builds each tab's indicator view from the tab_item layout, with a dark background, the
        // icon and the title.
        View v = LayoutInflater.from(ctx).inflate(R.layout.tab_item, null);
        v.setBackgroundColor(Color.rgb(37, 37, 37));
        Drawable myIcon = getResources().getDrawable(icon);
        ImageView img = (ImageView)v.findViewById(R.id.img_tabtxt);
        // Multiplying and adding white pushes every colour channel to its maximum, so the icon
        // becomes a white silhouette. changeTabColor then tints it white or grey.
        ColorFilter filter = new LightingColorFilter(Color.WHITE, Color.WHITE);
        myIcon.setColorFilter(filter);
        img.setImageDrawable(myIcon);
 
        TextView tabText = (TextView)v.findViewById(R.id.text);
        tabText.setText(title);

        return spec.setIndicator(v);                
    }
}
