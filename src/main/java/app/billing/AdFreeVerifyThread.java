/*
 * Runs off the UI thread and asks the game server to record a timed ad-free purchase for this
 * device. The request carries the device's Android id and the purchase's first product id, and it
 * goes to an endpoint built from the session's engine path. The reply goes to an
 * AdFreeVerifyListener, which uses this thread to reach the purchase, the callback and the
 * manager.
 */
package app.billing;

import com.android.billingclient.api.Purchase;
import app.network.ApiClient;

import org.json.JSONObject;

class AdFreeVerifyThread extends Thread{
    final Purchase purchase;
    final BillingManager.PurchaseCallback callback;
    final BillingManager billingManager;

    AdFreeVerifyThread(BillingManager billingManager, Purchase p, BillingManager.PurchaseCallback callback){
        super();
        this.billingManager = billingManager;
        this.purchase = p;
        this.callback = callback;
    }

    @Override
    public void run() {
        try{
            JSONObject jo = new JSONObject();
            jo.put("action", "storeadstime");
            jo.put("deviceId",billingManager.activity.getAndroidId());
            jo.put("productId", purchase.getProducts().get(0) );
            String url = "https://www.puzzles.example/engine/"+billingManager.activity.session.getEnginePath()+"/index.php";

            ApiClient client = ApiClient.getInstance();
            ApiClient.ApiCallback callbackListener = new AdFreeVerifyListener(this);
            // The listener is registered on the shared client before send, so that the reply to
            // this request reaches this purchase's listener.
            client.setCallback(callbackListener );
            client.send(url,jo,billingManager.activity);
        }catch (Exception e){

        }
    }
}
