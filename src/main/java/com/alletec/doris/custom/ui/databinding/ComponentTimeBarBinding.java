/*
 * Binds the views of the component_time_bar layout to typed fields for the time bar, its preview
 * image and its position, duration and live labels. inflate adds the layout's children to a given
 * parent and then binds against that parent. As a result, getRoot returns the parent itself rather
 * than a separate layout root. bind finds each required child by ID and throws on the first one
 * that is absent.
 */
package com.alletec.doris.custom.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.alletec.doris.custom.ui.R;
import com.alletec.doris.custom.ui.view.components.bottombar.DorisTimeBar;
import com.alletec.doris.custom.ui.view.components.bottombar.PreviewImageView;

public final class ComponentTimeBarBinding implements ViewBinding {
  /**
   * Whatever view bind was given. After inflate, this is the parent container.
   */
  @NonNull
  private final View rootView;

  @NonNull
  public final PreviewImageView previewImageView;

  @NonNull
  public final TextView textLive;

  @NonNull
  public final TextView textViewDuration;

  @NonNull
  public final TextView textViewPosition;

  @NonNull
  public final TextView textViewSeekingPosition;

  @NonNull
  public final DorisTimeBar timeBar;

  @NonNull
  public final LinearLayout timeBarWrapper;

  private ComponentTimeBarBinding(@NonNull View rootView,
      @NonNull PreviewImageView previewImageView, @NonNull TextView textLive,
      @NonNull TextView textViewDuration, @NonNull TextView textViewPosition,
      @NonNull TextView textViewSeekingPosition, @NonNull DorisTimeBar timeBar,
      @NonNull LinearLayout timeBarWrapper) {
    this.rootView = rootView;
    this.previewImageView = previewImageView;
    this.textLive = textLive;
    this.textViewDuration = textViewDuration;
    this.textViewPosition = textViewPosition;
    this.textViewSeekingPosition = textViewSeekingPosition;
    this.timeBar = timeBar;
    this.timeBarWrapper = timeBarWrapper;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ComponentTimeBarBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // @NonNull is not enforced at runtime, so a null parent is rejected explicitly before anything
    // is inflated.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // Because a non-null root is passed, LayoutInflater attaches the layout to parent, so the
    // children become descendants of parent and bind searches there.
    inflater.inflate(R.layout.component_time_bar, parent);
    return bind(parent);
  }

  @NonNull
  public static ComponentTimeBarBinding bind(@NonNull View rootView) {
    // Holds the ID being searched, so after a break it identifies the missing view.
    int id;
    missingId: {
      id = R.id.preview_image_view;
      PreviewImageView previewImageView = ViewBindings.findChildViewById(rootView, id);
      if (previewImageView == null) {
        break missingId;
      }

      id = R.id.text_live;
      TextView textLive = ViewBindings.findChildViewById(rootView, id);
      if (textLive == null) {
        break missingId;
      }

      id = R.id.text_view_duration;
      TextView textViewDuration = ViewBindings.findChildViewById(rootView, id);
      if (textViewDuration == null) {
        break missingId;
      }

      id = R.id.text_view_position;
      TextView textViewPosition = ViewBindings.findChildViewById(rootView, id);
      if (textViewPosition == null) {
        break missingId;
      }

      id = R.id.text_view_seeking_position;
      TextView textViewSeekingPosition = ViewBindings.findChildViewById(rootView, id);
      if (textViewSeekingPosition == null) {
        break missingId;
      }

      id = R.id.time_bar;
      DorisTimeBar timeBar = ViewBindings.findChildViewById(rootView, id);
      if (timeBar == null) {
        break missingId;
      }

      id = R.id.time_bar_wrapper;
      LinearLayout timeBarWrapper = ViewBindings.findChildViewById(rootView, id);
      if (timeBarWrapper == null) {
        break missingId;
      }

      // All seven views were found. rootView is kept as given, without a cast, so any View type is
      // accepted as the root.
      return new ComponentTimeBarBinding(rootView, previewImageView, textLive, textViewDuration,
          textViewPosition, textViewSeekingPosition, timeBar, timeBarWrapper);
    }
    // Resource name of the first absent ID, used in the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
