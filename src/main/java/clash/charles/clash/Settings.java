/*
 * Builds the settings tab, with three switches for push alert types and buttons that open external
 * pages or an email chooser. The view is inflated once and reused. onActivityCreated looks up the
 * widgets and wires the listeners once per fragment instance. onResume logs a screen view and
 * syncs the switches from MUser.currentUser(). Each switch toggle sends an update through the
 * shared API_Clash. The toggle is kept and saved into MUser on success, and rolled back otherwise.
 */
package clash.charles.clash;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Switch;

import clash.charles.clash.API.API_Clash;
import clash.charles.clash.API.MUser;
import clash.charles.clash.utils.BaseFragment;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Settings extends BaseFragment 
{
	private Activity mActivity;
	private JSONArray mList = new JSONArray();
	private int global_page = 0;
	private View rootView;
	private Context mContext;
	private Button subscribe;
	private Button follow;
	private Button download;
	private RelativeLayout contact_us;
	private Switch alert_clash;
	private Switch alert_clash_twitter;
	private Switch alert_clash_timeline;
	/**
	 * Besides holding the API client, a null value here marks that the widgets and listeners have
	 * not yet been wired for this fragment instance.
	 */
	private API_Clash shared;
	private SharedPreferences preferences;
	private Tracker mTracker;
	
	@Override
	public void onAttach(Context context) 
	{
		super.onAttach(context);
		mContext = context;
	}
	
	public Settings()
	{
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		// The hosting activity keeps this fragment instance and swaps it in and out of the
		// container, so the first inflated view is reused instead of rebuilding the widgets and
		// listeners.
		if (rootView != null) 
		{
			// A view can have only one parent, so it is detached from the container it was last
			// shown in before being returned for the new one.
			if (rootView.getParent() != null) 
			{
				((ViewGroup) rootView.getParent()).removeView(rootView);
			}
			return rootView;
		}
		else
			rootView = inflater.inflate(R.layout.settings, container, false);

		
		return rootView;
	}
	
	public void onResume()
	{
		super.onResume();
		String name = "Settings";
	   	Log.i("Timenote", "Setting screen name: " + name);
	    // mTracker is set in onActivityCreated, which the fragment lifecycle runs before onResume,
	    // so it is not null here.
	    mTracker.setScreenName(name);
	    mTracker.send(new HitBuilders.ScreenViewBuilder().build());
	    
		// Runs on every resume so the switches match the stored user state. A setChecked that
		// changes a switch's state reaches the shared listener while the switch is clickable, so
		// that value is also sent to the server.
		checkSwitch();
	}
	
	public void checkSwitch()
	{
	    // The three preferences are strings "1" or "0", or null when never set.
	    String clash = MUser.currentUser().alertClash;
	    String clash_twitter = MUser.currentUser().alertClashTwitter;
	    String clash_timeline = MUser.currentUser().alertClashTimeline;
	    
		// Null counts as on for this switch: null → checked, "1" → checked, "0" → unchecked.
		if (clash == null || clash.equals("1"))
			alert_clash.setChecked(true);
		else
			alert_clash.setChecked(false);
		
		// This one defaults the other way. Null → unchecked, and anything except "0" → checked.
		if (clash_twitter != null && !clash_twitter.equals("0"))
			alert_clash_twitter.setChecked(true);
		else
			alert_clash_twitter.setChecked(false);
		
		// Same rule as alert_clash: null or "1" turns it on.
		if (clash_timeline == null || clash_timeline.equals("1"))
			alert_clash_timeline.setChecked(true);
		else
			alert_clash_timeline.setChecked(false);
	}
	
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// The application object is cast to Main to get its shared analytics tracker.
		Main application = (Main) getActivity().getApplication();
		mTracker = application.getDefaultTracker();
		mActivity = getActivity();
		// Runs only on the first attach of this instance, so listeners are not stacked when the
		// fragment comes back with the same rootView.
		if (shared == null)
		{
			preferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
			// A missing value leaves mList as the empty array. Malformed JSON prints the stack
			// trace and also keeps the empty array.
			String clashs = preferences.getString("clashs", null);
			if (clashs != null)
			{
				try 
				{
					mList = new JSONArray(clashs);
				} 
				catch (JSONException e) 
				{
					e.printStackTrace();
				}
			}
			shared = Main.getApi();
			subscribe = (Button) rootView.findViewById(R.id.follow_youtube);
			follow = (Button) rootView.findViewById(R.id.follow_twitter);
			download = (Button) rootView.findViewById(R.id.download);
			// Opens the store entry through the market: scheme, and falls back to the web store
			// page when no installed app handles that scheme.
			download.setOnClickListener(new View.OnClickListener() 
			{
	            @Override
	            public void onClick(View view)
	            {
	            	try 
	            	{
	        			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.otherapp")));
	        		} 
	        		catch (android.content.ActivityNotFoundException anfe) 
	        		{
	        			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.otherapp")));
	        		}
	            }
	         });
			contact_us = (RelativeLayout) rootView.findViewById(R.id.contact_us);
			alert_clash = (Switch) rootView.findViewById(R.id.clash_switch);	
			alert_clash_twitter = (Switch) rootView.findViewById(R.id.clash_twitter_switch);	
			alert_clash_timeline = (Switch) rootView.findViewById(R.id.clash_timeline_switch);
			subscribe.setOnClickListener(new View.OnClickListener() 
			{
				   // The same URL serves both attempts: first restricted to the YouTube app
				   // package, then as a plain view intent for any browser.
				   String url = "https://www.youtube.com/channel/UCexamplechannel00000000";
		            @Override
		            public void onClick(View view)
		            {
		            	try {
		            	    Intent i = new Intent(Intent.ACTION_VIEW);
		            	    // Pinning the package makes startActivity throw
		            	    // ActivityNotFoundException when the YouTube app is absent, which
		            	    // triggers the browser fallback.
		            	    i.setPackage("com.google.android.youtube");
		            	    i.setData(Uri.parse(url));
		            	    startActivity(i);
		            	} catch (ActivityNotFoundException e) {
		            	    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		            	    startActivity(browserIntent);
		            	}
		            }
		        });
			follow.setOnClickListener(new View.OnClickListener() 
			{
	            @Override
	            public void onClick(View view)
	            {
	            	try {
	            		// Any exception, not only a missing handler for the twitter: scheme,
	            		// switches to the web profile URL.
	            		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?screen_name=example_team"));
	            	    startActivity(intent);
	            	}  catch (Exception e) {
	            	    // no Twitter app, revert to browser
		                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/#!/example_team")));
	            	}
	            }
	         });
			contact_us.setOnClickListener(new View.OnClickListener() 
			{
	            @Override
	            public void onClick(View view)
	            {
	            	Intent i = new Intent(android.content.Intent.ACTION_SEND);
	            	// The message/rfc822 type narrows the chooser to apps that handle email.
	            	i.setType("message/rfc822");
	            	i.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"contact@team.example"});
	            	i.putExtra(android.content.Intent.EXTRA_SUBJECT, "Bonjour l'équipe Clash !");
	            	i.putExtra(android.content.Intent.EXTRA_TEXT, "Bonjour, ");
	            	try 
	            	{
	            	    // If no app can take the send intent, the exception is swallowed and the
	            	    // tap does nothing.
	            	    startActivity(Intent.createChooser(i, "Nous contacter"));
	            	} 
	            	catch (android.content.ActivityNotFoundException ex) 
	            	{
	            	    
	            	}
	            }
	         });
			
			// One listener serves all three switches and tells them apart by comparing buttonView
			// with the fields.
			CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
				        boolean isChecked) 
				{
					// Clickability doubles as an in-flight flag. It is cleared before the request,
					// so the setChecked rollback inside the callbacks re-enters here while still
					// unclickable and sends no second request.
					if (buttonView.isClickable())
					{
						// Server type codes are "1" for alert_clash, "2" for the Twitter alert,
						// and "3" for the timeline alert.
						String type = "1";
						if (buttonView == alert_clash)
							type = "1";
						else if (buttonView == alert_clash_twitter)
							type = "2";
						else if (buttonView == alert_clash_timeline)
							type = "3";
						 
						buttonView.setClickable(false);
						final boolean selected = buttonView.isChecked();
						// The checked state maps to the "1"/"0" strings that checkSwitch reads
						// back from MUser.
						final String value = selected ? "1" : "0";
						shared.updatePushPreferences(type, value, new API_Clash.SuccessfulBlock() 
							{		
								@Override
								public void success(JSONObject response) throws JSONException 
								{
									System.out.println("Success push = " + response);
									// getBoolean throws JSONException if "success" is missing. The
									// callback passes it on, and the switch then stays
									// unclickable.
									boolean status = response.getBoolean("success");
									if (status)
									{
										// The new value is written to the matching MUser field and
										// persisted only once the server confirms it, so the next
										// checkSwitch shows the confirmed state.
										if (buttonView == alert_clash)
											MUser.currentUser().alertClash = value;
										else if (buttonView == alert_clash_twitter)
											MUser.currentUser().alertClashTwitter = value;
										else if (buttonView == alert_clash_timeline)
											MUser.currentUser().alertClashTimeline = value;
										MUser.saveCurrentUser();
									}
									else
									{
										// On a refused update the switch returns to its previous
										// state (!selected). Because it is still unclickable, that
										// change sends nothing.
										buttonView.setChecked(!selected);
									}
									buttonView.setClickable(true);
								}
							}, new API_Clash.FailedBlock() {
								
								@Override
								public void failed(Object response) 
								{
									System.out.println("Error push = " + response);
									// A failed request rolls back the same way and re-enables the
									// switch.
									buttonView.setChecked(!selected);
									buttonView.setClickable(true);
								}
							});
					}
				}
			};
			// All three share the instance above, so the type codes and MUser fields are chosen
			// inside it.
			alert_clash.setOnCheckedChangeListener(listener);
			alert_clash_twitter.setOnCheckedChangeListener(listener);
			alert_clash_timeline.setOnCheckedChangeListener(listener);
		}
	}
}
