/*
 * Binds the oobe activity layout, exposing its ConstraintLayout root plus a button container, a
 * guide text, an icon, an OK button, a problem text and a title text. inflate creates the view
 * tree and delegates to bind, which resolves all six children in a fixed order and throws a
 * NullPointerException naming the first ID it cannot find, so a constructed binding holds no null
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

public final class OobeActivityBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout buttonLayout;

  @NonNull
  public final TextView guideOne;

  @NonNull
  public final ImageView icon;

  @NonNull
  public final Button okButton;

  @NonNull
  public final TextView problemText;

  @NonNull
  public final TextView titleText;

  private OobeActivityBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout buttonLayout, @NonNull TextView guideOne, @NonNull ImageView icon,
      @NonNull Button okButton, @NonNull TextView problemText, @NonNull TextView titleText) {
    this.rootView = rootView;
    this.buttonLayout = buttonLayout;
    this.guideOne = guideOne;
    this.icon = icon;
    this.okButton = okButton;
    this.problemText = problemText;
    this.titleText = titleText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static OobeActivityBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OobeActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching so layout parameters come from parent, while adding the view is
    // left to the attachToParent branch below.
    View root = inflater.inflate(R.layout.activity_oobe, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static OobeActivityBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Lookups run in a fixed order, so when several views are missing only the first is
      // reported, button_layout before guide_one and so on.
      id = R.id.button_layout;
      ConstraintLayout buttonLayout = ViewBindings.findChildViewById(rootView, id);
      if (buttonLayout == null) {
        break missingId;
      }

      id = R.id.guide_one;
      TextView guideOne = ViewBindings.findChildViewById(rootView, id);
      if (guideOne == null) {
        break missingId;
      }

      id = R.id.icon;
      ImageView icon = ViewBindings.findChildViewById(rootView, id);
      if (icon == null) {
        break missingId;
      }

      // The ok ID must resolve to a Button; a view of another type with this ID fails at this
      // assignment with ClassCastException rather than at the null check.
      id = R.id.ok;
      Button okButton = ViewBindings.findChildViewById(rootView, id);
      if (okButton == null) {
        break missingId;
      }

      id = R.id.problem;
      TextView problemText = ViewBindings.findChildViewById(rootView, id);
      if (problemText == null) {
        break missingId;
      }

      id = R.id.title;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      // The root is cast here, after all children are found, so a wrong root type surfaces only
      // once every lookup has succeeded.
      return new OobeActivityBinding((ConstraintLayout) rootView, buttonLayout, guideOne, icon,
          okButton, problemText, titleText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
