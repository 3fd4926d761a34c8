/*
 * Inflates the standby screen layout and binds eleven child views under a ConstraintLayout root:
 * banner and description texts, help and setting icons, four loop images, a plain View with the
 * line ID, a state text and an optional image container. bind checks the required views one by one
 * in a fixed order and stops at the first absent one, throwing a NullPointerException that names
 * its resource. The image container is the one lookup allowed to come back null, so callers must
 * null-check imageLayout while every other field is present.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galsario.xdisplay.wired.free.R;

public final class MainStandbyBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView bannerLink;

  @NonNull
  public final TextView freeDescText;

  @NonNull
  public final ImageView helpIcon;

  /**
   * Null when the inflated layout has no image_layout view; this is the only field that bind
   * leaves unchecked.
   */
  @Nullable
  public final ConstraintLayout imageLayout;

  @NonNull
  public final ImageView loopImage1;

  @NonNull
  public final ImageView loopImage2;

  @NonNull
  public final ImageView loopImage3;

  @NonNull
  public final ImageView loopImage4;

  /**
   * Typed as plain View, so only View methods are available on it without a cast.
   */
  @NonNull
  public final View lineView;

  @NonNull
  public final ImageView settingIcon;

  @NonNull
  public final TextView stateText;

  /**
   * Parameter order differs from field declaration order (settingIcon comes before imageLayout
   * here), so callers passing arguments by position must follow this signature, as bind does.
   */
  private MainStandbyBinding(@NonNull ConstraintLayout rootView, @NonNull TextView bannerLink,
      @NonNull TextView freeDescText, @NonNull ImageView helpIcon, @NonNull ImageView settingIcon,
      @Nullable ConstraintLayout imageLayout, @NonNull ImageView loopImage1,
      @NonNull ImageView loopImage2, @NonNull ImageView loopImage3, @NonNull ImageView loopImage4,
      @NonNull View lineView, @NonNull TextView stateText) {
    this.rootView = rootView;
    this.bannerLink = bannerLink;
    this.freeDescText = freeDescText;
    this.helpIcon = helpIcon;
    this.settingIcon = settingIcon;
    this.imageLayout = imageLayout;
    this.loopImage1 = loopImage1;
    this.loopImage2 = loopImage2;
    this.loopImage3 = loopImage3;
    this.loopImage4 = loopImage4;
    this.lineView = lineView;
    this.stateText = stateText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MainStandbyBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MainStandbyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_main_standby, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MainStandbyBinding bind(@NonNull View rootView) {
    // id tracks the most recent required lookup so the error path can report which view was
    // missing; for example, if image_loop3 is absent, id holds R.id.image_loop3 when the block is
    // left.
    int id;
    missingId: {
      id = R.id.banner_link;
      TextView bannerLink = ViewBindings.findChildViewById(rootView, id);
      if (bannerLink == null) {
        break missingId;
      }

      id = R.id.free_desc;
      TextView freeDescText = ViewBindings.findChildViewById(rootView, id);
      if (freeDescText == null) {
        break missingId;
      }

      id = R.id.ic_menu_help;
      ImageView helpIcon = ViewBindings.findChildViewById(rootView, id);
      if (helpIcon == null) {
        break missingId;
      }

      id = R.id.ic_menu_setting;
      ImageView settingIcon = ViewBindings.findChildViewById(rootView, id);
      if (settingIcon == null) {
        break missingId;
      }

      // Optional view: may be absent in some layout variants
      ConstraintLayout imageLayout = ViewBindings.findChildViewById(rootView, R.id.image_layout);

      // id is not updated for the optional image_layout lookup just above, so its absence never
      // reaches the error path; tracked checks resume with the loop images.
      id = R.id.image_loop1;
      ImageView loopImage1 = ViewBindings.findChildViewById(rootView, id);
      if (loopImage1 == null) {
        break missingId;
      }

      id = R.id.image_loop2;
      ImageView loopImage2 = ViewBindings.findChildViewById(rootView, id);
      if (loopImage2 == null) {
        break missingId;
      }

      id = R.id.image_loop3;
      ImageView loopImage3 = ViewBindings.findChildViewById(rootView, id);
      if (loopImage3 == null) {
        break missingId;
      }

      id = R.id.image_loop4;
      ImageView loopImage4 = ViewBindings.findChildViewById(rootView, id);
      if (loopImage4 == null) {
        break missingId;
      }

      id = R.id.line;
      View lineView = ViewBindings.findChildViewById(rootView, id);
      if (lineView == null) {
        break missingId;
      }

      id = R.id.state;
      TextView stateText = ViewBindings.findChildViewById(rootView, id);
      if (stateText == null) {
        break missingId;
      }

      return new MainStandbyBinding((ConstraintLayout) rootView, bannerLink, freeDescText, helpIcon,
          settingIcon, imageLayout, loopImage1, loopImage2, loopImage3, loopImage4, lineView,
          stateText);
    }
    // getResourceName turns the numeric ID into its full package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
