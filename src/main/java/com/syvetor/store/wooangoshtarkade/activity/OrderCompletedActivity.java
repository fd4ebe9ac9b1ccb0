/*
 * Shows the placed order's number and offers a button that opens that order's details in place of
 * this screen.
 */
package com.syvetor.store.wooangoshtarkade.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.syvetor.store.wooangoshtarkade.R;

/**
 * Tells that the order given by the int extra "order_id" is placed, and leads to its details.
 */
public class OrderCompletedActivity extends CustomActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_completed);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setupActionBar();
        getSupportActionBar().setTitle("ثبت سفارش");

        // A missing extra yields 0, which is then shown as the order number and passed on to the
        // detail screen.
        final int orderId = getIntent().getIntExtra("order_id", 0);
        ((TextView) findViewById(R.id.title_text_view)).setText("سفارش شما به شماره " + orderId + " با موفقیت ثبت شد.");

        findViewById(R.id.btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mActivity, OrderDetailActivity.class);
                intent.putExtra("order_id", orderId);
                startActivity(intent);
                // Finishing here takes this screen off the back stack, so Back from the order
                // details does not return to it.
                finish();
            }
        });
    }
}
