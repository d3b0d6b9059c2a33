/*
 * Tests ExpiredActivity, which loads three plans from StubServer into cards in planContainer. Each
 * card is labelled for the logged-in number's country, and a tap routes to the payment screen for
 * that country. plans logs in and waits for the cards, label reads a card's price button, and tap
 * presses the first card. The tests also cover retries after a failed plans request and the notice
 * audio player's lifecycle.
 */
package com.welderex.somalitv1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.media3.common.Player;
import androidx.media3.ui.PlayerControlView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import stub.StubServer;

public class ExpiredTest extends StubTest {

    private ExpiredActivity plans(String phone) {
        login(phone);
        ExpiredActivity expired = start(ExpiredActivity.class, null);
        // The plans arrive asynchronously, so the test waits until all three cards exist before
        // reading them.
        waitFor(() -> cards(expired).getChildCount() == 3);
        return expired;
    }

    private static LinearLayout cards(ExpiredActivity expired) {
        return expired.findViewById(R.id.planContainer);
    }

    private static String label(ExpiredActivity expired, int card) {
        return ((TextView) cards(expired).getChildAt(card).findViewById(R.id.planPriceBtn)).getText().toString();
    }

    /** Taps the first plan (Weekly, 1.15) and returns what it opened. */
    private static Intent tap(ExpiredActivity expired) {
        cards(expired).getChildAt(0).findViewById(R.id.planPriceBtn).performClick();
        return next(expired);
    }

    @Test
    public void plansBecomeCardsLabelledPerCountry() {
        ExpiredActivity somali = plans("+252611234567");
        assertEquals("Weekly", ((TextView) cards(somali).getChildAt(0).findViewById(R.id.planTitle)).getText().toString());
        assertEquals("7 days", ((TextView) cards(somali).getChildAt(0).findViewById(R.id.planDetails)).getText().toString());
        // A +252 number gets a dollar price with the Somali call to action. A +251 number gets the
        // price in Ebir with "Pay Now".
        assertEquals("$1.15 - Hada Dalbo", label(somali, 0));
        assertEquals("$5 - Hada Dalbo", label(somali, 1));
        assertEquals("₣230 Ebir - Pay Now", label(plans("+251911234567"), 0));

        // With the plans' "automatic" flag set to true, the +252 label switches to "Pay Now".
        StubServer.plans = StubServer.plans.replace("\"automatic\": false", "\"automatic\": true");
        assertEquals("$1.15 - Pay Now", label(plans("+252611234567"), 0));
    }

    @Test
    public void aTapRoutesThePaymentByCountry() {
        // A +252 number goes to SuumaMemberApi with the plan, the price, the phone without its "+"
        // and currency USD.
        Intent suuma = tap(plans("+252611234567"));
        assertEquals(SuumaMemberApi.class.getName(), suuma.getComponent().getClassName());
        assertEquals("Weekly", suuma.getStringExtra("planName"));
        assertEquals("1.15", suuma.getStringExtra("price"));
        assertEquals("252611234567", suuma.getStringExtra("phone_number"));
        assertEquals("USD", suuma.getStringExtra("currency"));

        Intent djibouti = tap(plans("+25377123456"));
        assertEquals(Payment.class.getName(), djibouti.getComponent().getClassName());
        assertEquals("1.15", djibouti.getStringExtra("price"));

        // A +251 number goes to Payment2, which reads the plan under "plan". The price becomes 230
        // in ETB.
        Intent ethiopia = tap(plans("+251911234567"));
        assertEquals(Payment2.class.getName(), ethiopia.getComponent().getClassName());
        assertEquals("Weekly", ethiopia.getStringExtra("plan"));
        assertEquals("230", ethiopia.getStringExtra("price"));
        assertEquals("ETB", ethiopia.getStringExtra("currency"));

        // A number from any other country opens an ACTION_VIEW chat link whose text names the
        // plan, the price and the caller's number.
        Intent other = tap(plans("+14155550123"));
        assertEquals(Intent.ACTION_VIEW, other.getAction());
        assertEquals("https://wa.me/252610000001?text=Waxaan%20rabaa%20xirmada%20Weekly%20oo%20ah%20%241.15"
                + "%2C%20numberkeyga%20waa%20%2B14155550123", other.getDataString());

        // With "automatic" true, a +251 tap skips Payment2 and opens the payment page URL
        // directly.
        StubServer.plans = StubServer.plans.replace("\"automatic\": false", "\"automatic\": true");
        Intent automatic = tap(plans("+251911234567"));
        assertEquals("https://pay-portal.example/pay?number=251911234567&package=Weekly", automatic.getDataString());
    }

    @Test
    public void paymentScreensOpenThePaymentPage() {
        // Builds Payment2 directly with its extras: the details show plan, price with currency,
        // and number on three lines.
        Intent intent = new Intent().putExtra("plan", "Weekly").putExtra("price", "230")
                .putExtra("phone_number", "251911234567").putExtra("currency", "ETB");
        Payment2 payment = start(Payment2.class, intent);
        assertEquals("Weekly\n230 ETB\n251911234567", AccountTest.text(payment, R.id.paymentDetails));
        payment.findViewById(R.id.btnPay).performClick();
        assertEquals("https://pay-portal.example/pay?number=251911234567&package=Weekly", next(payment).getDataString());
    }

    @Test
    public void networkErrorsRetryAndBadPlansShowParseError() {
        // A null plans body makes the request fail, so the screen schedules a retry on the main
        // looper.
        StubServer.plans = null;
        login("+252611234567");
        ExpiredActivity expired = start(ExpiredActivity.class, null);
        // A scheduled task with a delay above zero shows that a retry is pending.
        waitFor(() -> shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().compareTo(Duration.ZERO) > 0);
        // The second plan has no duration or price, so parsing it fails with a "Parse error" toast
        // and only the first card stays.
        StubServer.plans = "{\"automatic\": false, \"plans\": [{\"plan\": \"A\", \"duration\": \"1 day\", \"price\": 1}, {\"plan\": \"B\"}]}";
        // The failed answer may come after any given wait, so each round runs the clock past a retry.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            return "Parse error".equals(ShadowToast.getTextOfLatestToast());
        });
        assertEquals(1, cards(expired).getChildCount());
    }

    @Test
    public void theNoticeAudioPlaysWhileTheScreenShows() {
        login("+252611234567");
        // Uses buildActivity instead of start to keep the controller, so the test can drive pause,
        // stop and start.
        ActivityController<ExpiredActivity> controller = Robolectric.buildActivity(ExpiredActivity.class).setup();
        PlayerControlView view = controller.get().findViewById(R.id.audioControlView);
        Player player = view.getPlayer();
        assertNotNull(player);
        assertEquals("https://app-server.example/sommmmmm.mp3",
                player.getCurrentMediaItem().localConfiguration.uri.toString());
        // Stopping the screen detaches and drops the player. Starting it again attaches a new
        // player, not the old instance.
        controller.pause().stop();
        assertNull(view.getPlayer());
        controller.start();
        assertTrue(view.getPlayer() != null && view.getPlayer() != player);
    }
}
