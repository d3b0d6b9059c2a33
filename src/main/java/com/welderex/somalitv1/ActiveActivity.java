/*
 * Shows the signed-in user's account screen: a horizontal row of recently watched movies, then the
 * phone number, subscription expiry, days left and account status. Every value comes from what
 * WatchHistory and AuthManager have already stored on the device, and nothing is fetched here, so
 * the screen reflects whatever the last login or status check saved. The row's list is created
 * empty, handed to the adapter, and filled later, so the activity and the adapter share that one
 * list object.
 */
package com.welderex.somalitv1;

import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ActiveActivity extends AppCompatActivity {
    private ContinueWatchingAdapter continueWatchingAdapter;
    private List<Movie> continueWatchingMovieList;
    private RecyclerView continueWatchingRecycler;
    private TextView txtPhoneNumber, txtExpiryDate, txtRemainingDays, txtAccountStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.active);

        continueWatchingRecycler = findViewById(R.id.continueWatchingRecycler);
        continueWatchingMovieList = new ArrayList<>();
        continueWatchingAdapter = new ContinueWatchingAdapter(this, continueWatchingMovieList);
        // One span with horizontal orientation lays the cards out as a single scrolling row.
        GridLayoutManager manager = new GridLayoutManager(this, 1, RecyclerView.HORIZONTAL, false);
        continueWatchingRecycler.setLayoutManager(manager);
        continueWatchingRecycler.setAdapter(continueWatchingAdapter);

        setupContinueWatching();

        txtPhoneNumber = findViewById(R.id.txtPhoneNumber);
        txtExpiryDate = findViewById(R.id.txtExpiryDate);
        txtRemainingDays = findViewById(R.id.txtRemainingDays);
        txtAccountStatus = findViewById(R.id.txtAccountStatus);

        // Sync Phone Number
        String phone = AuthManager.getPhone(this);
        txtPhoneNumber.setText(phone != null ? phone : "No number found");

        // Sync Expiry Date & Days Remaining
        String expiresAt = AuthManager.getExpiresAt(this);
        int remainingDays = AuthManager.getRemainingDays(this);

        if (expiresAt == null || expiresAt.isEmpty()) {
            txtExpiryDate.setText("No active subscription");
        } else {
            try {
                // The pattern treats the T and Z as literal text, so the stored string must match
                // it exactly, including three fraction digits. The output is day, short month
                // name, then four-digit year.
                SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
                Date date = inputFormat.parse(expiresAt);
                SimpleDateFormat outputFormat = new SimpleDateFormat("dd MMM yyyy", Locale.US);
                String formattedDate = outputFormat.format(date);
                txtExpiryDate.setText("Expires: " + formattedDate);
            } catch (ParseException e) {
                // A string that does not fit the pattern is shown as stored rather than hidden.
                txtExpiryDate.setText("Expires: " + expiresAt);
            }
        }

        // AuthManager returns -1 when no count was saved, so a negative value blanks the field. A
        // value of 1 gives "1 day left" and 0 gives "0 days left".
        if (remainingDays >= 0) {
            txtRemainingDays.setText(remainingDays + " day" + (remainingDays == 1 ? "" : "s") + " left");
            txtRemainingDays.setTypeface(null, Typeface.BOLD);
        } else {
            txtRemainingDays.setText("");
        }

        // Sync Account Status
        String status = AuthManager.getUserStatus(this);
        // Status defaults to "guest" when unset. That value, like any value other than active in
        // any letter case, takes the red branch.
        if ("active".equalsIgnoreCase(status)) {
            txtAccountStatus.setText("lasoo xirrir 600000000");
            txtAccountStatus.setTextColor(getResources().getColor(R.color.green_active));
        } else {
            txtAccountStatus.setText("lasoo xiriir 600000000");
            txtAccountStatus.setTextColor(getResources().getColor(android.R.color.holo_red_light));
        }
    }
    private void setupContinueWatching() {
        List<Movie> recentMovies = WatchHistory.getHistory(this);
        // With no history the list stays empty and the row shows nothing. Clearing before adding
        // keeps entries from doubling if this runs again.
        if (recentMovies == null || recentMovies.isEmpty()) return;
        continueWatchingMovieList.clear();
        continueWatchingMovieList.addAll(recentMovies);
        continueWatchingAdapter.notifyDataSetChanged();
    }
}
