/*
 * Shows a live-scores web page in a WebView inside a swipe-to-refresh layout, with a progress bar.
 * onCreate runs its setup steps in order: views are looked up before the refresh layout and
 * WebView are configured, and the page loads last. The WebViewClient toggles the progress bar and
 * the refresh indicator from page start to page finish, while the chrome client feeds the progress
 * value. Back presses walk the WebView history before leaving, and the lifecycle methods pause,
 * resume and destroy the WebView together with the activity.
 */
package com.welderex.somalitv1;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class HistroActivity extends AppCompatActivity {

    private static final String LIVE_SCORES_URL = "https://scores.example/freescore.html";

    private WebView webView;
    private ProgressBar progressBar;
    private SwipeRefreshLayout swipeRefreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_histro);

        setupStatusBar();
        initViews();
        setupRefreshLayout();
        setupWebView();
        loadWebPage();
    }

    /**
     * The light-status-bar flag switches the status bar icons to dark so they stay visible on the
     * white bar.
     */
    private void setupStatusBar() {
        getWindow().setStatusBarColor(Color.WHITE);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        );
    }

    private void initViews() {
        webView = findViewById(R.id.webView);
        progressBar = findViewById(R.id.progressBar);
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
    }

    /**
     * Setup swipe-to-refresh functionality
     */
    private void setupRefreshLayout() {
        // Set refresh colors for better visibility
        swipeRefreshLayout.setColorSchemeColors(
                Color.parseColor("#FF5722"),
                Color.parseColor("#4CAF50"),
                Color.parseColor("#2196F3")
        );

        // A swipe reloads the page, a finished one too.
        swipeRefreshLayout.setOnRefreshListener(() -> webView.reload());
    }

    /**
     * JavaScript and DOM storage are on for the page's scripts. Overview mode with a wide viewport
     * zooms the page out to fit the screen width.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView() {
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);

        webView.setBackgroundColor(Color.WHITE);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The refresh indicator shows while the page loads and hides in onPageFinished.
                progressBar.setVisibility(View.VISIBLE);
                // onPageStarted fires for every navigation, including links tapped inside the
                // page, so the refresh indicator also appears then, not only after a swipe.
                swipeRefreshLayout.setRefreshing(true);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
                swipeRefreshLayout.setRefreshing(false);
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // newProgress runs from 0 to 100 for the page currently loading.
                progressBar.setProgress(newProgress);
            }
        });

        webView.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
    }

    private void loadWebPage() {
        webView.loadUrl(LIVE_SCORES_URL);
    }

    @Override
    public void onBackPressed() {
        // Back first steps through pages visited inside the WebView. Only when there is no history
        // does the activity close, with a fade.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }

    @Override
    protected void onPause() {
        // Pauses the page's work while the activity is in the background. onResume restarts it
        // after the activity resumes.
        webView.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        webView.onResume();
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            // Releases the WebView before the activity's own teardown.
            webView.destroy();
        }
        super.onDestroy();
    }
}
