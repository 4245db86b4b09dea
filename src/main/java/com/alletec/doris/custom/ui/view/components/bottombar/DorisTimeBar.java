/*
 * SeekBar subclass used as the bottom bar's time bar, with no added behaviour beyond the inflation
 * constructor.
 */
package com.alletec.doris.custom.ui.view.components.bottombar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * The time bar of the player's bottom bar.
 */
public class DorisTimeBar extends SeekBar {

    /**
     * Two-argument constructor that layout inflation calls.
     */
    public DorisTimeBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
