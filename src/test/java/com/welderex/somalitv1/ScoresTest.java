/*
 * Tests HistroActivity's web page: the loaded URL with JavaScript and DOM storage on, progress
 * shown in the bar, pull-to-refresh reloading, and Back walking the page history before it closes
 * the screen. The class also checks the app's notification channel and DownloadManager's register
 * of work ids. It runs under Robolectric directly, without StubTest or the stub server.
 */
package com.welderex.somalitv1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ScoresTest {

    /**
     * Dispatches one single-pointer touch at x = 100, using the current uptime as both down and
     * event time.
     */
    private static void touch(SwipeRefreshLayout layout, int action, float y) {
        long now = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 100, y, 0));
    }

    @Test
    public void scoresPageLoadsRefreshesAndWalksBack() throws Exception {
        HistroActivity scores = Robolectric.buildActivity(HistroActivity.class).setup().get();
        WebView web = scores.findViewById(R.id.webView);
        ShadowWebView page = shadowOf(web);
        assertEquals("https://scores.example/freescore.html", page.getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertTrue(web.getSettings().getDomStorageEnabled());

        ProgressBar bar = scores.findViewById(R.id.progressBar);
        // The page's WebChromeClient forwards the reported progress to the bar.
        page.getWebChromeClient().onProgressChanged(web, 40);
        assertEquals(40, bar.getProgress());
        page.getWebViewClient().onPageFinished(web, page.getLastLoadedUrl());

        SwipeRefreshLayout swipe = scores.findViewById(R.id.swipeRefreshLayout);
        // Drags 1500 px down in 50 px steps, well past the distance needed to trigger a refresh.
        touch(swipe, MotionEvent.ACTION_DOWN, 10);
        for (int y = 50; y <= 1500; y += 50) touch(swipe, MotionEvent.ACTION_MOVE, y);
        touch(swipe, MotionEvent.ACTION_UP, 1500);
        assertTrue(swipe.isRefreshing());
        // The layout calls its listener when the indicator's animation ends, which needs drawing.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // Refreshing reloads the WebView exactly once.
        assertEquals(1, page.getReloadInvocations());

        // While the WebView can go back, Back walks its history and keeps the screen. Once it
        // cannot, Back finishes the activity.
        page.setCanGoBack(true);
        scores.onBackPressed();
        assertEquals(1, page.getGoBackInvocations());
        assertFalse(scores.isFinishing());
        page.setCanGoBack(false);
        scores.onBackPressed();
        assertTrue(scores.isFinishing());
    }

    @Test
    public void applicationCreatesTheNotificationChannel() {
        // The application creates this channel at startup with high importance; the test only
        // reads it back.
        NotificationChannel channel = RuntimeEnvironment.getApplication()
                .getSystemService(NotificationManager.class).getNotificationChannel("default_channel_id");
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
    }

    @Test
    public void downloadsRegisterTracksWorkIds() {
        // add records the work id under the movie key, and remove clears both the downloading flag
        // and the id.
        DownloadManager.add("movie1", "work1");
        assertTrue(DownloadManager.isDownloading("movie1"));
        assertEquals("work1", DownloadManager.getWorkId("movie1"));
        DownloadManager.remove("movie1");
        assertFalse(DownloadManager.isDownloading("movie1"));
        assertNull(DownloadManager.getWorkId("movie1"));
    }
}
