package app.styleable;

import com.drarivel.social.R;

/** Attribute sets for obtainAttributes, each in ascending id order. */
public final class Styleable {
    /** Indexes: 0 android:color, 1 android:alpha, 2 android:lStar, 3 app alpha, 4 app lStar. */
    public static final int[] COLOR_STATE_LIST_ITEM = {
        android.R.attr.color, android.R.attr.alpha, android.R.attr.lStar, R.attr.alpha, R.attr.lStar
    };

    private Styleable() {}
}
