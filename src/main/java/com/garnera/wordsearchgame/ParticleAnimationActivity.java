/*
 * Credits the earned hints once, sets the result before anything is drawn, and shows a "+N hints"
 * message with a star burst. The screen closes itself after two seconds, or sooner on a tap or
 * Back. The intent decides the count, and its analytics_category and type extras only label the
 * logged event.
 */
package com.garnera.wordsearchgame;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.plattysoft.leonids.ParticleSystem;

/**
 * Reward screen, started for result 10011 after a review ("review_complete"), after every board of a
 * difficulty is solved ("level_complete"), or after a TV e-mail claim ("android_tv_hint_earn", with
 * the claimed count in "hint_earned"). It credits the hints, bursts golden stars over the message and
 * returns RESULT_OK with "hints_earned", which the caller shows in its "Hint Earned" dialog.
 */
public class ParticleAnimationActivity extends WordSearchBaseActivity {

    /**
     * Hints given for a review or a completed difficulty: the count HintEarnPopup also starts from.
     */
    private static final int REWARD_HINTS = 5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a "hint_earned" extra the count is REWARD_HINTS. For example, a review adds 5
        // hints, while a TV claim carrying 3 adds 3.
        int hintsEarned = getIntent().getIntExtra("hint_earned", REWARD_HINTS);
        // Credited once: a re-created screen only shows the reward again.
        if (savedInstanceState == null) {
            setHintCount(getHintCount() + hintsEarned);
            logEvent("" + getIntent().getStringExtra("analytics_category"), "Hint Earned " + getIntent().getStringExtra("type"));
        }
        // The result is set on every creation, so a re-created screen still returns the count.
        Intent result = new Intent();
        result.putExtra("hints_earned", hintsEarned);
        setResult(RESULT_OK, result);

        final TextView message = new TextView(this);
        // "+1 hint" is singular; any other count, such as "+5 hints", is plural.
        message.setText("+" + hintsEarned + (hintsEarned == 1 ? " hint" : " hints"));
        message.setGravity(Gravity.CENTER);
        message.setTextColor(Color.WHITE);
        message.setBackgroundColor(Color.parseColor("#b5000000"));
        message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);
        message.setOnClickListener(this);
        setContentView(message);
        // Posted so the burst starts once the message has been laid out.
        message.post(new Runnable() {
            @Override
            public void run() {
                // A burst of up to 100 star particles that each live 1000 ms and fade over the
                // last 800 ms, with 80 of them emitted from the message view.
                new ParticleSystem(ParticleAnimationActivity.this, 100, R.drawable.ic_star_golden, 1000L)
                        .setSpeedRange(0.1f, 0.25f).setFadeOut(800L).oneShot(message, 80);
            }
        });
        // The screen closes after 2000 ms. The isFinishing check skips a second finish if a tap or
        // Back has already closed it.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    finish();
                }
            }
        }, 2000);
    }

    @Override
    public void onClick(View v) {
        // A tap closes early; the result is already set.
        finish();
    }

    @Override
    public void onKeyHook(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
    }
}
