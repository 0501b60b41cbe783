// Stand-in for Google Play Billing's BillingClient: connects at once and answers unpaid. Nothing is owned and a
// purchase flow ends with USER_CANCELED, unless a test's own call to setOwnedPurchasesForTest put purchases in the
// store; those come back from queryPurchasesAsync and from a purchase flow for their product.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {
    public interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_NOT_OWNED = 8;
    }

    private static final Map<String, List<Purchase>> owned = new HashMap<>();

    /** Test hook: the purchases the store holds for a product type ("inapp" or "subs"); null or empty clears it. */
    public static synchronized void setOwnedPurchasesForTest(String productType, List<Purchase> purchases) {
        owned.put(productType, purchases == null ? new ArrayList<>() : new ArrayList<>(purchases));
    }

    private static final List<String> launched = new ArrayList<>();

    /** Test hook: the products whose purchase flow was launched, in order (read-only copy). */
    public static synchronized List<String> getLaunchedFlowsForTest() {
        return new ArrayList<>(launched);
    }

    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Has no effect here; the real call turns on support for pending purchases.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * A null listener is allowed here; the real build() throws for it.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public void startConnection(BillingClientStateListener stateListener) {
        ready = true;
        stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Every feature reports OK here, whatever the device supports.
     */
    public BillingResult isFeatureSupported(String feature) {
        return new BillingResult(BillingResponseCode.OK);
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        List<Purchase> list;
        synchronized (BillingClient.class) {
            List<Purchase> held = owned.get(params.productType);
            list = held == null ? new ArrayList<>() : new ArrayList<>(held);
        }
        responseListener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), list);
    }

    /**
     * Every requested product comes back, even an undefined one the real query would leave out.
     */
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        List<ProductDetails> list = new ArrayList<>();
        for (QueryProductDetailsParams.Product p : params.productList) {
            list.add(new ProductDetails(p.productId, p.productType));
        }
        responseListener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK), list);
    }

    /**
     * The listener hears the outcome before this returns and no purchase screen is shown; the real
     * flow shows Play's screen and reports later.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        List<Purchase> bought = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (BillingFlowParams.ProductDetailsParams item : params.productDetailsParamsList) {
                launched.add(item.productDetails.getProductId());
                Purchase p = find(item.productDetails.getProductId(), null);
                if (p != null) bought.add(p);
            }
        }
        if (listener != null) {
            if (bought.isEmpty()) {
                listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
            } else {
                listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), bought);
            }
        }
        return new BillingResult(BillingResponseCode.OK);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        int code = BillingResponseCode.ITEM_NOT_OWNED;
        synchronized (BillingClient.class) {
            for (List<Purchase> list : owned.values()) {
                for (int i = 0; i < list.size(); i++) {
                    if (list.get(i).getPurchaseToken().equals(params.purchaseToken)) {
                        list.set(i, list.get(i).acknowledged());
                        code = BillingResponseCode.OK;
                    }
                }
            }
        }
        responseListener.onAcknowledgePurchaseResponse(new BillingResult(code));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        int code;
        synchronized (BillingClient.class) {
            code = find(null, params.purchaseToken) != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
            for (List<Purchase> list : owned.values()) {
                list.removeIf(p -> p.getPurchaseToken().equals(params.purchaseToken));
            }
        }
        responseListener.onConsumeResponse(new BillingResult(code), params.purchaseToken);
    }

    private static Purchase find(String productId, String token) {
        for (List<Purchase> list : owned.values()) {
            for (Purchase p : list) {
                if (productId != null ? p.getProducts().contains(productId) : p.getPurchaseToken().equals(token)) return p;
            }
        }
        return null;
    }
}
