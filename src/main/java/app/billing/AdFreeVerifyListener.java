/*
 * Handles the server's reply to an ad-free verification request. Only when the reply's check field
 * reads Success, in any letter case, does it save the purchase's first product id with the
 * returned purchase and expiry times. It then posts an AdFreeApplyThread to the UI thread, so the
 * purchase is consumed and granted. Any other reply leaves the purchase untouched.
 */
package app.billing;

import com.garnera.wordsearchgame.WordSearchBaseActivity;
import app.network.ApiClient;

import org.json.JSONObject;

class AdFreeVerifyListener  implements ApiClient.ApiCallback {
    final AdFreeVerifyThread thread;

    AdFreeVerifyListener(AdFreeVerifyThread thread){
        super();
        this.thread = thread;
    }

    @Override
    public void onCompleted(boolean successful, JSONObject response) {
        try{
            if(response!=null && response.optString("check").equalsIgnoreCase("Success")){
                String productId = thread.purchase.getProducts().get(0);
                // optLong gives 0 when the field is missing or not numeric, and that 0 is then
                // saved.
                long purchaseDate = response.optLong("purchaseTime");
                long expiredDate = response.optLong("expiryTime");

                //Update Subscription
                thread.billingManager.activity.saveBillingInfo(true,productId, true, purchaseDate, expiredDate);


                Thread tsub = new AdFreeApplyThread(this);
                thread.billingManager.activity.runOnUiThread(tsub);
            }
        }catch (Exception e){
            WordSearchBaseActivity.logException(e);
        }
    }
}
