/*
 * Shows an expired-subscription screen with the user's stored phone, a list of plan cards fetched
 * from a pricing endpoint, and an audio clip with playback controls. onCreate fills the header and
 * starts the fetch. Each successful response first sets isAutomatic and then builds one card per
 * plan through addPlanCard, whose button label and tap route depend on that flag and on the
 * phone's country prefix. A failed fetch schedules another attempt three seconds later. The player
 * is built in onStart and released in onStop, and its buffering listener drives the same spinner
 * the fetch uses.
 */
package com.welderex.somalitv1;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerControlView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.text.DecimalFormat;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExpiredActivity extends AppCompatActivity {

    private static final String AUDIO_URL = "https://app-server.example/sommmmmm.mp3";

    private TextView txtPhone, txtExpiryDate;
    private LinearLayout planContainer;
    private ProgressBar loadingSpinner;
    private PlayerControlView audioControlView;

    private ExoPlayer player;

    /**
     * Read when a card is built (button label) and again when its button is tapped (route). Only
     * the fetch response writes it, and it does so before adding that response's cards, so those
     * cards see the value from their own response.
     */
    private boolean isAutomatic = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.expired);

        txtPhone = findViewById(R.id.txtPhone);
        txtExpiryDate = findViewById(R.id.txtExpiryDate);
        planContainer = findViewById(R.id.planContainer);
        loadingSpinner = findViewById(R.id.loadingSpinner);
        audioControlView = findViewById(R.id.audioControlView);

        // The stored phone can be null. The header then says so, and addPlanCard later drops every
        // card for the same reason.
        String phone = AuthManager.getPhone(this);
        txtPhone.setText(phone != null ? "Phone: " + phone : "Phone not found");
        txtExpiryDate.setText("Expired: Wuu kaa Dhacay");

        loadPlansFromServer();
    }

    private void loadPlansFromServer() {
        loadingSpinner.setVisibility(View.VISIBLE);
        planContainer.removeAllViews();

        RequestQueue queue = Volley.newRequestQueue(this);
        JsonObjectRequest req = new JsonObjectRequest(
                Request.Method.GET,
                "https://app-server.example/sompricingauto.php",
                null,
                response -> {
                    loadingSpinner.setVisibility(View.GONE);

                    try {
                        // Read the automatic flag and the plans from the JSON response.
                        isAutomatic = response.optBoolean("automatic", false);

                        // getJSONArray throws when "plans" is missing, which lands in the catch
                        // below as a parse error. An empty array only shows a toast and leaves the
                        // container empty.
                        JSONArray plans = response.getJSONArray("plans");
                        if (plans.length() == 0) {
                            Toast.makeText(this, "No plans found", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // getString and getDouble throw on a missing field. The catch then stops
                        // the loop, so cards already added for earlier plans stay on screen. A
                        // missing "number" becomes 0.
                        for (int i = 0; i < plans.length(); i++) {
                            JSONObject p = plans.getJSONObject(i);
                            addPlanCard(
                                    p.getString("plan"),
                                    p.getString("duration"),
                                    p.getDouble("price"),
                                    p.optLong("number", 0)
                            );
                        }

                    } catch (Exception e) {
                        Toast.makeText(this, "Parse error", Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    // Any network or HTTP error retries after 3000 ms, with no limit on the number
                    // of attempts. Each retry runs loadPlansFromServer again, which shows the
                    // spinner again.
                    loadingSpinner.setVisibility(View.GONE);
                    // Retry after a short delay
                    new Handler().postDelayed(this::loadPlansFromServer, 3000);
                }
        );

        req.setShouldCache(false);
        queue.add(req);
    }

    /**
     * Builds one card and appends it to planContainer. With no stored phone the card is never
     * added, and a toast appears once per plan. Stripping "+" makes "+252…" and "252…" route the
     * same way.
     */
    private void addPlanCard(String plan, String duration, double price, long number) {
        LayoutInflater inflater = LayoutInflater.from(this);
        View card = inflater.inflate(R.layout.subscription_card, planContainer, false);

        TextView txtPlanTitle = card.findViewById(R.id.planTitle);
        TextView txtPlanDetails = card.findViewById(R.id.planDetails);
        Button btnPrice = card.findViewById(R.id.planPriceBtn);

        txtPlanTitle.setText(plan);
        txtPlanDetails.setText(duration);

        // "0.##" keeps the cents: 5.0 gives "5", 2.5 gives "2.5" and 2.75 gives "2.75".
        String priceStr = new DecimalFormat("0.##").format(price);
        String phone = AuthManager.getPhone(this);

        if (phone == null) {
            Toast.makeText(this, "Number not found", Toast.LENGTH_SHORT).show();
            return;
        }

        // Normalize phone: remove "+" if it exists
        String normalizedPhone = phone.replace("+", "");

        // A price of 2.5 gives 500, shown as "₣500 Ebir"; a +251 tap charges the same figure.
        double birrPrice = price * 200.0;
        String birrPriceStr = new DecimalFormat("0").format(birrPrice);

        // Check for Ethiopian number prefix
        if (normalizedPhone.startsWith("251")) {
            // +251 numbers see the birr price whatever isAutomatic is. Other numbers see dollars,
            // with a suffix chosen by the flag.
            btnPrice.setText("₣" + birrPriceStr + " Ebir - Pay Now");

        } else {
            // Adjust button text based on automatic/manual logic.
            btnPrice.setText("$" + priceStr + (isAutomatic ? " - Pay Now" : " - Hada Dalbo"));
        }

        // The listener keeps plan, priceStr, birrPriceStr, normalizedPhone and number from this
        // call but reads isAutomatic at tap time. The automatic check runs first, so with
        // automatic=true a +251 user goes to the portal rather than Payment2, and the prefix tests
        // run only otherwise.
        btnPrice.setOnClickListener(v -> {

            // If server says automatic=true → always redirect to the payment page for ALL countries
            if (isAutomatic) {
                // The plan name passes through Uri.encode, so spaces and symbols in it survive in
                // the query string.
                String url = "https://pay-portal.example/pay?number=" + normalizedPhone + "&package=" + Uri.encode(plan);
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                return;
            }

            // =========================
            // 1. Somalia (+252) -> Directly open SuumaMemberApi
            // =========================
            if (normalizedPhone.startsWith("252")) {
                Intent i = new Intent(this, SuumaMemberApi.class);
                i.putExtra("planName", plan);
                i.putExtra("price", priceStr);
                i.putExtra("phone_number", normalizedPhone);
                i.putExtra("currency", "USD");
                startActivity(i);
            }

            // =========================
            // 2. Djibouti (+253) -> Directly open Payment.java
            // =========================
            else if (normalizedPhone.startsWith("253")) {
                // Same extras and keys as the +252 branch; only the target screen differs.
                Intent i = new Intent(this, Payment.class);
                i.putExtra("planName", plan);
                i.putExtra("price", priceStr);
                i.putExtra("phone_number", normalizedPhone);
                i.putExtra("currency", "USD");
                startActivity(i);
            }

            // =========================
            // 3. Ethiopia (+251) -> Payment2
            // =========================
            else if (normalizedPhone.startsWith("251")) {
                Intent i = new Intent(this, Payment2.class);
                i.putExtra("phone_number", normalizedPhone);
                i.putExtra("plan", plan);
                // Payment2 gets the birr amount under "price" and the name under "plan", while the
                // +252 and +253 screens get the dollar string under "planName".
                i.putExtra("price", birrPriceStr);
                i.putExtra("currency", "ETB");
                startActivity(i);
            }

            // =========================
            // 4. All other countries -> Redirect to WhatsApp
            // =========================
            else {
                // The message carries the stored phone as is, with any "+", not the normalized
                // form.
                String message = "Waxaan rabaa xirmada " + plan + " oo ah $" + priceStr + ", numberkeyga waa " + phone;
                // number comes from the plan's JSON entry, so a plan without it produces a wa.me/0
                // link.
                String url = "https://wa.me/" + number + "?text=" + Uri.encode(message);
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (Exception e) {
                    Toast.makeText(this, "WhatsApp not installed", Toast.LENGTH_SHORT).show();
                }
            }
        });

        planContainer.addView(card);
    }

    /**
     * The null check stops repeated onStart calls from building a second player. The clip starts
     * as soon as it is prepared, and passing true to setAudioAttributes lets ExoPlayer manage
     * audio focus.
     */
    private void initializePlayer() {
        if (player != null) return;

        player = new ExoPlayer.Builder(this).build();
        AudioAttributes attrs = new AudioAttributes.Builder().setContentType(C.AUDIO_CONTENT_TYPE_MUSIC).setUsage(C.USAGE_MEDIA).build();
        player.setAudioAttributes(attrs, true);
        audioControlView.setPlayer(player);

        MediaItem mediaItem = MediaItem.fromUri(AUDIO_URL);
        player.setMediaItem(mediaItem);
        player.prepare();
        player.setPlayWhenReady(true);

        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                // This spinner is shared with the plan fetch, so any state other than buffering
                // hides it, even while a fetch is still running.
                loadingSpinner.setVisibility(state == Player.STATE_BUFFERING ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onPlayerError(@NonNull PlaybackException error) {
                Toast.makeText(ExpiredActivity.this, "Audio error: " + error.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Clearing the field lets the next onStart build a fresh player, which plays the clip again
     * from the start.
     */
    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
            audioControlView.setPlayer(null);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        initializePlayer();
    }

    @Override
    protected void onStop() {
        super.onStop();
        releasePlayer();
    }

}
