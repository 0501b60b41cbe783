/*
 * Rebinds one adapter row on the UI thread, using the adapter and position held by a
 * ThemeDownloadCallback.
 */
package com.garnera.superwordsearch;

class RefreshRunnable implements Runnable {
    final ThemeDownloadCallback callback;

    RefreshRunnable(ThemeDownloadCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.adapter.notifyItemChanged(callback.position);
    }
}
