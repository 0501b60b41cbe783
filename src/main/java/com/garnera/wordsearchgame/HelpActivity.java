/*
 * Builds its single full-screen help text in code, with no layout resource, and closes through the
 * base class's transition on a tap anywhere or on Back.
 */
package com.garnera.wordsearchgame;

import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

/**
 * Help for the board, started for result 10006 with the theme name in "tinfo". It tells how words
 * are found; a tap or Back returns to the board.
 */
public class HelpActivity extends WordSearchBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView help = new TextView(this);
        // The theme name goes first, then two blank lines, then the fixed instructions.
        help.setText(getIntent().getStringExtra("tinfo") + "\n\nFind each word of the list in the grid: drag across its letters"
                + " in a straight line, forwards or backwards. A hint shows the first letter of a word.");
        help.setGravity(Gravity.CENTER);
        help.setTextColor(Color.WHITE);
        help.setBackgroundColor(Color.parseColor("#7e2e9d"));
        help.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        // The padding is in raw pixels, not dp.
        help.setPadding(40, 40, 40, 40);
        // The whole text view is the click target, so a tap anywhere returns to the board.
        help.setOnClickListener(this);
        setContentView(help);
    }

    @Override
    public void onClick(View v) {
        closeWithTransition();
    }

    @Override
    public void onKeyHook(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            closeWithTransition();
        }
    }
}
