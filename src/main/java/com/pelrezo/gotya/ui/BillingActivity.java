package com.pelrezo.gotya.ui;

import android.os.Bundle;
import android.view.View;

import com.android.vending.billing.stub.BillingService;
import com.pelrezo.gotya.utils.ToastUtils;
import com.pelrezo.gotyalite.R;

import org.holoeverywhere.app.Activity;

/**
 * Offers the full version for sale through Google Play billing.
 */
public class BillingActivity extends Activity {
    /** The Google Play product of the full version. */
    public static final String PRODUCT_FULL_VERSION = "full_version";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_billing);
        findViewById(R.id.button_buy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A purchase that does not go through leaves the offer open.
                if (BillingService.purchase(PRODUCT_FULL_VERSION)) {
                    finish();
                } else {
                    ToastUtils.showErrorToast(BillingActivity.this, R.string.toast_billing_unavailable);
                }
            }
        });
    }
}
