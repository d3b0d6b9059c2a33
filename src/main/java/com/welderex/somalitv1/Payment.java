package com.welderex.somalitv1;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/** The payment screen for +253 numbers: the plan, its price and the number, and the payment page. */
public class Payment extends AppCompatActivity {

    /** The extra that holds the plan's name. */
    protected String planExtra() {
        return "planName";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);

        Intent intent = getIntent();
        String plan = intent.getStringExtra(planExtra());
        String phone = intent.getStringExtra("phone_number");
        ((TextView) findViewById(R.id.paymentDetails)).setText(plan + "\n"
                + intent.getStringExtra("price") + " " + intent.getStringExtra("currency") + "\n" + phone);

        findViewById(R.id.btnPay).setOnClickListener(v -> startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://pay-portal.example/pay?number=" + phone + "&package=" + Uri.encode(plan)))));
    }
}
