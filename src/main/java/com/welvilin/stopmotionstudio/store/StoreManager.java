package com.welvilin.stopmotionstudio.store;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.media.BroadcastHelper;
import billing.BillingService;

/**
 * The in-app products and what this user owns of them, as the billing service reports. A feature
 * behind a product stays locked until the service reports that product as purchased.
 */
public class StoreManager {

    /** Posted when the owned products change. */
    public static final String NOTIFICATION_ITEM_PURCHASED = "NotificationItemPurchased";

    public static final List<String> PRODUCT_IDS = Collections.unmodifiableList(Arrays.asList(
            "stopmotion_featurepack",
            "stopmotion_4kuhdtv",
            "stopmotion_moviethemes",
            "stopmotion_greenscreen",
            "stopmotion_soundfx",
            "stopmotion_rotoscoping",
            "stopmotion_import",
            "stopmotion_paint"));

    private static StoreManager instance;

    private Context context;
    private List<String> purchased = new ArrayList<>();

    protected StoreManager() {
    }

    public static synchronized StoreManager getInstance() {
        if (instance == null) {
            instance = new StoreManager();
        }
        return instance;
    }

    public void init(Context context) {
        this.context = context;
        this.purchased = BillingService.getInstance().queryPurchases();
    }

    /** Reads the owned products again; posts NotificationItemPurchased when they changed. */
    public void checkPurchases() {
        List<String> now = BillingService.getInstance().queryPurchases();
        if (!now.equals(purchased)) {
            purchased = now;
            if (context != null) {
                BroadcastHelper.sendBroadcast(context, NOTIFICATION_ITEM_PURCHASED);
            }
        }
    }

    /** Asks the store to sell the product; whether it was bought. A purchase posts NotificationItemPurchased. */
    public boolean purchase(String productId) {
        boolean bought = BillingService.getInstance().purchase(productId);
        checkPurchases();
        return bought;
    }

    public boolean isProductPurchased(String productId) {
        return productId != null && BillingService.getInstance().queryPurchases().contains(productId);
    }

    /** Whether the store can be reached to buy a product. */
    public boolean isSupported() {
        return BillingService.getInstance().isAvailable();
    }

    /** Whether the feature pack is still to buy and a store to buy it from (the explorer's store button and buy card). */
    public boolean isPurchaseAvailable() {
        return isSupported() && !isProductPurchased("stopmotion_featurepack");
    }

    /** The ids of the products this user owns. */
    public List<String> getProductIds() {
        return BillingService.getInstance().queryPurchases();
    }
}
