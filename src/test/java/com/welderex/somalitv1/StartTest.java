/*
 * Checks where MainActivity sends the user at each subscription stage: no login leads to
 * AuthActivity, an unpaid number to ExpiredActivity, and a paid number keeps MainActivity open
 * with account and scores buttons. The second test stops the stub server so the status request
 * fails.
 */
package com.welderex.somalitv1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;

import org.junit.Test;

import stub.StubServer;

public class StartTest extends StubTest {

    /**
     * Starts MainActivity and returns the first activity it opens, with permission requests
     * skipped by next.
     */
    private Intent launch() {
        return next(start(MainActivity.class, null));
    }

    @Test
    public void routesByTheSubscription() {
        assertEquals(AuthActivity.class.getName(), launch().getComponent().getClassName());

        login("+252611234567");
        assertEquals(ExpiredActivity.class.getName(), launch().getComponent().getClassName());

        // The stub strips '+', so this digits-only number matches the one logged in.
        StubServer.markPaid("252611234567", "Monthly", 30);
        MainActivity main = start(MainActivity.class, null);
        waitFor(() -> main.findViewById(R.id.btnAccount) != null);
        assertFalse(main.isFinishing());
        main.findViewById(R.id.btnAccount).performClick();
        assertEquals(ActiveActivity.class.getName(), next(main).getComponent().getClassName());
        main.findViewById(R.id.btnScores).performClick();
        assertEquals(HistroActivity.class.getName(), next(main).getComponent().getClassName());
    }

    @Test
    public void routesByTheStoredStatusOnANetworkError() {
        StubServer.markPaid("252611234567", "Monthly", 30);
        login("+252611234567");
        // The server is restarted by StubTest's @After, so later tests still reach it.
        StubServer.stop();
        MainActivity main = start(MainActivity.class, null);
        waitFor(() -> main.findViewById(R.id.btnAccount) != null);
    }
}
