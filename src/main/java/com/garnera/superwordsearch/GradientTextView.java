/*
 * Subclasses AppCompatTextView without adding behaviour: both constructors forward their arguments
 * and onLayout only calls the parent, so it lays out and draws exactly like the base view.
 */
package com.garnera.superwordsearch;

import android.content.Context;
import android.util.AttributeSet;

public class GradientTextView extends androidx.appcompat.widget.AppCompatTextView {
    public GradientTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }
    public GradientTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
