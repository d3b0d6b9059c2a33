/*
 * Keeps the user's session in the private user_session preferences file and refreshes it from one
 * subscription endpoint queried by phone number. loginUser and checkUserStatus send the same GET
 * through one shared Volley queue, parse the JSON reply, write the fields to preferences and
 * report through AuthCallback. The static getters read those keys back with fixed defaults. A
 * stored phone is what marks a user as logged in, and only loginUser writes it.
 */
package com.welderex.somalitv1;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONObject;

public class AuthManager {

    private static final String PREFS_NAME = "user_session";
    private static final String API_URL = "https://api.example/api/gov13";
    /**
     * Created on first use by queue() and then reused for every request in the process.
     */
    private static RequestQueue queue;

    /**
     * A request reports either onSuccess with a status text or onError with a readable message.
     */
    public interface AuthCallback {
        void onSuccess(String status);
        void onError(String message);
    }

    public static void loginUser(Context context, String phone, AuthCallback callback) {
        // The phone goes into the query string unchanged, plus sign included.
        String requestUrl = API_URL + "?number=" + phone;

        StringRequest request = new StringRequest(Request.Method.GET, requestUrl,
                response -> {
                    try {
                        JSONObject json = new JSONObject(response);
                        // getBoolean and getString throw when success or status is missing or has
                        // the wrong type. That lands in the catch and becomes an onError.
                        if (json.getBoolean("success")) {
                            String status = json.getString("status");
                            // Absent fields are saved as null or -1. Putting a null string removes
                            // that key, so the later getters return their defaults.
                            String expiresAt = json.optString("expires_at", null);
                            int remainingDays = json.optInt("remaining_days", -1);
                            String lastPackage = json.optString("last_package", null);
                            String lastExpirationUpdate = json.optString("last_expiration_update", null);

                            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                            prefs.edit()
                                    .putString("phone", phone)
                                    .putString("status", status)
                                    .putString("expires_at", expiresAt)
                                    .putInt("remaining_days", remainingDays)
                                    .putString("last_package", lastPackage)
                                    .putString("last_expiration_update", lastExpirationUpdate)
                                    .apply();

                            // Called after apply(), so code run from the callback already reads
                            // the new values.
                            callback.onSuccess(status);
                        } else {
                            // A reply with success false stores nothing and keeps any earlier
                            // session.
                            callback.onError("Invalid number or not registered.");
                        }
                    } catch (Exception e) {
                        callback.onError("Error parsing response: " + e.getMessage());
                    }
                },
                error -> callback.onError("Network error: " + error.getMessage())
        );

        queue(context).add(request);
    }

    /**
     * Refreshes the stored session for the saved phone. With no phone it reports guest without
     * making any network call.
     */
    public static void checkUserStatus(Context context, AuthCallback callback) {
        String phone = getPhone(context);
        if (phone == null) {
            callback.onSuccess("guest");
            return;
        }

        String requestUrl = API_URL + "?number=" + phone;

        StringRequest request = new StringRequest(Request.Method.GET, requestUrl,
                response -> {
                    try {
                        JSONObject json = new JSONObject(response);
                        if (json.getBoolean("success")) {
                            String status = json.getString("status");
                            String expiresAt = json.optString("expires_at", null);
                            int remainingDays = json.optInt("remaining_days", -1);
                            String lastPackage = json.optString("last_package", null);
                            String lastExpirationUpdate = json.optString("last_expiration_update", null);

                            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                            // Unlike loginUser, this leaves phone untouched, because the request
                            // was built from that stored value.
                            prefs.edit()
                                    .putString("status", status)
                                    .putString("expires_at", expiresAt)
                                    .putInt("remaining_days", remainingDays)
                                    .putString("last_package", lastPackage)
                                    .putString("last_expiration_update", lastExpirationUpdate)
                                    .apply();

                            callback.onSuccess(status);
                        } else {
                            // Only status becomes guest here. The phone and the other fields stay,
                            // so isLoggedIn is still true.
                            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                            prefs.edit().putString("status", "guest").apply();
                            callback.onSuccess("guest");
                        }
                    } catch (Exception e) {
                        callback.onError("Invalid JSON: " + e.getMessage());
                    }
                },
                error -> callback.onError("Network error: " + error.getMessage())
        );

        queue(context).add(request);
    }

    // One queue for every call: each new queue starts worker threads that are never stopped.
    private static synchronized RequestQueue queue(Context context) {
        // The application context keeps the long-lived queue from holding an activity.
        // synchronized stops two first callers from each building a queue.
        if (queue == null) queue = Volley.newRequestQueue(context.getApplicationContext());
        return queue;
    }

    /**
     * True once loginUser has stored a phone, until logout clears it.
     */
    public static boolean isLoggedIn(Context context) {
        return getPhone(context) != null;
    }

    public static String getUserStatus(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The default matches the guest status that checkUserStatus reports when no phone is
        // known.
        return prefs.getString("status", "guest");
    }

    public static String getPhone(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getString("phone", null);
    }

    public static String getExpiresAt(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getString("expires_at", null);
    }

    public static int getRemainingDays(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // -1 means no count is known; ActiveActivity shows nothing for a negative value.
        return prefs.getInt("remaining_days", -1);
    }

    public static String getLastPackage(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getString("last_package", null);
    }

    public static String getLastExpirationUpdate(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getString("last_expiration_update", null);
    }

    /**
     * Clears every key in the file, so all getters fall back to their defaults and isLoggedIn
     * becomes false.
     */
    public static void logout(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit().clear().apply();
    }
}
