// Stand-in for Google Play Billing's Purchase, read from its JSON: "productId" (or a "productIds" array),
// "purchaseToken", "purchaseState" (Purchase.PurchaseState.PENDING = 2 for pending, otherwise purchased),
// "acknowledged". Tests build one to hand to BillingClient.setOwnedPurchasesForTest.
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Purchase {
    public interface PurchaseState {
        int PURCHASED = 1;
        int PENDING = 2;
    }

    /**
     * The JSON and signature are kept only for acknowledged(); unlike the real class, there is no
     * getOriginalJson or getSignature.
     */
    private final String json;
    private final String signature;
    private final JSONObject info;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        this.json = jsonPurchaseInfo;
        this.signature = signature;
        this.info = new JSONObject(jsonPurchaseInfo);
    }

    public List<String> getProducts() {
        List<String> products = new ArrayList<>();
        JSONArray ids = info.optJSONArray("productIds");
        if (ids != null) {
            for (int i = 0; i < ids.length(); i++) products.add(ids.optString(i));
        } else if (info.has("productId")) {
            products.add(info.optString("productId"));
        }
        return products;
    }

    public String getPurchaseToken() {
        return info.optString("purchaseToken");
    }

    public boolean isAcknowledged() {
        return info.optBoolean("acknowledged", false);
    }

    public int getPurchaseState() {
        return info.optInt("purchaseState") == PurchaseState.PENDING ? PurchaseState.PENDING : PurchaseState.PURCHASED;
    }

    Purchase acknowledged() {
        try {
            return new Purchase(new JSONObject(json).put("acknowledged", true).toString(), signature);
        } catch (JSONException e) {
            return this;
        }
    }
}
