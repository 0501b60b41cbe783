/*
 * Builds the regular and bold faces from the system sans-serif family, once per instance. Screens
 * then read the two public fields directly.
 */
package app.core.board;

import android.content.Context;
import android.graphics.Typeface;

/**
 * Holds the two typefaces the screens set on their texts: the regular one and the bold one used
 * for titles and found words. The app ships no font files, so these are the system faces.
 */
public class UserProgress {
    public Typeface typeface;
    public Typeface boldTypeface;

    public UserProgress(Context context) {
        typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
        boldTypeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
    }
}
