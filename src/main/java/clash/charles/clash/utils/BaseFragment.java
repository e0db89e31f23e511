/*
 * Support-library fragment base class with helpers for subclasses: a back-press hook that does
 * nothing, stdout logging of activity and permission results, a one-button error dialog, and
 * soft-keyboard dismissal.
 */
package clash.charles.clash.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.inputmethod.InputMethodManager;

public class BaseFragment extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Not a Fragment override, so it runs only when something calls it explicitly; subclasses
     * override it to react.
     */
    public void onBackPressed() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only logs; the result is not acted on unless a subclass overrides this.
        System.out.println("ACTIVITY RESULT BASE FRAGMENT "+requestCode+" "+resultCode);
    }

    @Override
    public void onRequestPermissionsResult(int permsRequestCode, String[] permissions, int[] grantResults){
        System.out.println("ACTIVITY RESULT BASE FRAGMENT");
    }

    /**
     * Shows a modal alert whose Ok button only dismisses it. getActivity() supplies the context,
     * so the fragment must be attached.
     */
    public void showError(String str){
         AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
         builder.setMessage(str)
               .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {}
               });
         AlertDialog dialog = builder.create();
         dialog.show();
    }

    protected void dismissKeyboard(Activity act) {
        // Each link is checked, so a detached fragment or an activity without a window skips
        // hiding instead of throwing.
        if(act != null && act.getWindow() != null && act.getWindow().getDecorView() != null) 
        {
            InputMethodManager
                    imm =
                            (InputMethodManager) act.getSystemService(
                                    Context.INPUT_METHOD_SERVICE);

            // Flag 0 hides the keyboard whether it was opened implicitly or explicitly.
            imm.hideSoftInputFromWindow(act.getWindow().getDecorView().getWindowToken(), 0);
        }
    }
}
