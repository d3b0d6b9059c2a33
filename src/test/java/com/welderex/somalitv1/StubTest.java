package com.welderex.somalitv1;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import stub.StubServer;

/** Starts the stubs/ server for the tests that reach it, and waits on the app's callbacks. */
@RunWith(RobolectricTestRunner.class)
public abstract class StubTest {
    final Context context = RuntimeEnvironment.getApplication();
    private String plans;

    @Before
    public void startServer() throws Exception {
        StubServer.start();
        StubServer.clearPaid();
        plans = StubServer.plans;
    }

    @After
    public void resetServer() throws Exception {
        StubServer.plans = plans;
        StubServer.start();
    }

    /** Runs the main looper until the condition holds, as the app's network callbacks arrive. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Logs in through AuthManager and waits for its answer. */
    void login(String phone) {
        boolean[] done = {false};
        AuthManager.loginUser(context, phone, new AuthManager.AuthCallback() {
            @Override public void onSuccess(String status) { done[0] = true; }
            @Override public void onError(String message) { done[0] = true; }
        });
        waitFor(() -> done[0]);
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The next activity the given one started, waiting for it; permission requests are passed over. */
    static Intent next(Activity activity) {
        Intent[] next = {null};
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null
                && !"android.content.pm.action.REQUEST_PERMISSIONS".equals(next[0].getAction()));
        return next[0];
    }
}
