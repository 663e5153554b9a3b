package com.welvilin.stopmotionstudio.store;

import android.content.Context;

import app.media.Localizer;
import dialog.AlertDialogBuilder;

/**
 * The store page of one product: asks the store to sell it and tells how that ended. Where no store
 * can be reached, or the store declines, it says so, and the product stays locked.
 */
public class StoreView {

    private StoreView() {
    }

    public static void startStore(Context context, String productId) {
        AlertDialogBuilder alert = new AlertDialogBuilder(context);
        alert.setTitle(Localizer.translate("store_title_" + productId.replace("stopmotion_", "")));
        StoreManager store = StoreManager.getInstance();
        if (store.isProductPurchased(productId)) {
            alert.setMessage(Localizer.translate("You already own this item."));
        } else if (!store.isSupported()) {
            alert.setType(AlertDialogBuilder.AlertType.CAAlertViewTypeCaution);
            alert.setMessage(Localizer.translate("The store is not available. Please try again later."));
        } else if (store.purchase(productId)) {
            alert.setMessage(Localizer.translate("Thank you for your purchase."));
        } else {
            alert.setType(AlertDialogBuilder.AlertType.CAAlertViewTypeCaution);
            alert.setMessage(Localizer.translate("The purchase was not completed."));
        }
        alert.setPositiveButton(Localizer.translate("OK"), (dialog, which) -> {
        });
        alert.show();
    }
}
