/*
 * Stand-in for the app store's billing service (in-app purchases), which is not rebuilt here. There
 * is no store behind it: it holds no product as bought, and a purchase it is asked for ends unpaid.
 * Only a test may mark a product as bought, by adding its id to the set below from the tests.
 */
package store;

import android.app.Activity;

import java.util.HashSet;
import java.util.Set;

public class Billing {
    /** Ids of the products bought. Nothing in the program adds to it. */
    static final Set<String> bought = new HashSet<>();

    /** Whether the product with this id is bought. */
    public boolean isPurchased(String sku) {
        return bought.contains(sku);
    }

    /** Runs the purchase of the product with this id; true when it ends paid. */
    public boolean purchase(Activity activity, String sku) {
        return isPurchased(sku);
    }
}
