/*
 * Click handler for a theme row's delete button. It shows a confirmation dialog titled with the
 * theme name: Yes leads to DeleteConfirmListener and Cancel to CancelDialogListener. Both reach
 * back here for the adapter and the row position captured at bind time.
 */
package com.garnera.UserTheme;

import android.view.View;

import com.garnera.part.ConfirmDialog;
import com.garnera.part.DialogOption;
import com.garnera.wordsearchgame.R;

class DeleteThemeClickListener implements View.OnClickListener {

    final ThemeListAdapter adapter;
    final int position;
    final String themeName;

    DeleteThemeClickListener(
            ThemeListAdapter adapter,
            int p,
            String themeName){
        this.adapter = adapter;
        position = p;
        this.themeName = themeName;
    }

    @Override
    public void onClick(View v) {
        DialogOption positive = new DialogOption("Yes", new DeleteConfirmListener(this));
        DialogOption negative = new DialogOption("Cancel", new CancelDialogListener(this));
        ConfirmDialog cDialog = new ConfirmDialog(adapter.activity, null, "Delete " + themeName + "?", R.drawable.ic_info_dialog, positive, negative);
        cDialog.show();
    }
}
