/*
 * Listener for the Cancel choice of the theme delete confirmation; its onResult does nothing.
 */
package com.garnera.UserTheme;

import com.garnera.part.DialogOption;

class CancelDialogListener implements DialogOption.OptionResultListener {

    final DeleteThemeClickListener owner;

    CancelDialogListener(DeleteThemeClickListener l){
        owner = l;
    }

    @Override
    public void onResult(boolean isAccept) {
    }
}
