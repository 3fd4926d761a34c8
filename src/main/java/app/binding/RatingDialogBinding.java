/*
 * Binds the rating dialog layout: a ConstraintLayout root with a cancel icon, a description text,
 * a good icon, bad and good buttons and a title text. bind checks the six IDs in a fixed order
 * (cancel, des, good, rating_btn_bad, rating_btn_good, title) and throws a NullPointerException
 * naming the first absent one. Field names differ from the resource IDs they hold, so descText
 * comes from des and goodIcon from good, and the good icon and good button are exposed as separate
 * fields.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galsario.xdisplay.wired.free.R;

public final class RatingDialogBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView cancelIcon;

  @NonNull
  public final Button badButton;

  @NonNull
  public final TextView descText;

  @NonNull
  public final Button goodButton;

  @NonNull
  public final ImageView goodIcon;

  @NonNull
  public final TextView titleText;

  /**
   * Arguments are positional and ordered differently from the field declarations (descText and
   * goodIcon come before the buttons), so the call in bind must keep this exact sequence; swapping
   * two same-typed arguments such as the buttons would still compile but store each in the wrong
   * field.
   */
  private RatingDialogBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView cancelIcon,
      @NonNull TextView descText, @NonNull ImageView goodIcon, @NonNull Button badButton,
      @NonNull Button goodButton, @NonNull TextView titleText) {
    this.rootView = rootView;
    this.cancelIcon = cancelIcon;
    this.descText = descText;
    this.goodIcon = goodIcon;
    this.badButton = badButton;
    this.goodButton = goodButton;
    this.titleText = titleText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RatingDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RatingDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_dialog_rating, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RatingDialogBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.cancel;
      ImageView cancelIcon = ViewBindings.findChildViewById(rootView, id);
      if (cancelIcon == null) {
        break missingId;
      }

      id = R.id.des;
      TextView descText = ViewBindings.findChildViewById(rootView, id);
      if (descText == null) {
        break missingId;
      }

      // The good ID must resolve to an ImageView, separate from the Button found under
      // rating_btn_good below.
      id = R.id.good;
      ImageView goodIcon = ViewBindings.findChildViewById(rootView, id);
      if (goodIcon == null) {
        break missingId;
      }

      id = R.id.rating_btn_bad;
      Button badButton = ViewBindings.findChildViewById(rootView, id);
      if (badButton == null) {
        break missingId;
      }

      id = R.id.rating_btn_good;
      Button goodButton = ViewBindings.findChildViewById(rootView, id);
      if (goodButton == null) {
        break missingId;
      }

      id = R.id.title;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      return new RatingDialogBinding((ConstraintLayout) rootView, cancelIcon, descText, goodIcon,
          badButton, goodButton, titleText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
