/*
 * Checks the generated view bindings for the playback controls and the time bar. Inflation must
 * build the expected parent-child structure. bind on a tree that lacks a required view must throw
 * a NullPointerException whose message names that view's resource id.
 */
package com.alletec.doris.custom.ui.databinding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BindingsTest {

    /** Both bindings inflate and bind; a missing child fails naming its id. */
    @Test
    public void bindingsInflateAndNameAMissingView() {
        Context context = RuntimeEnvironment.getApplication();
        FrameLayout parent = new FrameLayout(context);
        ComponentPlaybackControlsBinding controls =
                ComponentPlaybackControlsBinding.inflate(LayoutInflater.from(context), parent, true);
        // Inflating with attachToParent true adds the inflated root as the parent's first child.
        assertSame(parent.getChildAt(0), controls.getRoot());
        assertSame(controls.seekSecondsContainer, controls.textSeekSecondsSuffix.getParent());

        // The two-argument inflate still wires each field to its view, as the parent check shows.
        ComponentTimeBarBinding timeBar = ComponentTimeBarBinding.inflate(LayoutInflater.from(context), parent);
        assertSame(timeBar.timeBarWrapper, timeBar.timeBar.getParent());

        // Removing one required child is enough to make bind on the same root fail.
        controls.getRoot().removeView(controls.buttonPlay);
        NullPointerException e = assertThrows(NullPointerException.class,
                () -> ComponentPlaybackControlsBinding.bind(controls.getRoot()));
        assertEquals("Missing required view with ID: com.ixvotro.dicemobile:id/button_play", e.getMessage());
        // An empty layout is reported as missing preview_image_view, so that is the first required
        // view bind looks for.
        e = assertThrows(NullPointerException.class, () -> ComponentTimeBarBinding.bind(new FrameLayout(context)));
        assertEquals("Missing required view with ID: com.ixvotro.dicemobile:id/preview_image_view", e.getMessage());
    }
}
