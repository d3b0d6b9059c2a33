/*
 * Checks the subscription API for the stored phone number, then shows either a thank-you view or
 * an expired notice. onCreate reads the plan name from the launching intent, binds and blanks the
 * views, wires the continue button, and only then starts the request. The OkHttp call finishes on
 * a background thread, and each outcome posts back with runOnUiThread before touching views.
 * updateUI is where the result fields get filled.
 */
package com.welderex.somalitv1;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class ActiveActivity1 extends AppCompatActivity {

    private TextView statusTitle, userNumberText, planDetails, daysLeftText;
    private ImageView tickIcon;
    private ProgressBar loader;
    private Button btnContinue;
    /**
     * Stays empty unless the launching intent carries a non-blank planName extra. updateUI shows
     * it in the active message.
     */
    private String clientPlanName = "";

    private final OkHttpClient client = new OkHttpClient();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_active);

        Intent intent = getIntent();
        String passedPlan = intent.getStringExtra("planName");
        if (passedPlan != null && !passedPlan.trim().isEmpty()) {
            clientPlanName = passedPlan.trim();
        }

        statusTitle = findViewById(R.id.statusTitle);
        userNumberText = findViewById(R.id.userNumberText);
        planDetails = findViewById(R.id.planDetails);
        daysLeftText = findViewById(R.id.daysLeftText);
        loader = findViewById(R.id.activeLoader);
        btnContinue = findViewById(R.id.btnContinue);
        tickIcon = findViewById(R.id.tickIcon);

        // The tick and result lines start hidden or blank, so nothing shows before the server
        // answers.
        tickIcon.setVisibility(View.INVISIBLE);
        planDetails.setText("");
        daysLeftText.setText("");

        btnContinue.setOnClickListener(v -> {
            Intent mainIntent = new Intent(ActiveActivity1.this, MainActivity.class);
            // CLEAR_TOP removes activities above an existing MainActivity in the task. finish
            // drops this screen so back does not return to it.
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(mainIntent);
            finish();
        });

        fetchSubscriptionStatus();
    }

    private void fetchSubscriptionStatus() {
        String phone = AuthManager.getPhone(this);
        // Without a stored phone there is nothing to query, so the screen closes at once.
        if (phone == null || phone.trim().isEmpty()) {
            Toast.makeText(this, "Number not found", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Strip + and spaces
        String cleanedPhone = phone.replace("+", "").replace(" ", "").trim();
        userNumberText.setText("Lambarka: " + cleanedPhone);

        // The cleaned digits go straight into the query string; a stored "+1 234 5678" becomes
        // number=12345678.
        String url = "https://api.example/api/gov13?number=" + cleanedPhone;
        loader.setVisibility(View.VISIBLE);

        Request request = new Request.Builder().url(url).build();

        // enqueue returns at once. OkHttp runs both callbacks on its own worker thread, which is
        // why each one posts its view changes to the UI thread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                runOnUiThread(() -> {
                    loader.setVisibility(View.GONE);
                    statusTitle.setText("Cillad ayaa dhacday");
                    Toast.makeText(ActiveActivity1.this, "Connection failed", Toast.LENGTH_SHORT).show();
                });
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                // A non-2xx reply or a missing body returns without touching the UI, so the loader
                // keeps showing.
                if (!response.isSuccessful() || response.body() == null) return;
                try {
                    // string() reads the whole body, and it can be read only once.
                    String data = response.body().string();
                    JSONObject obj = new JSONObject(data);

                    String status = obj.optString("status");
                    String lastPackage = obj.optString("last_package", "Plan");
                    // Missing fields fall back to an empty status, which updateUI treats as not
                    // active, and to zero days.
                    int daysLeft = obj.optInt("remaining_days", 0);

                    runOnUiThread(() -> {
                        loader.setVisibility(View.GONE);
                        updateUI(lastPackage, daysLeft, status);
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Runs on the UI thread. Only a status equal to active, ignoring case, shows the tick and the
     * day count. Any other value, including empty, shows the pay-again message and clears the days
     * line.
     */
    private void updateUI(String lastPackage, int daysLeft, String status) {
        if ("active".equalsIgnoreCase(status)) {
            tickIcon.setVisibility(View.VISIBLE);
            statusTitle.setText("Waad ku mahadsantahay bixinta!");
            planDetails.setText("Waxaad heshay " + clientPlanName);
            daysLeftText.setText("Waxuuna kuu furnan doona mudo " + daysLeft + " casho ah.");
        } else {
            tickIcon.setVisibility(View.INVISIBLE);
            statusTitle.setText("Subscription-kaagu waa dhacay");
            planDetails.setText("Fadlan dib u bixi lacagta.");
            daysLeftText.setText("");
        }
    }
}
