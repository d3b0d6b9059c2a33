package com.welderex.somalitv1;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/** Hands a +252 plan on to the USSD payment screen; it has no screen of its own. */
public class SuumaMemberApi extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String phone = getIntent().getStringExtra("phone_number");
        Intent i = new Intent(this, InternetActivity.class);
        i.putExtra("planName", getIntent().getStringExtra("planName"));
        i.putExtra("price", getIntent().getStringExtra("price"));
        i.putExtra("suumaNumber", phone != null && phone.startsWith("252") ? phone.substring(3) : phone);
        startActivity(i);
        finish();
    }
}
