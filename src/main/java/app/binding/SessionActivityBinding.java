/*
 * Binds the session activity layout: a RelativeLayout root holding an ImageView with the
 * session_paused ID and a TextureView video surface. bind looks up session_paused and then
 * session_video_surface, throwing a NullPointerException naming the first missing one, and
 * otherwise returns a binding whose rootView and rootLayout fields refer to the same
 * RelativeLayout.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galsario.xdisplay.wired.free.R;

public final class SessionActivityBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Holds the same object as rootView, public so callers can reach the root as a field as well as
   * through getRoot.
   */
  @NonNull
  public final RelativeLayout rootLayout;

  @NonNull
  public final ImageView pausedImage;

  @NonNull
  public final TextureView videoSurface;

  private SessionActivityBinding(@NonNull RelativeLayout rootView,
      @NonNull RelativeLayout rootLayout, @NonNull ImageView pausedImage,
      @NonNull TextureView videoSurface) {
    this.rootView = rootView;
    this.rootLayout = rootLayout;
    this.pausedImage = pausedImage;
    this.videoSurface = videoSurface;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SessionActivityBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SessionActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_session, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SessionActivityBinding bind(@NonNull View rootView) {
    // This cast runs before any child lookup, so a non-RelativeLayout root throws
    // ClassCastException even when required children are missing.
    RelativeLayout rootLayout = (RelativeLayout) rootView;
    int id;
    missingId: {
      id = R.id.session_paused;
      ImageView pausedImage = ViewBindings.findChildViewById(rootView, id);
      if (pausedImage == null) {
        break missingId;
      }

      id = R.id.session_video_surface;
      // A TextureView is required here; a different view type under this ID fails at this
      // assignment with ClassCastException.
      TextureView videoSurface = ViewBindings.findChildViewById(rootView, id);
      if (videoSurface == null) {
        break missingId;
      }

      return new SessionActivityBinding((RelativeLayout) rootView, rootLayout, pausedImage,
          videoSurface);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
