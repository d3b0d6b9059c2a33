/*
 * Tests the +252 payment path. SuumaMemberApi hands the plan to InternetActivity, the number's
 * prefix picks the payment method and its USSD code, and payBtn dials it or places a call through
 * the SIM picker. A paid number moves on to ActiveActivity1. The default uncaught-exception
 * handler is saved before each test and put back after, so a replacement made during a test does
 * not outlive it.
 */
package com.welderex.somalitv1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.SubscriptionManager;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import stub.StubServer;

public class PaymentTest extends StubTest {
    private Thread.UncaughtExceptionHandler handler;

    @Before
    public void keepHandler() {
        handler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @After
    public void restoreHandler() {
        Thread.setDefaultUncaughtExceptionHandler(handler);
    }

    /**
     * Builds the three extras InternetActivity reads: plan name, price and the local number
     * without 252.
     */
    private static Intent pay(String suumaNumber) {
        return new Intent().putExtra("planName", "Weekly").putExtra("price", "1.15").putExtra("suumaNumber", suumaNumber);
    }

    private InternetActivity ussd(String suumaNumber) {
        return start(InternetActivity.class, pay(suumaNumber));
    }

    /** Pays with the screen's method and returns the dialer's number. */
    private static String dial(InternetActivity screen) {
        screen.findViewById(R.id.payBtn).performClick();
        Intent dial = next(screen);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        return dial.getDataString();
    }

    @Test
    public void suumaHandsThePlanOnToTheUssdScreen() {
        Intent intent = new Intent().putExtra("planName", "Weekly").putExtra("price", "1.15")
                .putExtra("phone_number", "252611234567").putExtra("currency", "USD");
        SuumaMemberApi suuma = start(SuumaMemberApi.class, intent);
        Intent next = next(suuma);
        assertEquals(InternetActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Weekly", next.getStringExtra("planName"));
        assertEquals("1.15", next.getStringExtra("price"));
        // SuumaMemberApi strips the leading "252", so InternetActivity gets only the local digits.
        assertEquals("611234567", next.getStringExtra("suumaNumber"));
        // SuumaMemberApi has no screen of its own and finishes right after handing on.
        assertTrue(suuma.isFinishing());
    }

    @Test
    public void theNumberPrefixForcesTheMethodAndItsUssdCode() {
        login("+252611234567");
        // Each case gives the local number, the expected USSD code and the resource name of the
        // radio button the prefix must check.
        String[][] cases = {
            {"611234567", "*712*610000001*1*15#", "paymentEVC"}, {"771234567", "*712*610000001*1*15#", "paymentEVC"},
            {"621234567", "*712*620000002*1*15#", "paymentEDahab"}, {"681234567", "*812*680000003*1*15#", "paymentJeeb"},
            {"901234567", "*883*0610000001*1*15#", "paymentGolis"}, {"631234567", "*880*0610000001*1*15#", "paymentTelesom"}};
        for (String[] c : cases) {
            InternetActivity screen = ussd(c[0]);
            int checked = ((RadioGroup) screen.findViewById(R.id.paymentGroup)).getCheckedRadioButtonId();
            assertEquals(c[2], screen.getResources().getResourceEntryName(checked));
            // In the tel: URI's data string, '#' is percent-encoded as %23.
            assertEquals("tel:" + c[1].replace("#", "%23"), dial(screen));
        }

        // The prefix 55 selects no method, so paying first shows a toast. Choosing a method by
        // hand then dials that method's code.
        InternetActivity free = ussd("551234567");
        free.findViewById(R.id.payBtn).performClick();
        assertEquals("Dooro qaabka bixinta", ShadowToast.getTextOfLatestToast());
        free.findViewById(R.id.paymentGolis).performClick();
        assertEquals("tel:*883*0610000001*1*15%23", dial(free));
    }

    @Test
    public void anActiveNumberSkipsPaymentAndAPaidOneEndsThePolling() throws InterruptedException {
        login("+252611234567");
        StubServer.markPaid("252611234567", "Monthly", 30);
        InternetActivity active = ussd("611234567");
        active.findViewById(R.id.payBtn).performClick();
        // The number is already active, so payBtn skips dialling and opens ActiveActivity1 with
        // the plan name.
        Intent done = next(active);
        assertEquals(ActiveActivity1.class.getName(), done.getComponent().getClassName());
        assertEquals("Weekly", done.getStringExtra("planName"));

        // Clears the payment before dialling and marks it after, so only the polling can see the
        // number become paid.
        StubServer.clearPaid();
        InternetActivity paying = ussd("611234567");
        dial(paying);
        StubServer.markPaid("252611234567", "Weekly", 7);
        Intent[] next = {null};
        // Each round advances the main-looper clock by 4 s to let the next poll run, until the
        // screen starts ActiveActivity1.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
            return (next[0] = shadowOf(paying).getNextStartedActivity()) != null;
        });
        assertEquals(ActiveActivity1.class.getName(), next[0].getComponent().getClassName());
        assertEquals("Weekly", next[0].getStringExtra("planName"));
        assertTrue(paying.isFinishing());

        // A screen left before the pre-check answers opens nothing.
        ActivityController<InternetActivity> left = Robolectric.buildActivity(InternetActivity.class, pay("611234567")).setup();
        // Clears activities started during setup, so the final assertion sees only what the tap
        // started.
        shadowOf(left.get()).clearNextStartedActivities();
        left.get().findViewById(R.id.payBtn).performClick();
        // The screen is destroyed before the active-number check can answer. The real sleep and
        // the 8 s of looper time let that answer arrive, and nothing may open.
        left.pause().stop().destroy();
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        assertNull(shadowOf(left.get()).getNextStartedActivity());
    }

