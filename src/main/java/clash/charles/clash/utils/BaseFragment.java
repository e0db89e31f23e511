package clash.charles.clash.utils;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Does nothing here; subclasses override it to handle back presses.
     */
    public void onBackPressed() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results and permission outcomes are only logged here; subclasses override to act on
        // them.
        System.out.println("ACTIVITY RESULT BASE FRAGMENT "+requestCode+" "+resultCode);
    }

    @Override
    public void onRequestPermissionsResult(int permsRequestCode, String[] permissions, int[] grantResults){
        System.out.println("ACTIVITY RESULT BASE FRAGMENT");
    }
}
