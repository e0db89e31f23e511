/*
 * WebView that sizes itself to its HTML content and reports the measured height, using a blank
 * page as a sized placeholder. loadData reloads only when the HTML changes, clearing to a blank
 * page first. The client's onPageFinished pins the blank page to the stored height, or to 400 dp
 * when none is known. For real content it switches to WRAP_CONTENT and, while no height is stored,
 * measures after layout and reports index and height to the OnHeightSet listener.
 * setPlaceHolderHeight seeds the index and a known height.
 */
package clash.charles.clash.utils;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WrapContentWebView extends WebView {

    /**
     * Last HTML passed to loadData; the same string again skips the reload.
     */
    private String global_data;
    /**
     * Content height in px. 0 means unknown, which triggers measurement and the 400 dp
     * placeholder.
     */
    private int height;
    private OnHeightSet onHeightSetListener;
    /**
     * Caller-supplied position, echoed back through onHeightSet.
     */
    private int index;

    public WrapContentWebView(Context context) {
        super(context);
        init();
    }

    public WrapContentWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WrapContentWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @Override
    public void loadData(String data, String mimeType, String encoding) {
        if (global_data == null || !global_data.equals(data)) {
            global_data = data;
            // Stops the current load and blanks the view so old content doesn't stay visible.
            // clearView is deprecated from JELLY_BEAN_MR2 onward, so about:blank is loaded there
            // instead.
            stopLoading();
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                clearView();
            } else {
                loadUrl("about:blank");
            }
            super.loadData(data, mimeType, encoding);
        }
    }

    public void setOnHeightSet(OnHeightSet listener){
        onHeightSetListener = listener;
    }

    public int dpToPx(int dp) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Scales by the display density; at density 2 (320 dpi), 400 dp gives 800 px.
        int px = Math.round(dp * displayMetrics.density);
        return px;
    }

    private void init(){
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, final String url) {

                ViewGroup.LayoutParams params = getLayoutParams();
                // Finishing the blank page also lands here, so it is told apart from real content.
                if (!url.equals("about:blank")) {
                    params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    requestLayout();
                    invalidate();

                    if(height == 0) {
                        // Measure once the layout pass has run and report the resulting height
                        post(new Runnable() {
                            @Override
                            public void run() {
                                System.out.println(index+" : MeasuredHeight Webview : " + getHeight() + " for URL : " + url);
                                height = getHeight();
                                // Needs a listener set through setOnHeightSet. Storing the height
                                // means later loads neither re-measure nor report again.
                                onHeightSetListener.onHeightSet(index, height);
                            }
                        });
                    }
                } else {
                    // Blank page: reserve the known height, or a default one, as a placeholder
                    if(height != 0) {
                        System.out.println(index+" : MeasuredHeight placeHolder Webview : " + height);
                        params.height = height;
                    } else{
                        params.height = dpToPx(400);
                        System.out.println(index+" : MeasuredHeight placeHolder Webview : dpToPx(400)");
                    }
                    requestLayout();
                    invalidate();
                }

                super.onPageFinished(view, url);
            }
        });

    }

    /**
     * Passing 0 as the height forces a measurement on the next content load.
     */
    public void setPlaceHolderHeight(int height, int index){
        this.index = index;
        this.height = height;
    }

    public interface OnHeightSet{
        void onHeightSet(int index, int height);
    }
}
