/*
 * ImageView subclass for the seek preview image, with no added behaviour beyond the inflation
 * constructor.
 */
package com.alletec.doris.custom.ui.view.components.bottombar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Shows the preview image of the position being sought on the time bar.
 */
public class PreviewImageView extends ImageView {

    /**
     * Two-argument constructor that layout inflation calls.
     */
    public PreviewImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
