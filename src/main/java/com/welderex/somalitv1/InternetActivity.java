/*
 * Shows a purchase screen for one plan and pays for it by dialing a USSD code, then waits until
 * the backend reports the subscription active. The provider, plan, price and target number come
 * from the launching intent, and the payment method is either forced by the target number's first
 * two digits or taken from the radio buttons. Pressing pay first queries the status endpoint. An
 * active status jumps straight to ActiveActivity1, and anything else, including a network or parse
 * failure, moves on to payment. Payment uses a SIM picker and a direct call when phone permissions
 * are held and loadSims found SIMs, otherwise the dialer; after dialing, a Handler loop re-queries
 * the same endpoint until the status turns active.
 */
package com.welderex.somalitv1;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

public class InternetActivity extends AppCompatActivity {

    private static final String TAG = "USSD_TRACKER";
    /**
     * The %s is filled with userPhone252; both the pre-payment check and the polling loop hit this
     * URL and read "status" and "expires_at" from its JSON body.
     */
    private static final String CHECK_URL = "https://www.payments.example/api/gov13?number=%s";

    private final OkHttpClient client = new OkHttpClient();
    /**
     * Created during construction on the main thread, so pollRunnable runs there; it only enqueues
     * requests, so the network work itself stays on OkHttp threads.
     */
    private final Handler handler = new Handler();
    /**
     * True while the poll loop is scheduled; startPolling checks it so repeated calls start only
     * one loop, and next() checks it so stopPolling ends the chain even when a request is still in
     * flight.
     */
    private boolean polling = false;

    // UI
    private TextView providerHeader, planInfo, priceText, suumaLoaderText;
    private RadioGroup paymentGroup;
    private Spinner simSelector;
    private Button payBtn, backBtn, callBtn;
    private LinearLayout suumaLoader;

