/*
 * Binds the privacy dialog layout, whose root is a NestedScrollView holding two TextViews, one
 * with the contents ID and one with the message ID. bind resolves contents, then message, and
 * throws a NullPointerException naming the first ID not found; when both exist the binding is
 * built with the cast root.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galsario.xdisplay.wired.free.R;

public final class PrivacyDialogBinding implements ViewBinding {
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final TextView contentsText;

  @NonNull
  public final TextView messageText;

  private PrivacyDialogBinding(@NonNull NestedScrollView rootView, @NonNull TextView contentsText,
      @NonNull TextView messageText) {
    this.rootView = rootView;
    this.contentsText = contentsText;
    this.messageText = messageText;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static PrivacyDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PrivacyDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Because attachToRoot is false, the inflated tree stays detached unless attachToParent leads
    // to the addView call below, which needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_dialog_privacy, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PrivacyDialogBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.contents;
      TextView contentsText = ViewBindings.findChildViewById(rootView, id);
      if (contentsText == null) {
        break missingId;
      }

      id = R.id.message;
      TextView messageText = ViewBindings.findChildViewById(rootView, id);
      if (messageText == null) {
        break missingId;
      }

      // The root cast assumes the dialog layout's top element is a NestedScrollView; another root
      // type throws ClassCastException even though both children were found.
      return new PrivacyDialogBinding((NestedScrollView) rootView, contentsText, messageText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
