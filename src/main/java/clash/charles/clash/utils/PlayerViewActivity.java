/*
 * Plays a YouTube video in a WebView by loading its embed page, built from the video_id, start and
 * end extras, with autoplay on; the back button finishes the activity.
 */
package clash.charles.clash.utils;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import clash.charles.clash.R;

/**
 * Plays the YouTube video "video_id" through its embed page, from "start" to "end" seconds when
 * they are given.
 */
public class PlayerViewActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player_view);

        String url = "https://www.youtube.com/embed/" + getIntent().getStringExtra("video_id") + "?autoplay=1";
        // The extras are checked before being read, so a missing start or end leaves the video's
        // own start or end rather than 0.
        if (getIntent().hasExtra("start"))
            url += "&start=" + getIntent().getIntExtra("start", 0);
        if (getIntent().hasExtra("end"))
            url += "&end=" + getIntent().getIntExtra("end", 0);

        WebView webView = (WebView) findViewById(R.id.webView);
        // JavaScript is turned on for the embed page's player.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(url);

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
