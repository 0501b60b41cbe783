/*
 * Starts a purchase the user asked for. purchaseInAppProduct passes it to runOnUiThread, so run
 * executes on the UI thread rather than as a separate thread. It first points the manager at this
 * activity, so later alerts and grants go there. Then, if the billing client exists and is ready,
 * it queries owned in-app purchases and lets PendingPurchaseListener decide whether to launch the
 * flow; otherwise it shows the not-supported alert.
 */
package app.billing;

import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.garnera.wordsearchgame.R;
import com.garnera.wordsearchgame.WordSearchBaseActivity;

class PurchaseThread extends Thread{
    final String sku;
    final BillingManager billingManager;
    final WordSearchBaseActivity activity;

    PurchaseThread(BillingManager billingManager, WordSearchBaseActivity activity, String sku){
        super();
        this.billingManager = billingManager;
        this.activity = activity;
        this.sku = sku;
    }

    @Override
    public void run() {
        try{
            billingManager.setActivity(activity);
            if (billingManager.billingClient != null && billingManager.billingClient.isReady()) {
                QueryPurchasesParams queryParams = QueryPurchasesParams.newBuilder().setProductType("inapp").build();
                PurchasesResponseListener purchaseListener = new PendingPurchaseListener(this);
                billingManager.billingClient.queryPurchasesAsync(queryParams, purchaseListener);
            }else{
                billingManager.activity.showAlert(billingManager.activity.getResources().getString(R.string.inapp_purchase_not_supported));
            }
        }catch (Exception e){
            WordSearchBaseActivity.logException(e);
        }
    }
}
