/*
 * A form screen for sending a message about the clash whose id is passed through newInstance.
 * Unlike Proposer, it closes itself as soon as the text passes the length check, and reports the
 * start and the outcome of the request to delegate, which must be set before send runs. The clash
 * id is read from the arguments once, in onActivityCreated.
 */
package clash.charles.clash;

import android.app.Activity;
import android.os.Bundle;
import android.widget.EditText;

import clash.charles.clash.API.API_Clash;
import clash.charles.clash.delegates.ClashDetailsDelegate;
import clash.charles.clash.utils.PictureFragment;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for sending a message about one clash, with an optional picture. The outcome is reported
 * to delegate.
 */
public class SendMessage extends PictureFragment {
    private Activity mActivity;
    private API_Clash shared;
    private String id_clash;
    private EditText text;
    public ClashDetailsDelegate delegate;

    public static SendMessage newInstance(String id_clash) {
        SendMessage myFragment = new SendMessage();
        Bundle args = new Bundle();
        // The id travels in the arguments, not a field, so it is read back in onActivityCreated.
        args.putString("id_clash", id_clash);
        myFragment.setArguments(args);
        return myFragment;
    }

    public SendMessage() {
        super(R.layout.send_message);
    }

    @Override
    public void onResume() {
        super.onResume();
        showScreen("Send message", R.id.send_message_bar);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mActivity = getActivity();

        if (shared == null) {
            // Without arguments id_clash stays null.
            if (getArguments() != null) {
                id_clash = getArguments().getString("id_clash", null);
            }
            shared = Main.getApi();
            text = (EditText) rootView.findViewById(R.id.text);
        }
    }

    @Override
    public void send() {
        // Only the length is checked: five characters or fewer are refused, and spaces count.
        if (text.getText().toString().length() <= 5) {
            showError("Votre message est trop court !");
        } else {
            dismissKeyboard(mActivity);
            // The screen is gone before the reply comes, so the delegate is told first that
            // sending has started and later which way it ended.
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
