/*
 * Picks the context a view should inflate with, based on its XML attributes and default style.
 * wrapThemedContext first reads a theme overlay id through STYLE_ATTRS. When that id is nonzero
 * and the context is not already a wrapper with that id, it wraps the context in a
 * ContextThemeWrapper and then applies any theme set on the element itself on top. In every other
 * case the given context comes back unchanged.
 */
package theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.annotation.AttrRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StyleRes;
import androidx.appcompat.view.ContextThemeWrapper;

import resource.R;

public class ThemeOverlayUtils {
    /**
     * Position matters: resolveThemeStyle reads the platform theme attribute at index 0 and the
     * app's theme attribute at index 1.
     */
    private static final int[] THEME_ATTRS = new int[]{android.R.attr.theme, R.attr.theme};
    private static final int[] STYLE_ATTRS = new int[]{R.attr.themeOverlay};

    @StyleRes
    private static int resolveThemeStyle(@NonNull Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, THEME_ATTRS);
        int androidThemeId = a.getResourceId(0, 0);
        int appThemeId = a.getResourceId(1, 0);
        a.recycle();
        // The platform attribute wins when both are set; 0 means neither is set.
        return androidThemeId == 0 ? appThemeId : androidThemeId;
    }

    @StyleRes
    private static int resolveStyleAttr(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr, @StyleRes int defStyleRes) {
        TypedArray a = context.obtainStyledAttributes(attrs, STYLE_ATTRS, defStyleAttr, defStyleRes);
        int themeId = a.getResourceId(0, 0);
        a.recycle();
        return themeId;
    }

    @NonNull
    public static Context wrapThemedContext(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr, @StyleRes int defStyleRes) {
        int themeId = resolveStyleAttr(context, attrs, defStyleAttr, defStyleRes);
        // Wrapping is skipped when context is already a ContextThemeWrapper whose getThemeResId()
        // equals themeId.
        boolean alreadyThemed = context instanceof ContextThemeWrapper && ((ContextThemeWrapper)context).getThemeResId() == themeId;
        if (themeId != 0 && !alreadyThemed) {
            Context themedContext = new ContextThemeWrapper(context, themeId);
            // The overlay theme is read from the original context, not the wrapped one
            int overlayThemeId = resolveThemeStyle(context, attrs);
            if (overlayThemeId != 0) {
                // Passing true lets these values replace ones already set by themeId.
                themedContext.getTheme().applyStyle(overlayThemeId, true);
            }
            return themedContext;
        }

        return context;
    }

    private ThemeOverlayUtils() {
    }
}
