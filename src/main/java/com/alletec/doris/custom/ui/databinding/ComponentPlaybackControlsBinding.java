/*
 * Binds the views of the component_playback_controls layout to typed fields for the playback
 * buttons and their seek labels. inflate builds the layout and passes it to bind. bind looks up
 * each required child by ID and throws as soon as one is absent, so a binding that is successfully
 * built holds no missing view. getRoot returns the layout's root, which must be a RelativeLayout.
 */
package com.alletec.doris.custom.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.alletec.doris.custom.ui.R;

public final class ComponentPlaybackControlsBinding implements ViewBinding {
  /**
   * Root of the inflated layout. bind casts the given view to RelativeLayout, so the root must be
   * one.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageButton buttonForward;

  @NonNull
  public final ImageButton buttonPlay;

  @NonNull
  public final ImageButton buttonRewind;

  @NonNull
  public final RelativeLayout rewindWrapper;

  @NonNull
  public final LinearLayout seekSecondsContainer;

  @NonNull
  public final TextView textForward;

  @NonNull
  public final TextView textRewind;

  @NonNull
  public final TextView textSeekSeconds;

  @NonNull
  public final TextView textSeekSecondsSuffix;

  /**
   * Private, so instances come only from bind, after every view has been found.
   */
  private ComponentPlaybackControlsBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageButton buttonForward, @NonNull ImageButton buttonPlay,
      @NonNull ImageButton buttonRewind, @NonNull RelativeLayout rewindWrapper,
      @NonNull LinearLayout seekSecondsContainer, @NonNull TextView textForward,
      @NonNull TextView textRewind, @NonNull TextView textSeekSeconds,
      @NonNull TextView textSeekSecondsSuffix) {
    this.rootView = rootView;
    this.buttonForward = buttonForward;
    this.buttonPlay = buttonPlay;
    this.buttonRewind = buttonRewind;
    this.rewindWrapper = rewindWrapper;
    this.seekSecondsContainer = seekSecondsContainer;
    this.textForward = textForward;
    this.textRewind = textRewind;
    this.textSeekSeconds = textSeekSeconds;
    this.textSeekSecondsSuffix = textSeekSecondsSuffix;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ComponentPlaybackControlsBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root gets no layout params from a container and is not
    // attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ComponentPlaybackControlsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attachment off and adds the root afterwards, so bind receives the
    // layout's own root in both cases. When attachToParent is true, parent must not be null.
    View root = inflater.inflate(R.layout.component_playback_controls, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ComponentPlaybackControlsBinding bind(@NonNull View rootView) {
    // Declared outside the labeled block so that, after a break, it still holds the ID of the
    // child that was not found.
    int id;
    // Each lookup searches the root's descendants for one ID. The first null breaks out of this
    // block and skips the constructor call.
    missingId: {
      id = R.id.button_forward;
      ImageButton buttonForward = ViewBindings.findChildViewById(rootView, id);
      if (buttonForward == null) {
        break missingId;
      }

      id = R.id.button_play;
      ImageButton buttonPlay = ViewBindings.findChildViewById(rootView, id);
      if (buttonPlay == null) {
        break missingId;
      }

      id = R.id.button_rewind;
      ImageButton buttonRewind = ViewBindings.findChildViewById(rootView, id);
      if (buttonRewind == null) {
        break missingId;
      }

      id = R.id.rewind_wrapper;
      RelativeLayout rewindWrapper = ViewBindings.findChildViewById(rootView, id);
      if (rewindWrapper == null) {
        break missingId;
      }

      id = R.id.seek_seconds_container;
      LinearLayout seekSecondsContainer = ViewBindings.findChildViewById(rootView, id);
      if (seekSecondsContainer == null) {
        break missingId;
      }

      id = R.id.text_forward;
      TextView textForward = ViewBindings.findChildViewById(rootView, id);
      if (textForward == null) {
        break missingId;
      }

      id = R.id.text_rewind;
      TextView textRewind = ViewBindings.findChildViewById(rootView, id);
      if (textRewind == null) {
        break missingId;
      }

      id = R.id.text_seek_seconds;
      TextView textSeekSeconds = ViewBindings.findChildViewById(rootView, id);
      if (textSeekSeconds == null) {
        break missingId;
      }

      id = R.id.text_seek_seconds_suffix;
      TextView textSeekSecondsSuffix = ViewBindings.findChildViewById(rootView, id);
      if (textSeekSecondsSuffix == null) {
        break missingId;
      }

      // Reached only when all nine views were found. The cast throws ClassCastException if the
      // root is not a RelativeLayout.
      return new ComponentPlaybackControlsBinding((RelativeLayout) rootView, buttonForward,
          buttonPlay, buttonRewind, rewindWrapper, seekSecondsContainer, textForward, textRewind,
          textSeekSeconds, textSeekSecondsSuffix);
    }
    // Turns the numeric ID into its resource name for the message. For example, if text_rewind is
    // absent, the message names text_rewind with its package and type prefix.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
