/*
 * Finishes a theme download started by ThemeAdapter.loadTheme. On success it marks the theme at
 * the captured position purchased and opens its board when the host is MainActivity. In every case
 * it then posts a RefreshRunnable to the UI thread to rebind that row.
 */
package com.garnera.superwordsearch;

import com.garnera.wordsearchgame.MainActivity;
import com.garnera.wordsearchgame.WordSearchBaseActivity;

class ThemeDownloadCallback implements StoryGameCollector.CollectCallback {

    final ThemeAdapter adapter;
    final int position;

    ThemeDownloadCallback(ThemeAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onCompleted(boolean success) {

        try {
            if(success){
                adapter.levels.get(position).purchased = true;
                if(adapter.activity instanceof MainActivity){
                    ((MainActivity)adapter.activity).gotoSwrdBoard(position);
                }
            }
            adapter.activity.runOnUiThread(new RefreshRunnable(this));
        }catch (Exception e){
            WordSearchBaseActivity.logException(e);
        }
    }
}
