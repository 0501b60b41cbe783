/*
 * Connects the game to the Play Billing client, starts purchases and turns completed purchases
 * into game state. Construction opens the billing connection; once setup reports OK, it marks
 * billing ready and silently restores owned in-app and subscription purchases with no callback. A
 * user purchase runs through purchaseInAppProduct, PurchaseThread, PendingPurchaseListener and
 * launchPurchaseFlow, and the library answers in onPurchasesUpdated. processPurchases then routes
 * each purchase by state and product: the subscription is acknowledged, timed ad-free products are
 * verified with the server first, and every other product is consumed by processPurchase. Grants
 * write static GameState flags and go through whichever activity was set most recently.
 */
package app.billing;

import static app.common.GameState.adFreeSubscription;
import static app.common.GameState.adFreeTimed;
import static app.common.GameState.billingReady;
import static app.common.GameState.showAllHints;
import static app.common.GameState.unlimitedThemes;
import static app.common.GameState.unlockLevels;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.garnera.wordsearchgame.R;
import com.garnera.wordsearchgame.WordSearchBaseActivity;

import java.util.ArrayList;
import java.util.List;

public class BillingManager implements PurchasesUpdatedListener {
    /**
     * Product ids compared against Purchase.getProducts(). The two unlocks and the themes product
     * set GameState flags, and the three hint packs credit 50, 100 and 200 hints. The three timed
     * ad-free products go through server verification, and skuAdChoice is the subscription, which
     * is acknowledged rather than consumed.
     */
    private static final String skuShowAllHints = "wordsearch_show_all_hints";
    private static final String skuUnlockLevels = "wordsearch_unlock_levels";
    private static final String skuUnlimitedThemes = "com_garnera_wordsearchgame_unlimted_themes";
    private static final String skuFiftyHints = "comrjswordsearchgame_fiftyhints";
    private static final String skuHundredHints = "comrjswordsearchgame_hundredhints";
    private static final String skuTwoHundredHints = "comrjswordsearchgame_twohundredhints";
    private static final String skuAdFreeOneWeek = "comrjswordsearchgame_adfreeoneweek";
    private static final String skuAdFreeOneMonth = "comrjswordsearchgame_adfreeonemonth";
    private static final String skuAdFreeOneQuater = "comrjswordsearchgame_adfreethreemonths";
    private static final String skuAdChoice = "wsearch_one_yr_ad_free_sub_199";

    /**
     * Built in setupBillingClient and stays null if the builder throws; every purchase path checks
     * it and isReady before use.
     */
    BillingClient billingClient;
    /**
     * Target of every grant, alert and billing flow. setActivity and purchaseInAppProduct replace
     * it, so results go to whichever activity was set most recently, even for callbacks already in
     * flight.
     */
    WordSearchBaseActivity activity = null;
    /**
     * Shown by launchPurchaseFlow whenever the client is not ready, for in-app products as well as
     * subscriptions.
     */
    String subscriptionUnsupportedMessage = "Subscriptions not supported on your device yet. Sorry!";
    /**
     * Receives outcomes only for purchases delivered through onPurchasesUpdated. Purchases
     * restored at startup are processed with a null callback, which also switches hint packs to
     * silent crediting.
     */
    private PurchaseCallback listener;

    /**
     * Reports whether acknowledgePurchase succeeded; ok is also true when the purchase was already
     * acknowledged.
     */
    private interface  ResultCallback {
        void onResult(boolean ok);
    }

    /**
     * The connection starts here, but nothing can be bought until onBillingSetupFinished reports
     * OK.
     */
    public BillingManager(WordSearchBaseActivity mainActivity){
        this.activity = mainActivity;
        setupBillingClient();
    }

