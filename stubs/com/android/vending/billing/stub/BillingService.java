// Stand-in for Google Play in-app billing (the Play Store's billing service can't be had here): the purchases of this process, kept in memory. It answers unpaid: a purchase asked for through it never goes through, and only a test's own setPurchased call records one.
package com.android.vending.billing.stub;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class BillingService {
    private static final Set<String> purchases = Collections.synchronizedSet(new HashSet<String>());

    public static boolean isPurchased(String productId) {
        return purchases.contains(productId);
    }

    /**
     * Asks the store to sell the product. This store takes no payment, so nothing is bought and
     * the answer is false.
     */
    public static boolean purchase(String productId) {
        return false;
    }

    /**
     * For tests: records the product as bought (or no longer bought), as a completed purchase
     * (or a refund) would.
     */
    public static void setPurchased(String productId, boolean purchased) {
        if (purchased) {
            purchases.add(productId);
        } else {
            purchases.remove(productId);
        }
    }
}
