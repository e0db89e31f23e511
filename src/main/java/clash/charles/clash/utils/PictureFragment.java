package clash.charles.clash.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.inputmethod.InputMethodManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * A form screen that can join pictures picked with the system picker, kept as JPEG bytes. The
 * picker is started from the activity, whose onActivityResult hands the result to the top fragment
 * of the current tab.
 */
public class PictureFragment extends BaseFragment {

    private static final int PICK_PICTURE = 1;

    protected ArrayList<byte[]> images = new ArrayList<>();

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

    public void showError(String str) {
        new AlertDialog.Builder(getActivity())
                .setMessage(str)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {}
                })
                .create().show();
    }

    protected void dismissKeyboard(Activity act) {
        InputMethodManager imm = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(act.getWindow().getDecorView().getWindowToken(), 0);
    }
}
