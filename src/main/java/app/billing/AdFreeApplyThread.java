/*
 * Applies a timed ad-free purchase after the server has verified it. It is handed to runOnUiThread
 * rather than started, so run executes on the UI thread and passes the verify thread's purchase
 * and callback to processPurchase.
 */
package app.billing;

class AdFreeApplyThread extends Thread {
    final AdFreeVerifyListener listener;

    AdFreeApplyThread(AdFreeVerifyListener listener){
        super();
        this.listener =  listener;
    }

    @Override
    public void run() {
        try{
            AdFreeVerifyThread thread = listener.thread;
            thread.billingManager.processPurchase(thread.purchase,thread.callback);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