    /**
     * Does nothing at all when callback is null. An already acknowledged purchase reports true at
     * once, without a library call. Otherwise the acknowledgement is sent by purchase token, and
     * ok is true only for response code OK. If billingClient is null, the callback is never
     * called.
     */
    private void acknowledgePurchase(final Purchase purchase,final ResultCallback callback) {

        try {
            if (callback != null) {
                if (purchase.isAcknowledged()) {
                    callback.onResult(true);
                } else {
                    if(billingClient!=null) {
                        AcknowledgePurchaseParams aparams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                        AcknowledgePurchaseResponseListener  acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener () {
                            @Override
                            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                                callback.onResult(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK);
                            }
                        };
                        billingClient.acknowledgePurchase(aparams, acknowledgePurchaseResponseListener);
                    }
                }
            }
        } catch (Exception e) {
            WordSearchBaseActivity.logException(e);
        }

    }

    /**
     * Restores what the user already owns: in-app purchases always, and subscriptions only if the
     * device supports them. Both queries are asynchronous and may answer in either order. Both
     * pass a null callback to processPurchases, so their grants are silent.
     */
    private void queryPurchases(){

        try{

            PurchasesResponseListener  queryPurchaseListener = new PurchasesResponseListener () {
                @Override
                public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                    // An empty in-app result is skipped so that it cannot reach the branch of
                    // processPurchases that clears adFreeSubscription.
                    if(purchases!=null && purchases.size()>0)
                        processPurchases(purchases, null);
                }
            };

            billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType("inapp").build(), queryPurchaseListener);

            BillingResult responseCode = billingClient.isFeatureSupported("subscriptions");
            boolean subscriptionsSupported = responseCode.getResponseCode() == BillingClient.BillingResponseCode.OK;
            if (subscriptionsSupported) {
                queryPurchaseListener = new PurchasesResponseListener () {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult responseCode, List<Purchase> purchases) {
                        // The subscription result is forwarded even when null or empty, so a user
                        // who no longer holds skuAdChoice gets adFreeSubscription set to false.
                        processPurchases(purchases, null);
                    }
                };

                billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType("subs").build(), queryPurchaseListener);
            }

        }catch (Exception e){
            WordSearchBaseActivity.logException(e);
        }

    }

    /**
     * Grants a non-subscription purchase; AdFreeApplyThread also calls it once a timed ad-free
     * purchase is verified. An acknowledged purchase is granted at once, but only the two unlock
     * products change state on that path; any other product just reports success. An
     * unacknowledged purchase is consumed first and granted in the consume response, so nothing is
     * granted if consumption fails. On both paths the callback, when present, receives the first
     * product id.
     */
    final void processPurchase(Purchase purchase, PurchaseCallback callback){
        try{

            if(purchase.isAcknowledged()){
                //Grant Immediately
                if(purchase.getProducts().contains(skuShowAllHints)){
                    showAllHints = true;
                    activity.setHintPurchased(showAllHints);
                }else if(purchase.getProducts().contains(skuUnlockLevels)) {
                    unlockLevels = true;
                    activity.setLevelPurchased(unlockLevels);
                }
                if(callback!=null){
                    callback.onSuccess(purchase.getProducts().get(0));
                }
            }else{
                //Consume, then update game state and credit hints
                ConsumeResponseListener  consumeResponseListener = new ConsumeResponseListener () {
                    @Override
                    public void onConsumeResponse(BillingResult responseCode, String purchaseToken) {
                        // State changes only when the consume returns OK, but the callback below
                        // still hears the outcome either way.
                        boolean success = responseCode.getResponseCode() == BillingClient.BillingResponseCode.OK;
                        if(success) {
                            // The else-if chain grants only the first matching product, even if a
                            // purchase lists several products.
                            if (purchase.getProducts().contains(skuShowAllHints)) {
                                showAllHints = true;
                                activity.setHintPurchased(showAllHints);
                                // Events are logged only for user-started purchases, where
                                // callback is non-null; restored unlocks are not logged.
                                if(callback!=null)
                                    WordSearchBaseActivity.logEvent("InApp", skuShowAllHints);
                            } else if (purchase.getProducts().contains(skuUnlockLevels)) {
                                unlockLevels = true;
                                activity.setLevelPurchased(unlockLevels);
                                if(callback!=null)
                                    WordSearchBaseActivity.logEvent("InApp", skuUnlockLevels);
                            }else if (purchase.getProducts().contains(skuUnlimitedThemes)) {
                                unlimitedThemes = true;
                                activity.setThemeDownloadEnabled(unlimitedThemes);
                                if(callback!=null) {
                                    WordSearchBaseActivity.logEvent("InApp", skuUnlimitedThemes);
                                    activity.onResumeHookA();
                                }
                            }else if (purchase.getProducts().contains(skuFiftyHints)) {
                                if(callback!=null) {
                                    WordSearchBaseActivity.logEvent("InApp", skuFiftyHints);
                                    activity.onHintsGranted(true, 50);
                                }else {
                                    WordSearchBaseActivity.logEvent("InAppSilent", skuFiftyHints);
                                    int hintCount = activity.getHintCount();
                                    hintCount += 50;
                                    activity.setHintCount(hintCount);
                                }
                            }else if (purchase.getProducts().contains(skuHundredHints)) {
                                if(callback!=null) {
                                    WordSearchBaseActivity.logEvent("InApp", skuHundredHints);
                                    activity.onHintsGranted(true,100);
                                }else {
                                    WordSearchBaseActivity.logEvent("InAppSilent", skuHundredHints);
                                    int hintCount = activity.getHintCount();
                                    hintCount += 100;
                                    activity.setHintCount(hintCount);
                                }
                            }else if (purchase.getProducts().contains(skuTwoHundredHints)) {
                                if(callback!=null) {
                                    WordSearchBaseActivity.logEvent("InApp", skuTwoHundredHints);
                                    activity.onHintsGranted(true,200);
                                }else {
                                    WordSearchBaseActivity.logEvent("InAppSilent", skuTwoHundredHints);
                                    int hintCount = activity.getHintCount();
                                    hintCount += 200;
                                    activity.setHintCount(hintCount);
                                }
                            }else if(purchase.getProducts().contains(skuAdFreeOneWeek) || purchase.getProducts().contains(skuAdFreeOneMonth) || purchase.getProducts().contains(skuAdFreeOneQuater)){
                                grantAdFree();
                            }

                        }
                        // A consumed product that matched no branch still reports success with its
                        // first product id.
                        if(callback!=null) {
                            if (success) {
                                callback.onSuccess(purchase.getProducts().get(0));
                            } else {
                                callback.onFailure();
                            }
                        }
                    }

                };

                ConsumeParams consumeParams =
                        ConsumeParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();

                // The consume response arrives asynchronously, so processPurchase returns before
                // any grant is made.
                billingClient.consumeAsync(consumeParams, consumeResponseListener);
            }
        }catch (Exception e){
            WordSearchBaseActivity.logException(e);
        }
    }

    /**
     * Routes each purchase by its state. Only PURCHASED purchases are granted. PENDING ones are
     * neither acknowledged nor consumed, and only a user-started purchase gets an alert about
     * them. A null or empty list clears adFreeSubscription, which is how a subscription the user
     * no longer holds is switched off.
     */
    private void processPurchases(List<Purchase> purchases, PurchaseCallback callback){
        try {
            if(purchases!=null && purchases.size()>0){
                for(Purchase purchase : purchases) {
                    int purchaseState = purchase.getPurchaseState();
                    switch (purchaseState){
                        case Purchase.PurchaseState.PURCHASED:
                            //Acknowledge and verify at back end
                            if(purchase.getProducts().contains(skuAdChoice)){
                                // The subscription is acknowledged and never consumed, and
                                // adFreeSubscription follows the result of the acknowledgement. If
                                // the subscription is already acknowledged, the flag is set true
                                // without a library call.
                                acknowledgePurchase(purchase, new ResultCallback() {
                                    @Override
                                    public void onResult(boolean ok) {
                                        adFreeSubscription = ok;
                                        //Notify Ad Free Subscription Switched On
                                        if(callback!=null){
                                            if(ok){
                                                callback.onSuccess(purchase.getProducts().get(0));
                                                WordSearchBaseActivity.logEvent("InApp", skuAdChoice);
                                            }
                                            else
                                                callback.onFailure();
                                        }

                                    }
                                });
                            }else if(purchase.getProducts().contains(skuAdFreeOneWeek) || purchase.getProducts().contains(skuAdFreeOneMonth) || purchase.getProducts().contains(skuAdFreeOneQuater)){

                                // Verification runs on its own thread. processPurchase is called
                                // later only if the server reply reads Success, so an unverified
                                // timed purchase is never consumed or granted here.
                                verifyAdFreeWithServer(purchase,callback);

                            }else{
                                processPurchase(purchase,callback);
                            }

                            break;
                        case Purchase.PurchaseState.PENDING:
                            //Do Not Acknowledge
                            //Notify Purchase Pending
                            if(callback!=null){
                                // Restored pending purchases have a null callback, so they are
                                // passed over without an alert.
                                activity.showAlert(activity.getResources().getString(R.string.your_current_purchase_pending_txt));
                            }
                            break;
                        // Any other state, such as unspecified, counts as a failure.
                        default:
                            //Notify Failure
                            if(callback!=null){ callback.onFailure(); }
                            break;
                    }
                }
            }else{
                adFreeSubscription = false;
            }
        }catch (Exception e){
            WordSearchBaseActivity.logException(e);
        }
    }

    /**
     * Shared by all three timed products: sets the timed ad-free flag, saves it through the
     * activity and lets the activity react to it.
     */
    private void grantAdFree() {
        adFreeTimed = true;
        activity.setAdsPurchased(adFreeTimed);
        activity.onAdFreeGranted();
    }

    /**
     * A new thread per purchase keeps the network request off the caller's thread.
     */
    private void verifyAdFreeWithServer(Purchase purchase, PurchaseCallback callback){
        AdFreeVerifyThread aft = new AdFreeVerifyThread(this, purchase, callback);
        aft.start();
    }

    private void setupBillingClient() {
        try{
            // This instance is registered as the purchases-updated listener, so results from
            // launchBillingFlow return to onPurchasesUpdated. enablePendingPurchases lets the
            // library deliver PENDING purchases.
            billingClient = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build();
            BillingClientStateListener  billingClientStateListener = new BillingClientStateListener () {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    try {
                        // Restoring purchases waits for a successful setup. On any other response
                        // code, billingReady is false and no retry is made here.
                        if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                        {
                            billingReady = true;
                            queryPurchases();
                        }else{
                            billingReady = false;
                        }
                    } catch (Exception e) {
                        WordSearchBaseActivity.logException(e);
                    }
                }

                // A disconnect leaves billingReady as it was; the purchase paths check isReady
                // themselves before using the client.
                @Override
                public void onBillingServiceDisconnected() {

                }
            };
            billingClient.startConnection(billingClientStateListener);
        }catch (Exception e){
            WordSearchBaseActivity.logException(e);
        }

    }

    /**
     * Library callback for purchases made through launchBillingFlow. OK passes them to
     * processPurchases with the registered listener. A user cancel is ignored without telling the
     * listener, and every other code reports onFailure.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        try{
            int responseCode = billingResult.getResponseCode();
            switch (responseCode) {
                case BillingClient.BillingResponseCode.OK:
                    processPurchases(purchases, listener);
                    break;
                case BillingClient.BillingResponseCode.USER_CANCELED:
                    //Nothing to do when the user cancels
                    break;
                default:
                    //Failure of some sort
                    if(listener!=null){
                        listener.onFailure();
                    }
                    break;
            }
        }catch (Exception e){
            WordSearchBaseActivity.logException(e);
        }

    }

    /**
     * Looks up the product's details and launches the purchase screen from inside the details
     * callback, so nothing happens until that asynchronous query returns. Only details whose id
     * matches productId, ignoring case, are launched. purchaseType must be subs or inapp; for any
     * other value the params list stays empty.
     */
    public void launchPurchaseFlow(String productId, String purchaseType){

        try {
            if (billingClient != null && billingClient.isReady()) {

                List<QueryProductDetailsParams.Product> productItems = new ArrayList<>();
                productItems.add(QueryProductDetailsParams.Product.newBuilder().setProductId(productId).setProductType(purchaseType).build());

                QueryProductDetailsParams params =
                        QueryProductDetailsParams.newBuilder()
                                .setProductList(productItems)
                                .build();

                ProductDetailsResponseListener detailsResponseListener = new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> list) {
                        // Process the result.
                        if (list != null) {
                            for (ProductDetails productDetails : list) {
                                if (productDetails.getProductId().equalsIgnoreCase(productId)) {
                                    List<BillingFlowParams.ProductDetailsParams> productList = new ArrayList<>();
                                    if (purchaseType.equalsIgnoreCase("subs")) {
                                        // Takes the first non-empty offer token: for example, an
                                        // empty token followed by abc gives abc. With no offers at
                                        // all, the token stays empty.
                                        String scheme = "";
                                        if (productDetails.getSubscriptionOfferDetails() != null) {
                                            for (ProductDetails.SubscriptionOfferDetails os : productDetails.getSubscriptionOfferDetails()) {
                                                scheme = os.getOfferToken();
                                                if (!scheme.isEmpty())
                                                    break;
                                            }
                                        }
                                        productList.add(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails).setOfferToken(scheme).build());
                                    } else if (purchaseType.equalsIgnoreCase("inapp")) {
                                        productList.add(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails).build());
                                    }
                                    BillingFlowParams launchParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(productList).build();
                                    billingClient.launchBillingFlow(activity, launchParams);
                                }
                            }
                        }
                    }
                };

                // query details
                billingClient.queryProductDetailsAsync(params, detailsResponseListener);

            } else {
                activity.showAlert(subscriptionUnsupportedMessage);
            }
        }catch (Exception e){
            WordSearchBaseActivity.logException(e);
        }
    }

    /**
     * Points the manager at the calling activity and posts PurchaseThread to the UI thread.
     * runOnUiThread runs it there, so no separate thread starts.
     */
    public void purchaseInAppProduct(WordSearchBaseActivity mainActivity, String sku){
        activity = mainActivity;
        activity.runOnUiThread(new PurchaseThread(this, activity, sku));
    }

    /**
     * Set before a purchase so that onPurchasesUpdated can report back to the caller; it stays in
     * place until replaced.
     */
    public void setListener(PurchaseCallback callback){
        this.listener = callback;
    }
    public void setActivity(WordSearchBaseActivity activity){this.activity = activity;}

    /**
     * onSuccess receives the purchase's first product id, not a product type.
     */
    public interface PurchaseCallback {
        void onSuccess(String purchaseType);
        void onFailure();
    }

}
