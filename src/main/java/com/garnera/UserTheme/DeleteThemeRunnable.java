/*
 * Background step of a theme delete. It checks that the captured row position still exists in the
 * adapter's list and deletes that theme from storage only if the activity reports it unlocked. On
 * success it posts RemoveThemeUiUpdate to the UI thread.
 */
package com.garnera.UserTheme;

import com.garnera.wordsearchgame.WordSearchBaseActivity;

class DeleteThemeRunnable implements Runnable {

    final DeleteConfirmListener confirmListener;

    DeleteThemeRunnable(DeleteConfirmListener l){
        confirmListener = l;
    }

    @Override
    public void run() {
        try{
            // Guards against the list having shrunk since the row was bound, which would make get
            // throw.
            if(confirmListener.owner.adapter.themes.size() > confirmListener.owner.position) {
                int storyId = confirmListener.owner.adapter.themes.get(confirmListener.owner.position).id;
                if (confirmListener.owner.adapter.activity.isPuzzleUnlocked(storyId)) {
                    boolean isDeleted = confirmListener.owner.adapter.activity.appStorage.getThemeManager().deleteTheme(
                            storyId);
                    if(isDeleted) {
                        confirmListener.owner.adapter.activity.runOnUiThread(new RemoveThemeUiUpdate(this));
                    }
                }
            }
        }catch(Exception e){
            WordSearchBaseActivity.logException(e);
        }
    }
}
