package clash.charles.clash;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import clash.charles.clash.API.API_Clash;
import clash.charles.clash.delegates.ClashDetailsDelegate;
import clash.charles.clash.utils.PictureFragment;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for sending a message about one clash, with an optional picture. The outcome is reported
 * to delegate.
 */
public class SendMessage extends PictureFragment {
    private View rootView;
    private Activity mActivity;
    private API_Clash shared;
    private Tracker mTracker;
    private String id_clash;
    private EditText text;
    public ClashDetailsDelegate delegate;

    public static SendMessage newInstance(String id_clash) {
        SendMessage myFragment = new SendMessage();
        Bundle args = new Bundle();
        args.putString("id_clash", id_clash);
        myFragment.setArguments(args);
        return myFragment;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.send_message, container, false);
        } else if (container != null) {
            container.removeView(rootView);
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        String name = "Send message";
        Log.i("Timenote", "Setting screen name: " + name);
        mTracker.setScreenName(name);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.send_message_bar);
        ((AppCompatActivity) mActivity).setSupportActionBar(toolbar);
        toolbar.setTitle(null);
        toolbar.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.onBackPressed();
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mTracker = ((Main) getActivity().getApplication()).getDefaultTracker();
        mActivity = getActivity();

        if (shared == null) {
            if (getArguments() != null) {
                id_clash = getArguments().getString("id_clash", null);
            }
            shared = Main.getApi();
            text = (EditText) rootView.findViewById(R.id.text);
            rootView.findViewById(R.id.picture).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    pickPicture();
                }
            });
            rootView.findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    send();
                }
            });
        }
    }

    public void send() {
        if (text.getText().toString().length() <= 5) {
            showError("Votre message est trop court !");
        } else {
            dismissKeyboard(mActivity);
            mActivity.onBackPressed();
            delegate.sendingMessage();
            shared.sendMessageForClash(id_clash, text.getText().toString(), images, new API_Clash.SuccessfulBlock() {
                public void success(JSONObject response) throws JSONException {
                    if (response.getBoolean("success")) {
                        delegate.messageSent();
                    } else {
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
