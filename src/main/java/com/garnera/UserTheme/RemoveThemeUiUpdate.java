/*
 * Runs on the UI thread after a storage delete: removes the entry at the captured position,
 * notifies the adapter, and shows a toast through UserOwnThemeListActivity.
 */
package com.garnera.UserTheme;

class RemoveThemeUiUpdate implements Runnable {

    final DeleteThemeRunnable runnable;

    RemoveThemeUiUpdate(DeleteThemeRunnable r){
        runnable = r;
    }

    @Override
    public void run() {
        final DeleteThemeClickListener ownerListener = runnable.confirmListener.owner;
        ownerListener.adapter.themes.remove(ownerListener.position);
        ownerListener.adapter.notifyItemRemoved(ownerListener.position);
        // Rebinding every row from the removed position onward gives those rows fresh click
        // listeners with their shifted positions.
        ownerListener.adapter.notifyItemRangeChanged(ownerListener.position, ownerListener.adapter.getItemCount());
        ((UserOwnThemeListActivity)ownerListener.adapter.activity).showToast("Theme Successfully Deleted");
    }
}
