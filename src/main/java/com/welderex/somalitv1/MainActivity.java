/*
 * Gates the main menu on the stored session. A visitor who is not logged in is sent to
 * AuthActivity. Otherwise AuthManager.checkUserStatus fetches the status and route picks between
 * the expired screen and the menu. If the check fails, the status AuthManager last stored is used
 * instead, so an offline start still routes.
 */
package com.welderex.somalitv1;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!AuthManager.isLoggedIn(this)) {
            startActivity(new Intent(this, AuthActivity.class));
            // finish removes this activity from the back stack, so Back from the login screen does
            // not return to an empty menu.
            finish();
            return;
        }
        AuthManager.checkUserStatus(this, new AuthManager.AuthCallback() {
            @Override
            public void onSuccess(String status) {
                route(status);
            }

            @Override
            public void onError(String message) {
                route(AuthManager.getUserStatus(MainActivity.this));
            }
        });
    }

    private void route(String status) {
        // Comparing from the constant keeps a null status off the active path, so null routes to
        // ExpiredActivity.
        if (!"active".equalsIgnoreCase(status)) {
            startActivity(new Intent(this, ExpiredActivity.class));
            finish();
            return;
        }
        // The layout is set only for an active status, so the expired path never inflates the
        // menu.
        setContentView(R.layout.activity_main);
        findViewById(R.id.btnAccount).setOnClickListener(v -> startActivity(new Intent(this, ActiveActivity.class)));
        findViewById(R.id.btnScores).setOnClickListener(v -> startActivity(new Intent(this, HistroActivity.class)));
    }
}
