/*
 * Shows a form that posts a comment on one clash, whose id arrives through the fragment arguments.
 * newInstance stores the id, onCreateView inflates the layout once and reuses it,
 * onActivityCreated wires the form and the character counters, and onResume reports the screen
 * view and installs the toolbar. send checks both fields, closes the screen and posts the comment.
 * It reports progress and outcome through the public delegate.
 */
package clash.charles.clash;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import clash.charles.clash.API.API_Clash;
import clash.charles.clash.delegates.ClashDetailsDelegate;
import clash.charles.clash.utils.BaseFragment;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import org.json.JSONException;
import org.json.JSONObject;

public class AddComment extends BaseFragment {
	private EditText username;
	private Button send;
	private EditText comment;
	private String id_clash;
	private Activity mActivity;
	/**
	 * Gets sendingMessage before the request and then messageSent or messageError; this class
	 * reads it but never assigns it, so a caller must set it before send runs.
	 */
	public ClashDetailsDelegate delegate;
	private Toolbar toolbar;
	private API_Clash shared;
	private TextView comment_count;
	private TextView username_count;
	private View rootView;
	private Context mContext;
	 private Tracker mTracker;

	@Override
	    public void onAttach(final Context context) {
	        super.onAttach(context);
	        mContext = context;
	    }
	
	/**
	 * The id travels in the argument Bundle under "id_clash", the same key onActivityCreated reads
	 * back.
	 */
	public static AddComment newInstance(String id_clash) {

		AddComment myFragment = new AddComment();
		
	    Bundle args = new Bundle();
	    args.putString("id_clash",id_clash); 
	    myFragment.setArguments(args);
	    
	    return myFragment;
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// The inflated view is kept across view recreations. A reused view is first detached from
		// its old parent, because Android will not add a view that already has a parent.
		if (rootView == null) {
		      rootView = inflater.inflate(R.layout.add_comment, container, false);
		}
		else if (rootView.getParent() != null) {
		    ((ViewGroup) rootView.getParent()).removeView(rootView);
		} 
		
		return rootView;
	}
	
	@Override
    public void onResume() {
        super.onResume();
        
        String cat = "Add comment";

        Log.i("Timenote", "Setting screen name: " + cat);
        mTracker.setScreenName(cat);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        
        // Looked up on each resume so the activity's support action bar points at this screen's
        // toolbar whenever it comes back to the front.
        toolbar = (Toolbar)rootView.findViewById(R.id.add_comment_bar);
        if (toolbar != null) {
            ((AppCompatActivity) mActivity).setSupportActionBar(toolbar);
            toolbar.setTitle(null);
            ImageButton back = (ImageButton)toolbar.findViewById(R.id.back);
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
        
	    mActivity = getActivity();
	    
	    // shared doubles as a first-setup flag. View lookups and listeners are attached only once,
	    // since rootView and these fields outlive a recreated view.
	    if(shared == null){
			if (getArguments() != null) {
			    this.id_clash = getArguments().getString("id_clash", null);
			}
			
			shared = Main.getApi();
			username = (EditText)rootView.findViewById(R.id.username);
			send = (Button)rootView.findViewById(R.id.send);
			comment = (EditText)rootView.findViewById(R.id.comment);
			comment_count = (TextView)rootView.findViewById(R.id.comment_count);
			username_count = (TextView)rootView.findViewById(R.id.username_count);
			
			send.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					send();
				}
			});
			
			username.addTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(Editable s) {}
				
				@Override
				public void beforeTextChanged(CharSequence s,
						int start, int count, int after) {}
				
				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					// Shows the current length against 30, so a 12-character name reads "12/30".
					// The counter only displays the number and blocks nothing.
					username_count.setText(username.getText().length()+"/30");
				}
			});
			
			comment.addTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(Editable s) {}
				
				
				@Override
				public void beforeTextChanged(CharSequence s,
						int start, int count, int after) {}
				
				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					comment_count.setText(comment.getText().length()+"/250");
				}
			});
	    }
	}
	
	public void send(){
		// Lengths of 5 or fewer are rejected, so both fields need at least 6 characters: "hello"
		// is refused while "hello!" passes.
		if(comment.getText().toString().length() <= 5){
			this.showError("Votre commentaire est trop court !");
		}else {
			if(username.getText().toString().length() <= 5){
				this.showError("Votre pseudo est trop court !");
			}else{
				// The form closes and the delegate hears of the pending message before the request
				// starts, so the result is reported only through the delegate callbacks.
				dismissKeyboard(mActivity);
				mActivity.onBackPressed();
				delegate.sendingMessage();
				shared.postCommentForClash(id_clash, comment.getText().toString(), username.getText().toString(), new API_Clash.SuccessfulBlock() {
		            public void success(JSONObject response) throws JSONException {
		            	// A reply whose success flag is false counts as an error; a reply without
		            	// that key makes getBoolean throw JSONException.
		            	boolean succeed = response.getBoolean("success");
		            	if(succeed){
		            		delegate.messageSent();
		            	}else {
							delegate.messageError();
						}
		            }
			      }, new API_Clash.FailedBlock() {
			    	  public void failed(Object response) {
		            	System.out.println("Error = " + response);
		            	delegate.messageError();
			          }
			   });
			}
		}
	}

}
