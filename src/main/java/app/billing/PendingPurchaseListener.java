/*
 * Checks for a pending purchase before every in-app purchase. It receives the owned in-app
 * purchases that PurchaseThread queried. If any of them is still PENDING, it shows the pending
 * alert instead of buying; otherwise it starts the purchase flow for the thread's sku as an inapp
 * product. A null or empty list counts as nothing pending.
 */
package app.billing;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.Purchase;
import com.garnera.wordsearchgame.R;

import java.util.List;

class PendingPurchaseListener implements PurchasesResponseListener {
    final PurchaseThread thread;

    PendingPurchaseListener(PurchaseThread thread){
        super();
        this.thread = thread;
    }

    @Override
    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
        boolean pendingFound = false;
        if(list!=null && list.size()>0){
            for(Purchase p : list){
                if(p.getPurchaseState() == Purchase.PurchaseState.PENDING){
                    pendingFound = true;
                    break;
                }
            }
        }
        if(pendingFound) {
            thread.billingManager.activity.showAlert(thread.billingManager.activity.getResources().getString(R.string.your_last_purchase_is_pending));
        }else {
            thread.billingManager.launchPurchaseFlow(thread.sku, "inapp");
        }
    }
}