    @Test
    public void withPhonePermissionsTheSimPickerPlacesTheCall() {
        login("+252611234567");
        // Grants the phone permissions and registers one active subscription and one enabled phone
        // account, so the screen fills its SIM spinner.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_NUMBERS);
        shadowOf(context.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).setCarrierName("Hormuud").buildSubscriptionInfo());
        PhoneAccountHandle handle = new PhoneAccountHandle(new ComponentName("tel", "Sim"), "1");
        TelecomManager telecom = context.getSystemService(TelecomManager.class);
        telecom.registerPhoneAccount(PhoneAccount.builder(handle, "SIM 1").build());
        shadowOf(telecom).enablePhoneAccount(handle, true);

        InternetActivity screen = ussd("611234567");
        Spinner sims = screen.findViewById(R.id.simSelector);
        View row = sims.getAdapter().getDropDownView(0, null, sims);
        assertEquals("Hormuud", ((TextView) row.findViewById(R.id.carrierText)).getText().toString());
        assertEquals("SIM 1", ((TextView) row.findViewById(R.id.slotText)).getText().toString());

        // With permissions, payBtn opens a SIM-picker dialog. Choosing the first row places an
        // ACTION_CALL that carries that SIM's phone account handle.
        screen.findViewById(R.id.payBtn).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog picker = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ListView list = picker.findViewById(R.id.simListView);
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent call = next(screen);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:*712*610000001*1*15%23", call.getDataString());
        assertEquals(handle, call.getParcelableExtra(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE));
    }

    @Test
    public void withoutAStoredNumberTheScreenCloses() {
        // No login is stored, so the screen finishes before requesting any permission.
        InternetActivity screen = ussd("611234567");
        assertTrue(screen.isFinishing());
        assertNull(shadowOf(screen).getLastRequestedPermission());
    }

    @Test
    public void activationShowsTheSubscription() {
        StubServer.markPaid("252611234567", "Monthly", 30);
        login("+252611234567");
        // With a paid number, the screen shows thanks, the number, the plan and 30 days, plus the
        // tick. Continue returns to MainActivity.
        ActiveActivity1 active = start(ActiveActivity1.class, new Intent().putExtra("planName", "Monthly"));
        waitFor(() -> AccountTest.text(active, R.id.statusTitle).equals("Waad ku mahadsantahay bixinta!"));
        assertEquals("Lambarka: 252611234567", AccountTest.text(active, R.id.userNumberText));
        assertEquals("Waxaad heshay Monthly", AccountTest.text(active, R.id.planDetails));
        assertEquals("Waxuuna kuu furnan doona mudo 30 casho ah.", AccountTest.text(active, R.id.daysLeftText));
        assertEquals(View.VISIBLE, active.findViewById(R.id.tickIcon).getVisibility());
        active.findViewById(R.id.btnContinue).performClick();
        assertEquals(MainActivity.class.getName(), next(active).getComponent().getClassName());

        // After clearPaid and with no plan extra, the screen shows the expired texts and hides the
        // tick.
        StubServer.clearPaid();
        ActiveActivity1 expired = start(ActiveActivity1.class, new Intent());
        waitFor(() -> AccountTest.text(expired, R.id.statusTitle).equals("Subscription-kaagu waa dhacay"));
        assertEquals("Fadlan dib u bixi lacagta.", AccountTest.text(expired, R.id.planDetails));
        assertEquals(View.INVISIBLE, expired.findViewById(R.id.tickIcon).getVisibility());
    }
}
