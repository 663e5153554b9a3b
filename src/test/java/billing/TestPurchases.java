/*
 * Reaches BillingService's private owned set by reflection and adds or removes a product id,
 * changing it while holding the service instance's monitor. Reflection failures become an
 * AssertionError, failing the calling test.
 */
package billing;

import java.lang.reflect.Field;
import java.util.Set;

/** Test code only: records or drops a purchase in the billing stand-in's set of owned products. */
public final class TestPurchases {

    private TestPurchases() {
    }

    @SuppressWarnings("unchecked")
    public static void setPurchased(String productId, boolean purchased) {
        try {
            Field field = BillingService.class.getDeclaredField("owned");
            field.setAccessible(true);
            Set<String> owned = (Set<String>) field.get(BillingService.getInstance());
            // Locked on the same instance so the change does not interleave with code synchronized
            // on the service.
            synchronized (BillingService.getInstance()) {
                if (purchased) {
                    owned.add(productId);
                } else {
                    owned.remove(productId);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
