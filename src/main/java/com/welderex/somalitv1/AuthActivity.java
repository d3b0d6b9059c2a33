/*
 * Collects a phone number, joins it with the country code chosen in the picker, and hands it to
 * AuthManager.loginUser. On success it opens MainActivity and closes itself; on failure it shows
 * the returned message under the field and in a toast. While a request is pending the button is
 * disabled, so a second tap cannot start a duplicate login.
 */
package com.welderex.somalitv1;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.android.material.textfield.TextInputLayout;
import com.hbb20.CountryCodePicker;

public class AuthActivity extends Activity {
    private CountryCodePicker countryCodePicker;
    private EditText editPhone;
    private Button btnLogin;
    private TextInputLayout phoneInputLayout;
    private CircularProgressIndicator progressIndicator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth);

        countryCodePicker = findViewById(R.id.countryCodePicker);
        editPhone = findViewById(R.id.editPhone);
        btnLogin = findViewById(R.id.btnLogin);
        phoneInputLayout = findViewById(R.id.phoneInputLayout);
        progressIndicator = findViewById(R.id.progressIndicator);

        // Configure dark theme for country picker dialog
        countryCodePicker.setDialogTextColor(getResources().getColor(R.color.white));
        countryCodePicker.setDialogBackgroundColor(getResources().getColor(R.color.dark_gray));

        // Auto-show keyboard when activity starts
        editPhone.requestFocus();
        // Focus is requested first so the keyboard has a target. SHOW_IMPLICIT is only a request,
        // so the keyboard may still not appear.
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(editPhone, InputMethodManager.SHOW_IMPLICIT);
        }

        btnLogin.setOnClickListener(v -> {
            String phoneNumber = editPhone.getText().toString().trim();

            // Rejected input only sets the error and leaves the button enabled. A valid entry
            // clears any earlier error.
            if (!isValidPhoneNumber(phoneNumber)) {
                phoneInputLayout.setError("Please enter a valid phone number");
                return;
            } else {
                phoneInputLayout.setError(null);
            }

            // The picker returns the code with its plus sign, so code +1 and digits 2345678 give
            // +12345678. That is the string AuthManager stores as the phone.
            String fullPhone = countryCodePicker.getSelectedCountryCodeWithPlus() + phoneNumber;
            setLoadingState(true);

            AuthManager.loginUser(this, fullPhone, new AuthManager.AuthCallback() {
                @Override
                public void onSuccess(String status) {
                    // Both callbacks wrap their work in runOnUiThread, so the UI changes run on
                    // the main thread whichever thread AuthManager calls from.
                    runOnUiThread(() -> {
                        setLoadingState(false);
                        Toast.makeText(AuthActivity.this, "Logged in successfully", Toast.LENGTH_SHORT).show();
                        startActivity(new Intent(AuthActivity.this, MainActivity.class));
                        // finish removes the login screen, so going back from MainActivity does
                        // not return here.
                        finish();
                    });
                }

                @Override
                public void onError(String message) {
                    runOnUiThread(() -> {
                        setLoadingState(false);
                        phoneInputLayout.setError(message);
                        Toast.makeText(AuthActivity.this, "Login failed: " + message, Toast.LENGTH_LONG).show();
                    });
                }
            });
        });
    }

    /**
     * Counts characters, not digits: six characters fail and any seven pass. The length check
     * alone already rules out empty text.
     */
    private boolean isValidPhoneNumber(String phone) {
        // Basic phone validation
        return !phone.isEmpty() && phone.length() >= 7;
    }

    /**
     * Posts its work to the UI thread, so it can be called from either the click handler or a
     * callback.
     */
    private void setLoadingState(boolean isLoading) {
        runOnUiThread(() -> {
            if (isLoading) {
                progressIndicator.setVisibility(View.VISIBLE);
                btnLogin.setEnabled(false);
                btnLogin.setAlpha(0.7f);
            } else {
                progressIndicator.setVisibility(View.GONE);
                btnLogin.setEnabled(true);
                btnLogin.setAlpha(1.0f);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
