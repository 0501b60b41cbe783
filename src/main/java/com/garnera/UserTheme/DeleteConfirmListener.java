/*
 * Handles the Yes choice of a theme delete confirmation by running DeleteThemeRunnable on a new
 * thread, so storage work stays off the UI thread.
 */
package com.garnera.UserTheme;

import com.garnera.part.DialogOption;

class DeleteConfirmListener implements DialogOption.OptionResultListener {

    final DeleteThemeClickListener owner;

    DeleteConfirmListener(DeleteThemeClickListener l){
        owner = l;
    }

    @Override
    public void onResult(boolean isAccept) {
        Thread eThread = new Thread(new DeleteThemeRunnable(this));
        eThread.start();
    }
}
