/*
 * Helpers for screen geometry: conversions between px, dp and sp using DisplayMetrics densities,
 * look-ups of framework resource ids by name in the "android" package, window width and height, a
 * coarse size class from smallestScreenWidthDp, and the full display size. Each Context overload
 * only fetches the context's DisplayMetrics and delegates to the DisplayMetrics overload. No state
 * is kept between calls.
 */
package com.galsario.xdisplay.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.widget.TextView;

import androidx.window.layout.WindowMetricsCalculator;

import java.lang.reflect.Method;

/**
 * <p>Utils class to deal with screen size and overall screen layout</p>
 */
public class DisplayUtils {


    /**
     * OR-ing into the current flags keeps any paint flags already set on the view.
     */
    public static void setStrikeThrough(TextView view) {
        int flags = view.getPaintFlags();
        flags |= Paint.STRIKE_THRU_TEXT_FLAG;
        view.setPaintFlags(flags);
    }

    /**
     * <p>Find a system dimension</p>
     * @param name the name of the dimension to look for
     * @return the dimension in device pixels (or 0 if dimension name doesn't exist on this platform)
     */
    public static int getSystemDimenPx(String name) {
        final int resourceId = Resources.getSystem().getIdentifier(name, "dimen", "android");
        // getIdentifier returns 0 for an unknown name, and getDimension would throw on that id, so
        // the check comes first. The float pixel value is truncated by the cast, so 24.75 becomes
        // 24.
        if (resourceId == 0) {
            return 0;
        } else {
            return (int) Resources.getSystem().getDimension(resourceId);
        }
    }

    /** returns resource id for a system defined drawable. */
    public static int getSystemDrawableId(String name) {
        // This and the two id look-ups below return 0 when the name does not exist, so callers
        // must check for 0 before use.
        return Resources.getSystem().getIdentifier(name, "drawable", "android");
    }

    /** returns id for a system defined ui element. */
    public static int getSystemIdId(String name) {
        return Resources.getSystem().getIdentifier(name, "id", "android");
    }

    /** returns id for a system defined layout. */
    public static int getSystemLayoutId(String name) {
        return Resources.getSystem().getIdentifier(name, "layout", "android");
    }

    public static int getScreenHeight(Activity activity) {
        if (activity == null) {
            return 0;
        }
        // From API 29 the size is the activity's current window bounds from
        // WindowMetricsCalculator; below that it comes from the default display.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return WindowMetricsCalculator.getOrCreate().computeCurrentWindowMetrics(activity).getBounds().height();
        } else {
            return activity.getWindowManager().getDefaultDisplay().getHeight();
        }
    }

    public static int getScreenWidth(Activity activity) {
        if (activity == null) {
            return 0;
        }
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return WindowMetricsCalculator.getOrCreate().computeCurrentWindowMetrics(activity).getBounds().width();
        } else {
            return activity.getWindowManager().getDefaultDisplay().getWidth();
        }
    }

    public static int pxToDp(Context context, int px) {
        return pxToDp(context.getResources().getDisplayMetrics(), px);
    }

    public static int pxToDp(DisplayMetrics metrics, int px) {
        // Float division rounded to nearest: 100 px at density 2.625 is 38.095, giving 38.
        return Math.round(px / metrics.density);
    }

    public static int dpToPx(Context context, int dp) {
        return dpToPx(context.getResources().getDisplayMetrics(), dp);
    }

    public static int dpToPx(DisplayMetrics metrics, int dp) {
        // Adding 0.5 before truncation rounds non-negative results to nearest: 10 dp at density
        // 2.625 is 26.25 + 0.5, giving 26.
        return (int) (dp * metrics.density + 0.5f);
    }

    public static int spToPx(Context context, int sp) {
        return spToPx(context.getResources().getDisplayMetrics(), sp);
    }

    public static int spToPx(DisplayMetrics metrics, int sp) {
        // scaledDensity includes the user's font scale, so sp results change with the font-size
        // setting while dp results do not.
        return (int) (sp * metrics.scaledDensity + 0.5f);
    }

    public static int pxToSp(Context context, int px) {
        return pxToSp(context.getResources().getDisplayMetrics(), px);
    }

    public static int pxToSp(DisplayMetrics metrics, int px) {
        return Math.round(px / metrics.scaledDensity);
    }

    public static ScreenSize getScreenSizeClass(Context context) {
        ScreenSize size = ScreenSize.SIZE_UNKNOWN;
        // The checks are cumulative, so the last threshold met wins: 411 gives SIZE_3INCH, 600
        // gives SIZE_7INCH and anything below 320 stays SIZE_UNKNOWN.
        int width = context.getResources().getConfiguration().smallestScreenWidthDp;
        if (width >= 320) {
            size = ScreenSize.SIZE_3INCH;
        }
        if (width >= 480) {
            size = ScreenSize.SIZE_5INCH;
        }
        if (width >= 600) {
            size = ScreenSize.SIZE_7INCH;
        }
        if (width >= 720) {
            size = ScreenSize.SIZE_10INCH;
        }
        return size;
    }

    @SuppressLint("NewApi")
    public static Point getRealSize(Display display, Context context) {
        Point size = new Point();

        DisplayMetrics metrics = new DisplayMetrics();

        // The metrics size is filled in first, so it remains the result if the reflective calls
        // below fail.
        display.getMetrics(metrics);

        size.x = metrics.widthPixels;
        size.y = metrics.heightPixels;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // getRealSize overwrites both fields with the full display size.
            display.getRealSize(size);
        } else {
            try {
                // android.view.Display.getRawWidth is hidden until Jellybean MR1
                Method getRawWidthMethod = Display.class.getMethod("getRawWidth");
                // Any failure here, including a missing method, is swallowed, and the metrics size
                // from above is returned.
                Method getRawHeightMethod = Display.class.getMethod("getRawHeight");

                int width = (Integer) getRawWidthMethod.invoke(display);
                int height = (Integer) getRawHeightMethod.invoke(display);

                size.x = width;
                size.y = height;

            } catch (Exception e) {
                // consume exception in order to complete the size calculation
            }
        }

        return size;
    }

    public enum ScreenSize {
        SIZE_UNKNOWN, SIZE_3INCH, SIZE_5INCH, SIZE_7INCH, SIZE_10INCH
    }
}
