/*
 * First checkout step: reads the checked delivery-mode radio button when Continue is pressed and
 * starts the address step. All extras this screen received are copied onto the next intent, with
 * deliveryModeId added as 1 for home delivery or 2 for store pickup. The toolbar's up arrow and
 * the back key both leave with a reverse slide animation.
 */
package com.almebex.app.lib.checkout;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.almebex.app.lib.R;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

/**
 * First checkout step for stores with pickup: the customer picks home delivery or store pickup,
 * and the address step gets the chosen store_delivery_mode_id as "deliveryModeId" along with the
 * extras this screen was started with.
 */
public class CheckoutTypeActivity extends AppCompatActivity implements View.OnClickListener {

    // The store's delivery modes, as store_delivery_mode_id.
    public static final String MODE_HOME_DELIVERY = "1";
    public static final String MODE_STORE_PICKUP = "2";

    private Context mContext;
    private Toolbar mToolbar;
    private RadioGroup radioGroupDeliveryMode;
    private Button btnContinue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must contain the toolbar, radioGroupDeliveryMode and btnContinue ids looked
        // up below.
        setContentView(R.layout.activity_checkout_type);

        mContext = this;

        mToolbar = findViewById(R.id.toolbar);
        mToolbar.setContentInsetStartWithNavigation(0);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setTitle("Delivery Type");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        radioGroupDeliveryMode = findViewById(R.id.radioGroupDeliveryMode);
        btnContinue = findViewById(R.id.btnContinue);
        btnContinue.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnContinue) {
            String deliveryModeId;
            // Only the store-pickup button yields mode 2; any other checked button, or none at
            // all, yields home delivery.
            if (radioGroupDeliveryMode.getCheckedRadioButtonId() == R.id.rbStorePickup) {
                deliveryModeId = MODE_STORE_PICKUP;
            } else {
                deliveryModeId = MODE_HOME_DELIVERY;
            }

            Intent intent = new Intent(mContext, CheckoutAddressActivity.class);
            // Copies every extra of the incoming intent, so the store settings reach the address
            // step unchanged.
            intent.putExtras(getIntent());
            // Put after the copy, so it replaces any deliveryModeId that came in.
            intent.putExtra("deliveryModeId", deliveryModeId);
            startActivity(intent);
            // Slide-in animation, matched by the reverse slide in onBackPressed.
            overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow takes the same path as the back key.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // ViewPump wraps the base context so view inflation goes through its interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }
}
