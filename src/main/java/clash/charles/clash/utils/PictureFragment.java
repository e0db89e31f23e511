package clash.charles.clash.utils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import clash.charles.clash.Main;
import clash.charles.clash.R;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * A form screen that can join pictures picked with the system picker, kept as JPEG bytes. The
 * picker is started from the activity, whose onActivityResult hands the result to the top fragment
 * of the current tab.
 */
public abstract class PictureFragment extends BaseFragment {

    private static final int PICK_PICTURE = 1;

    private final int layout;
    protected View rootView;
    protected ArrayList<byte[]> images = new ArrayList<>();

    protected PictureFragment(int layout) {
        this.layout = layout;
    }

    public abstract void send();

    /**
     * The view is inflated once and kept, so typed text and picked pictures survive while the
     * screen is in the stack.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(layout, container, false);
        } else if (rootView.getParent() != null) {
            ((ViewGroup) rootView.getParent()).removeView(rootView);
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getView().findViewById(R.id.picture).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickPicture();
            }
        });
        getView().findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                send();
            }
        });
    }

    /**
     * Sends the screen name through the tracker and makes the screen's toolbar the action bar, its
     * back button closing the screen.
     */
    protected void showScreen(String name, int toolbarId) {
        final Activity activity = getActivity();
        Log.i("Timenote", "Setting screen name: " + name);
        Tracker tracker = ((Main) activity.getApplication()).getDefaultTracker();
        tracker.setScreenName(name);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

        Toolbar toolbar = (Toolbar) getView().findViewById(toolbarId);
        ((AppCompatActivity) activity).setSupportActionBar(toolbar);
        toolbar.setTitle(null);
        toolbar.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onBackPressed();
            }
        });
    }

    public void pickPicture() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        getActivity().startActivityForResult(Intent.createChooser(intent, "Choisir une photo"), PICK_PICTURE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != PICK_PICTURE || resultCode != Activity.RESULT_OK || data == null || data.getData() == null)
            return;
        try (InputStream in = getActivity().getContentResolver().openInputStream(data.getData())) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
            images.add(jpeg.toByteArray());
        } catch (Exception e) {
            e.printStackTrace();
            showError("Impossible de lire cette photo.");
        }
    }
}
