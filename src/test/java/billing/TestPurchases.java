package billing;

/** Test code only: records or drops a purchase in the billing stand-in. */
public final class TestPurchases {

    private TestPurchases() {
    }

    public static void setPurchased(String productId, boolean purchased) {
        BillingService.getInstance().setPurchased(productId, purchased);
    }
}
