package billing;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * STAND-IN for a store's billing service, which is not available to this build. There is no store
 * to reach: it is never available and owns no purchase, so every product answers unpaid. Only
 * code in this package (the tests) can record a purchase.
 */
public final class BillingService {

    private static final BillingService INSTANCE = new BillingService();

    private final Set<String> owned = new LinkedHashSet<>();

    private BillingService() {
    }

    public static BillingService getInstance() {
        return INSTANCE;
    }

    /** Whether a store can be reached to buy something: never. */
    public boolean isAvailable() {
        return false;
    }

    /** The ids of the products this user owns. */
    public synchronized List<String> queryPurchases() {
        return new ArrayList<>(owned);
    }

    /** For tests only. */
    synchronized void setPurchased(String productId, boolean purchased) {
        if (purchased) {
            owned.add(productId);
        } else {
            owned.remove(productId);
        }
    }
}
