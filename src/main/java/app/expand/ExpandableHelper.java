/*
 * Keeps the expanded flag and an expanded-component ID hint for a view that implements
 * ExpandableView, and asks a CoordinatorLayout parent to recheck dependent views whenever the flag
 * changes; other parent types get no notification. saveState and restoreState carry both values
 * through a Bundle under matching keys, defaulting to false and 0, and restoring notifies the
 * parent only when the restored flag is true.
 */
package app.expand;

import android.os.Bundle;
import android.view.View;
import android.view.ViewParent;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;

public final class ExpandableHelper {
    @NonNull
    private final View view;

    private boolean expanded = false;

    @IdRes
    private int expandedComponentIdHint = 0;

    public ExpandableHelper(ExpandableView view) {
        // The cast requires every ExpandableView passed in to be a View; otherwise construction
        // throws ClassCastException.
        this.view = (View) view;
    }

    private void notifyParentLayout() {
        final ViewParent parent = view.getParent();
        if (parent instanceof CoordinatorLayout) {
            ((CoordinatorLayout) parent).dispatchDependentViewsChanged(view);
        }
    }

    @IdRes
    public int getExpandedComponentIdHint() {
        return expandedComponentIdHint;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void restoreState(@NonNull Bundle bundle) {
        expanded = bundle.getBoolean("expanded", false);
        expandedComponentIdHint = bundle.getInt("expandedComponentIdHint", 0);
        if (expanded) {
            notifyParentLayout();
        }
    }

    @NonNull
    public Bundle saveState() {
        final Bundle bundle = new Bundle();
        bundle.putBoolean("expanded", expanded);
        bundle.putInt("expandedComponentIdHint", expandedComponentIdHint);
        return bundle;
    }

    /**
     * Returns true only on a real change; for example, calling setExpanded(true) twice from
     * collapsed notifies the parent once and returns true, then false.
     */
    public boolean setExpanded(boolean expanded) {
        if (this.expanded != expanded) {
            this.expanded = expanded;
            notifyParentLayout();
            return true;
        }
        return false;
    }

    public void setExpandedComponentIdHint(@IdRes int expandedComponentIdHint) {
        this.expandedComponentIdHint = expandedComponentIdHint;
    }
}