    // Data
    private String provider, plan, price, suumaNumber, userPhone252;
    /**
     * Set in readIntent from the target number's prefix; when non-null it overrides whichever
     * radio button is checked.
     */
    private String forcedMethod;
    private static final int REQ_PERMS = 900;
    /**
     * Caps permission requests: after the first denial permAttempts becomes 1 and one more request
     * is made; after the second denial it becomes 2, 2 < 2 fails, and no further request is made.
     */
    private static final int MAX_ATTEMPTS = 2;
    private int permAttempts = 0;
    private final List<SubscriptionInfo> simInfos = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Installed before super.onCreate so it also covers failures in the rest of onCreate; any
        // uncaught exception on any thread is logged and ends the process with exit code 1.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            Log.e("GLOBAL_CRASH", "Thread: " + t.getName() + " Error: " + e.getMessage());
            e.printStackTrace();
            System.exit(1);
        });
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_internet);
        initViews();
        readIntent();
        // readIntent calls finish() when no phone number is stored; returning here skips click
        // setup and permission requests for a screen that is closing.
        if (isFinishing()) return;
        setupClicks();
        preselectPayment();
        // loadSims runs at once when all three permissions are already held, otherwise later from
        // onRequestPermissionsResult.
        ensurePermsThen(this::loadSims);
    }

    @Override
    protected void onDestroy() { super.onDestroy(); stopPolling(); client.dispatcher().cancelAll(); }

    private void initViews() {
        providerHeader = findViewById(R.id.providerHeader);
        planInfo       = findViewById(R.id.planInfo);
        priceText      = findViewById(R.id.priceText);
        paymentGroup   = findViewById(R.id.paymentGroup);
        simSelector    = findViewById(R.id.simSelector);
        payBtn         = findViewById(R.id.payBtn);
        backBtn        = findViewById(R.id.backBtn);
        callBtn        = findViewById(R.id.callBtn);
        suumaLoader    = findViewById(R.id.suumaLoader);
        suumaLoaderText= findViewById(R.id.suumaLoaderText);
        // Hidden until a status check or a payment is under way.
        suumaLoader.setVisibility(View.GONE);
    }

    private void readIntent() {
        provider     = getIntent().getStringExtra("provider");
        plan         = getIntent().getStringExtra("planName");
        price        = getIntent().getStringExtra("price");
        suumaNumber  = getIntent().getStringExtra("suumaNumber");

        providerHeader.setText(provider != null ? provider.toUpperCase() : "PROVIDER");
        planInfo.setText(plan);
        priceText.setText("$" + price);

        // The number's prefix decides which payment service must be used
        if (suumaNumber != null && suumaNumber.length() >= 2) {
            // For example, a number starting with 62 forces EDAHAB; a prefix outside the table
            // leaves forcedMethod null, so the user must pick a radio button.
            String p = suumaNumber.substring(0, 2);
            if (p.equals("61") || p.equals("77"))      forcedMethod = "EVC";
            else if (p.equals("62"))                   forcedMethod = "EDAHAB";
            else if (p.equals("68"))                   forcedMethod = "JEEB";
            else if (p.equals("90"))                   forcedMethod = "GOLIS";
            else if (p.equals("63"))                   forcedMethod = "TELESOM";
        }

        String userPhone = AuthManager.getPhone(this);
        // onCreate stops after this once finish() has been called.
        if (userPhone == null) { toast("Number not found"); finish(); return; }
        // A stored "+252…" becomes "252…", the form placed into CHECK_URL.
        userPhone252 = userPhone.replace("+", "").trim();
    }

    private void setupClicks() {
        backBtn.setOnClickListener(v -> finish());
        // ACTION_DIAL only fills in the dialer, so this button needs no CALL_PHONE permission.
        callBtn.setOnClickListener(v -> startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:610000001"))));
        payBtn.setOnClickListener(v -> preCheckStatusBeforePay());
    }

    // Checks the subscription status before starting a payment
    private void preCheckStatusBeforePay() {
        // Null only when no method is forced and no radio button is checked.
        String method = getSelectedMethod();
        if (method == null) { toast("Dooro qaabka bixinta"); return; }

        suumaLoader.setVisibility(View.VISIBLE);
        suumaLoaderText.setText("Hubinta status-ka...");

        // Runs on an OkHttp background thread, so every UI step below is posted back with
        // runOnUiThread.
        Request req = new Request.Builder().url(String.format(CHECK_URL, userPhone252)).get().build();
        client.newCall(req).enqueue(new Callback() {
            // A failed check does not block payment; it falls through to the payment step.
            @Override public void onFailure(Call call, IOException e) {
                runOnUiThread(() -> proceedToPayment(method));
            }
            @Override public void onResponse(Call call, Response res) throws IOException {
                try (ResponseBody b = res.body()) {
                    String body = b != null ? b.string() : "";
                    // An empty body makes JSONObject throw, which the catch below turns into a
                    // normal payment; any status other than a case-insensitive "active" also
                    // proceeds to payment.
                    JSONObject json = new JSONObject(body);
                    if ("active".equalsIgnoreCase(json.optString("status"))) {
                        runOnUiThread(() -> goActive(json.optString("expires_at")));
                    } else {
                        runOnUiThread(() -> proceedToPayment(method));
                    }
                } catch (Exception e) {
                    runOnUiThread(() -> proceedToPayment(method));
                }
            }
        });
    }

    private void proceedToPayment(String method) {
        // A request that answers after the screen is gone opens nothing.
        if (isDestroyed()) return;
        suumaLoader.setVisibility(View.GONE);
        // Without all three permissions the dialer route is used and the user must press call;
        // startPolling is called again inside runUssdNoSim, and the polling flag makes that second
        // call a no-op.
        if (!hasPerms()) { startPolling(); runUssdNoSim(method); return; }
        // showSimPicker itself falls back to the dialer when no SIMs were loaded.
        showSimPicker(method);
    }

    private String getSelectedMethod() {
        if (forcedMethod != null) return forcedMethod;
        int id = paymentGroup.getCheckedRadioButtonId();
        if (id == R.id.paymentEVC)     return "EVC";
        if (id == R.id.paymentEDahab)  return "EDAHAB";
        if (id == R.id.paymentJeeb)    return "JEEB";
        if (id == R.id.paymentGolis)   return "GOLIS";
        if (id == R.id.paymentTelesom) return "TELESOM";
        return null;
    }

    private void runUssdNoSim(String method) {
        try {
            suumaLoader.setVisibility(View.VISIBLE);
            suumaLoaderText.setText("Waxaan kaa sugeynaa lacagta... " + suumaNumber);
            startPolling();
            String ussd = buildUssd(method);
            // '#' is percent-encoded because Uri.parse would otherwise treat it as the start of a
            // fragment and drop the trailing '#' the code needs; if buildUssd returned "", the
            // dialer opens empty.
            startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + ussd.replace("#", Uri.encode("#")))));
        } catch (Exception e) { Log.e(TAG, "runUssdNoSim error: " + e.getMessage()); }
    }

    private void runUssdWithSim(String method, SubscriptionInfo sim) {
        // Any exception on this path, such as a SecurityException from the call, falls back to the
        // dialer route.
        try {
            suumaLoader.setVisibility(View.VISIBLE);
            suumaLoaderText.setText("Fadlan dir lacagta... " + suumaNumber);
            // Polling starts before the call is placed, so a payment confirmed while the user is
            // in the call screen is picked up on the next poll.
            startPolling();
            String ussd = buildUssd(method);
            Uri uri = Uri.parse("tel:" + ussd.replace("#", Uri.encode("#")));
            TelecomManager tm = (TelecomManager) getSystemService(Context.TELECOM_SERVICE);
            List<PhoneAccountHandle> accounts = tm.getCallCapablePhoneAccounts();
            if (accounts == null || accounts.isEmpty()) { runUssdNoSim(method); return; }
            // Default when no account label matches the chosen slot.
            PhoneAccountHandle handle = accounts.get(0);
            // Pick the phone account whose label mentions the chosen SIM slot
            for (PhoneAccountHandle h : accounts) {
                PhoneAccount acc = tm.getPhoneAccount(h);
                // The slot index is 0-based, so slot 1 looks for "2"; the first account whose
                // label contains that digit anywhere is taken.
                if (acc != null && acc.getLabel() != null && acc.getLabel().toString().contains("" + (sim.getSimSlotIndex() + 1))) {
                    handle = h; break;
                }
            }
            // ACTION_CALL places the call without the dialer and needs CALL_PHONE, which hasPerms
            // confirmed before this path is reached.
            Intent call = new Intent(Intent.ACTION_CALL, uri);
            call.putExtra(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, handle);
            call.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(call);
        } catch (Exception e) { runUssdNoSim(method); }
    }

    private String buildUssd(String method) {
        if (price == null) return "";
        // Dots become '*', so a price of "2.50" gives "2*50" and the EVC code
        // "*712*610000001*2*50#".
        String p = price.replace(".", "*");
        // Callers pass only a non-null value from getSelectedMethod; an unknown method yields "".
        switch (method) {
            case "EVC":     return "*712*610000001*" + p + "#";
            case "EDAHAB":  return "*712*620000002*" + p + "#";
            case "JEEB":    return "*812*680000003*" + p + "#";
            case "GOLIS":   return "*883*0610000001*" + p + "#";
            case "TELESOM": return "*880*0610000001*" + p + "#";
            default:        return "";
        }
    }

    private void startPolling() {
        if (polling || userPhone252 == null) return;
        // The first check runs immediately on the main thread rather than after a delay.
        polling = true; handler.post(pollRunnable);
    }
    private void stopPolling() { polling = false; handler.removeCallbacks(pollRunnable); }

    /**
     * Each run enqueues one request, and the next run is scheduled only from that request's
     * callback, so one loop has at most one request in flight, 4000 ms after the previous answer.
     */
    private final Runnable pollRunnable = new Runnable() {
        @Override public void run() {
            Request req = new Request.Builder().url(String.format(CHECK_URL, userPhone252)).get().build();
            client.newCall(req).enqueue(new Callback() {
                @Override public void onFailure(Call call, IOException e) { next(); }
                @Override public void onResponse(Call call, Response res) throws IOException {
                    try (ResponseBody b = res.body()) {
                        JSONObject json = new JSONObject(b != null ? b.string() : "");
                        if ("active".equalsIgnoreCase(json.optString("status"))) {
                            // Clears the flag from the OkHttp thread so no later next() reposts
                            // the loop.
                            stopPolling();
                            runOnUiThread(() -> goActive(json.optString("expires_at")));
                            return;
                        }
                    } catch (Exception ignored) {}
                    // Network errors, parse errors and non-active statuses all schedule another
                    // poll.
                    next();
                }
                private void next() { if (polling) handler.postDelayed(pollRunnable, 4000); }
            });
        }
    };

    private void goActive(String expiry) {
        // Reached from both the pre-check and the polling loop, possibly after the screen is gone.
        if (isDestroyed()) return;
        suumaLoader.setVisibility(View.GONE);
        Intent i = new Intent(this, ActiveActivity1.class);
        i.putExtra("suumaNumber", suumaNumber);
        i.putExtra("planName", plan);
        // optString gives "" when "expires_at" is absent, so the next screen always gets a
        // non-null string.
        i.putExtra("suumaExpiryAt", expiry);
        startActivity(i);
        // Finishing removes this screen so Back does not return to a paid plan.
        finish();
    }

    private void showSimPicker(String method) {
        // Empty when permissions were denied at startup or the device reports no active
        // subscriptions.
        if (simInfos.isEmpty()) { runUssdNoSim(method); return; }
        View dv = getLayoutInflater().inflate(R.layout.dialog_sim_picker, null);
        ListView lv = dv.findViewById(R.id.simListView);
        lv.setAdapter(new SimAdapter(this, simInfos));
        AlertDialog dialog = new AlertDialog.Builder(this).setView(dv).create();
        // pos indexes simInfos directly because the adapter was built on that same list.
        lv.setOnItemClickListener((a, v, pos, id) -> { dialog.dismiss(); runUssdWithSim(method, simInfos.get(pos)); });
        dialog.show();
    }

    /**
     * Asks only for the permissions still missing, all in one request, and runs r only when none
     * is missing.
     */
    private void ensurePermsThen(Runnable r) {
        List<String> req = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) req.add(Manifest.permission.READ_PHONE_STATE);
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) req.add(Manifest.permission.CALL_PHONE);
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_NUMBERS) != PackageManager.PERMISSION_GRANTED) req.add(Manifest.permission.READ_PHONE_NUMBERS);
        if (req.isEmpty()) r.run();
        else ActivityCompat.requestPermissions(this, req.toArray(new String[0]), REQ_PERMS);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults, as on an interrupted request, counts as a denial.
        boolean ok = grantResults.length > 0; for (int result : grantResults) if (result != PackageManager.PERMISSION_GRANTED) ok = false;
        if (ok) loadSims();
        else if (++permAttempts < MAX_ATTEMPTS) ensurePermsThen(this::loadSims);
    }

    /**
     * Checks the same three permissions as ensurePermsThen; if any is missing, payment goes
     * through the dialer.
     */
    private boolean hasPerms() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_NUMBERS) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * loadSims is reached only when all requested permissions are granted, and the catch also
     * covers a SecurityException.
     */
    @SuppressLint("MissingPermission")
    private void loadSims() {
        try {
            // Cleared first so a second load after another grant does not duplicate SIMs.
            simInfos.clear();
            SubscriptionManager sm = (SubscriptionManager) getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
            List<SubscriptionInfo> list = sm.getActiveSubscriptionInfoList();
            if (list != null) simInfos.addAll(list);
            simSelector.setAdapter(new SimAdapter(this, simInfos));
        } catch (Exception e) { Log.e(TAG, "loadSims error: " + e.getMessage()); }
    }

    private void preselectPayment() {
        if (forcedMethod == null) return;
        // forcedMethod holds only the five values set in readIntent, so each lands on its own
        // button and Telesom is the remaining case.
        int id = forcedMethod.equals("EVC") ? R.id.paymentEVC :
                forcedMethod.equals("EDAHAB") ? R.id.paymentEDahab :
                        forcedMethod.equals("JEEB") ? R.id.paymentJeeb :
                                forcedMethod.equals("GOLIS") ? R.id.paymentGolis : R.id.paymentTelesom;
        // performClick checks the radio button just as a tap would, so the group shows the forced
        // method.
        View v = findViewById(id); if (v != null) v.performClick();
    }

    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }

    /**
     * Shows each SIM as its carrier name plus a 1-based slot label, in both the spinner and the
     * picker dialog.
     */
    private static class SimAdapter extends ArrayAdapter<SubscriptionInfo> {
        /**
         * The layout resource 0 is never inflated: getView supplies its own row layout, and the
         * Spinner's drop-down uses the same row.
         */
        SimAdapter(Context c, List<SubscriptionInfo> l) { super(c, 0, l); }
        @Override
        public View getDropDownView(int pos, View cv, @NonNull ViewGroup p) { return getView(pos, cv, p); }
        @NonNull @Override
        public View getView(int pos, View cv, @NonNull ViewGroup p) {
            // Reuses the recycled row when given one and inflates only when cv is null.
            if (cv == null) cv = LayoutInflater.from(getContext()).inflate(R.layout.item_sim_selected, p, false);
            SubscriptionInfo s = getItem(pos);
            if (s != null) {
                ((TextView) cv.findViewById(R.id.carrierText)).setText(s.getCarrierName());
                ((TextView) cv.findViewById(R.id.slotText)).setText("SIM " + (s.getSimSlotIndex() + 1));
            }
            return cv;
        }
    }
}
