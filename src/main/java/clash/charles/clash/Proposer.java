/*
 * A form screen for proposing a clash, built on PictureFragment, which supplies the kept view, the
 * picture picker and the send button. onActivityCreated binds the API and the three text fields
 * once, and onResume hides the tab bar and sets up the toolbar through showScreen. send checks the
 * input, then posts the story, both names and the picked images, and reacts to the reply through
 * the two callbacks.
 */
package clash.charles.clash;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.widget.EditText;

import clash.charles.clash.API.API_Clash;
import clash.charles.clash.utils.PictureFragment;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for proposing a clash: the two people, the story and optional pictures.
 */
public class Proposer extends PictureFragment {
    private Activity mActivity;
    private API_Clash shared;
    private EditText person1;
    private EditText person2;
    private EditText text;

    public Proposer() {
        super(R.layout.proposer);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The tab bar stays hidden for as long as this screen is showing.
        ((Main) mActivity.getApplication()).tabBar.hideTabHost();
        showScreen("Proposer", R.id.proposer_bar);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mActivity = getActivity();

        // The guard keeps the lookups to the first call: the inflated view is kept, so later calls
        // would find the same fields anyway.
        if (shared == null) {
            shared = Main.getApi();
            person1 = (EditText) rootView.findViewById(R.id.person1);
            person2 = (EditText) rootView.findViewById(R.id.person2);
            text = (EditText) rootView.findViewById(R.id.text);
        }
    }

    @Override
    public void send() {
        // The names are trimmed, so "  " counts as empty, but the story is not: "abcde" (5
        // characters) is refused while "abcdef" passes, and spaces count towards its length.
        if (person1.getText().toString().trim().length() == 0 || person2.getText().toString().trim().length() == 0) {
            showError("Indiquez les deux personnes du clash !");
        } else if (text.getText().toString().length() <= 5) {
            showError("Votre description est trop courte !");
        } else {
            dismissKeyboard(mActivity);
            shared.proposeClashWithText(text.getText().toString(), person1.getText().toString(),
                    person2.getText().toString(), images, new API_Clash.SuccessfulBlock() {
                public void success(JSONObject response) throws JSONException {
                    if (response.getBoolean("success")) {
                        // The form is closed first, then the thanks dialog is built on the
                        // activity, so it appears over the screen underneath.
                        mActivity.onBackPressed();
                        new AlertDialog.Builder(mActivity)
                                .setMessage("Merci ! Votre proposition a bien été envoyée.")
                                .setPositiveButton("Ok", null).show();
                    } else {
                        showError("Une erreur est survenue, réessayez.");
                    }
                }
            }, new API_Clash.FailedBlock() {
                // A failed request gets the same message as a refused one; nothing is cleared, so
                // the typed text and pictures are still there for a retry.
                public void failed(Object response) {
                    System.out.println("Error = " + response);
                    showError("Une erreur est survenue, réessayez.");
                }
            });
        }
    }
}
