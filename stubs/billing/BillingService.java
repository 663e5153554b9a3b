package billing;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * STAND-IN for a store's billing service, which is not available to this build. It is a reachable
 * store that sells nothing: it owns no purchase, so every product answers unpaid, and it declines
 * every purchase asked of it. Nothing here records a purchase: only the tests do, through
 * TestPurchases.
 */
public final class BillingService {

    private static final BillingService INSTANCE = new BillingService();

    private final Set<String> owned = new LinkedHashSet<>();

    private BillingService() {
    }

    public static BillingService getInstance() {
        return INSTANCE;
    }

    /** Whether a store can be reached to buy something: this one always can. */
    public boolean isAvailable() {
        return true;
    }

    /** Asks the store to sell productId; whether it was bought. This store declines every purchase. */
    public boolean purchase(String productId) {
        return false;
    }

    /** The ids of the products this user owns. */
    public synchronized List<String> queryPurchases() {
        return new ArrayList<>(owned);
    }
}
