/*
 * Tests login through AuthActivity, session refresh through AuthManager.checkUserStatus, and the
 * ActiveActivity account screen, all against StubServer. The tests use StubTest's context and its
 * start, next, login and waitFor helpers. typeNumber fills the login form with country code 252,
 * and error reads the message shown on the phone field.
 */
package com.welderex.somalitv1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.hbb20.CountryCodePicker;

import org.junit.Test;

import stub.StubServer;

public class AccountTest extends StubTest {

    /**
     * Picks country code 252 before typing, so the login combines it with the local digits.
     */
    private AuthActivity typeNumber(String number) {
        AuthActivity auth = start(AuthActivity.class, null);
        ((CountryCodePicker) auth.findViewById(R.id.countryCodePicker)).setCountryForPhoneCode(252);
        ((EditText) auth.findViewById(R.id.editPhone)).setText(number);
        // The click starts the login; server answers arrive later, so callers use waitFor for
        // them.
        auth.findViewById(R.id.btnLogin).performClick();
        return auth;
    }

    private static String error(AuthActivity auth) {
        CharSequence error = ((TextInputLayout) auth.findViewById(R.id.phoneInputLayout)).getError();
        // Returns null when the field shows no error, so callers can test for its absence.
        return error == null ? null : error.toString();
    }

    @Test
    public void loginStoresTheSessionAndOpensMain() {
        // With code 252 and digits 611234567, the session phone becomes "+252611234567". No
        // payment is marked, so the stored status is "expired".
        AuthActivity auth = typeNumber("611234567");
        assertEquals(MainActivity.class.getName(), next(auth).getComponent().getClassName());
        assertEquals("+252611234567", AuthManager.getPhone(context));
        assertEquals("expired", AuthManager.getUserStatus(context));
    }

    @Test
    public void badNumbersAndErrorsShowOnTheField() {
        // Six digits fail the check before any request: the field shows the message and the button
        // stays enabled for a retry.
        AuthActivity auth = typeNumber("123456");
        assertEquals("Please enter a valid phone number", error(auth));
        assertTrue(auth.findViewById(R.id.btnLogin).isEnabled());

        // This number gets past the form and is refused by the server, so the error comes
        // asynchronously.
        AuthActivity refused = typeNumber("61ab567");
        waitFor(() -> "Invalid number or not registered.".equals(error(refused)));

        // With the stub stopped the request fails, the field shows a message starting with
        // "Network error", and no phone is stored.
        StubServer.stop();
        AuthActivity offline = typeNumber("611234567");
        waitFor(() -> error(offline) != null && error(offline).startsWith("Network error"));
        assertNull(AuthManager.getPhone(context));
    }

    @Test
    public void checkUserStatusRefreshesTheSession() {
        String[] status = {null};
        AuthManager.AuthCallback callback = new AuthManager.AuthCallback() {
            @Override public void onSuccess(String s) { status[0] = s; }
            @Override public void onError(String message) { status[0] = message; }
        };
        AuthManager.checkUserStatus(context, callback);
        // Nobody is logged in, and "guest" is read without waitFor, so the callback runs before
        // checkUserStatus returns.
        assertEquals("guest", status[0]);

        login("+252611234567");
        // Marks a 30-day Monthly payment, which the next check copies into the session: status,
        // days left, package, expiry and update time.
        StubServer.markPaid("252611234567", "Monthly", 30);
        status[0] = null;
        AuthManager.checkUserStatus(context, callback);
        waitFor(() -> status[0] != null);
        assertEquals("active", status[0]);
        assertEquals("active", AuthManager.getUserStatus(context));
        assertEquals(30, AuthManager.getRemainingDays(context));
        assertEquals("Monthly", AuthManager.getLastPackage(context));
        // The expiry is stored as an ISO-8601 UTC timestamp such as "2030-01-31T00:00:00Z".
        assertTrue(AuthManager.getExpiresAt(context).matches("\\d{4}-\\d\\d-\\d\\dT.*Z"));
        assertTrue(AuthManager.getLastExpirationUpdate(context) != null);

        // Writes a malformed phone straight into the "user_session" preferences. The server then
        // answers "guest", and that status is stored too.
        context.getSharedPreferences("user_session", Context.MODE_PRIVATE).edit().putString("phone", "+25261ab").commit();
        status[0] = null;
        AuthManager.checkUserStatus(context, callback);
        waitFor(() -> status[0] != null);
        assertEquals("guest", status[0]);
        assertEquals("guest", AuthManager.getUserStatus(context));

        // After logout the session reports not logged in and has no phone.
        AuthManager.logout(context);
        assertFalse(AuthManager.isLoggedIn(context));
        assertNull(AuthManager.getPhone(context));
    }

    @Test
    public void accountScreenShowsTheSubscriptionAndHistory() {
        StubServer.markPaid("252611234567", "Monthly", 30);
        login("+252611234567");
        // Seeds two history entries in the format WatchHistory reads, so the continue-watching row
        // should show two cards.
        context.getSharedPreferences("watch_history", Context.MODE_PRIVATE).edit()
                .putString("history", "[{\"title\":\"Film A\"},{\"title\":\"Film B\"}]").commit();
        ActiveActivity account = start(ActiveActivity.class, null);

        assertEquals("+252611234567", text(account, R.id.txtPhoneNumber));
        assertTrue(text(account, R.id.txtExpiryDate).matches("Expires: \\d\\d [A-Z][a-z]{2} \\d{4}"));
        assertEquals("30 days left", text(account, R.id.txtRemainingDays));
        TextView status = account.findViewById(R.id.txtAccountStatus);
        assertEquals("lasoo xirrir 600000000", status.getText().toString());
        assertEquals(account.getColor(R.color.green_active), status.getCurrentTextColor());

        RecyclerView row = account.findViewById(R.id.continueWatchingRecycler);
        assertEquals(2, row.getAdapter().getItemCount());
        View card = row.getChildAt(0);
        assertEquals("Film A", ((TextView) card.findViewById(R.id.movieTitle)).getText().toString());
        float density = account.getResources().getDisplayMetrics().density;
        int screen = account.getResources().getDisplayMetrics().widthPixels;
        // Each card is half the screen width minus 16dp. For example, 1080 px at density 2.625
        // gives 540 - 42 = 498 px.
        assertEquals(screen / 2 - (int) (16 * density), card.getLayoutParams().width);

        AuthManager.logout(context);
        // This number has no payment marked, so the screen shows zero days, the no-subscription
        // text and the red status colour.
        login("+252611234568");
        ActiveActivity expired = start(ActiveActivity.class, null);
        assertEquals("0 days left", text(expired, R.id.txtRemainingDays));
        assertEquals("No active subscription", text(expired, R.id.txtExpiryDate));
        assertEquals(expired.getColor(android.R.color.holo_red_light),
                ((TextView) expired.findViewById(R.id.txtAccountStatus)).getCurrentTextColor());
    }

    /**
     * Package-visible, so ExpiredTest and PaymentTest reuse it to read a TextView's text.
     */
    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
