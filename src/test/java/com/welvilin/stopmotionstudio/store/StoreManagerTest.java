/*
 * Checks that StoreManager treats a product as bought only after checkPurchases finds it marked in
 * TestPurchases, and that it then broadcasts NotificationItemPurchased once. The StoreManager
 * singleton and the TestPurchases flag are shared state, so finally undoes the flag and the
 * observer.
 */
package com.welvilin.stopmotionstudio.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.media.BroadcastHelper;
import billing.TestPurchases;

@RunWith(RobolectricTestRunner.class)
public class StoreManagerTest {

    @Test
    public void productsStayLockedUntilTheServiceReportsAPurchase() {
        StoreManager store = StoreManager.getInstance();
        store.init(RuntimeEnvironment.getApplication());
        List<String> posted = new ArrayList<>();
        // The observer is registered under this test object, so unregisterObserver(this, null)
        // removes it. It records the action of every broadcast it receives, in order.
        BroadcastHelper.registerObserver(this, null, "NotificationItemPurchased", new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                posted.add(intent.getAction());
            }
        });
        try {
            assertFalse(store.isProductPurchased("stopmotion_4kuhdtv"));
            assertTrue("the feature pack is offered", store.isPurchaseAvailable());
            // purchase returns false here and must neither unlock the product nor post a
            // broadcast.
            assertFalse("the store declines", store.purchase("stopmotion_4kuhdtv"));
            assertFalse(store.isProductPurchased("stopmotion_4kuhdtv"));
            assertTrue(posted.isEmpty());

            // Setting the flag alone changes nothing until checkPurchases runs. That call unlocks
            // the product and posts exactly one notification.
            TestPurchases.setPurchased("stopmotion_4kuhdtv", true);
            store.checkPurchases();

            assertTrue(store.isProductPurchased("stopmotion_4kuhdtv"));
            assertFalse(store.isProductPurchased("stopmotion_paint"));
            // The store knows only the 4K pack, so the paint product reads as not bought.
            assertEquals(Collections.singletonList("stopmotion_4kuhdtv"), store.getProductIds());
            assertEquals(Collections.singletonList("NotificationItemPurchased"), posted);
        } finally {
            TestPurchases.setPurchased("stopmotion_4kuhdtv", false);
            BroadcastHelper.unregisterObserver(this, null);
        }
    }
}
