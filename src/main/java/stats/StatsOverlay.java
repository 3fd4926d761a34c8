/*
 * Shows a statistics line across the top of a parent view and refreshes it once a second by
 * posting itself back onto that view's message queue. show() builds and adds the TextView and
 * starts the cycle. Each run() advances a seconds counter; prints the elapsed time, the shared
 * FpsCounter's fps, the render name and a stream name; then resets the counter. pause() stops the
 * cycle until show() runs again, and since elapsed is never cleared, the clock resumes where it
 * stopped.
 */
package stats;

import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galsario.xdisplay.AppJNI;

import java.util.Locale;

public class StatsOverlay implements Runnable {
    private static final int UPDATE_INTERVAL_MS = 1000;

    private TextView  overlayView;
    private double frameStep = 1.0;
    private double elapsed = 0.0;
    private boolean paused = true;
    private String renderName;
    private FpsCounter fpsCounter;

    private void scheduleNext(int milliseconds) {
        overlayView.postDelayed(this, milliseconds);
    }

    public void show(Context context, ViewGroup parent, String renderName) {
        fpsCounter = FpsCounter.getInstance();
        this.renderName = renderName;

        if (overlayView != null) {
            parent.removeView(overlayView);
        }
        overlayView = new TextView(context);
        overlayView.setBackgroundColor(Color.argb(128, 0, 0, 0));
        // Opaque white, drawn on the half-transparent black background.
        overlayView.setTextColor(Color.WHITE);
        overlayView.setPadding(2, 2, 2, 2);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

        parent.addView(overlayView, layoutParams);

        paused = false;
        scheduleNext(UPDATE_INTERVAL_MS);
    }

    public void pause(){
        paused = true;
        if (overlayView != null) {
            overlayView.removeCallbacks(this);
        }
    }

    @Override
    public void run() {
        if (paused) {
            return;
        }

        if (overlayView != null) {
            elapsed += frameStep;

            StringBuffer text = new StringBuffer();
            // Example: elapsed 125.0 gives 125 / 60 = 2 and 125 % 60 = 5, printed as Time[2:05].
            text.append(String.format(Locale.US, "Time[%d:%02d] ", (int)(elapsed / 60), (int)(elapsed % 60)))
                .append(String.format(Locale.US, "Fps:%02d ", fpsCounter.fps))
                .append(String.format(Locale.US, "Render:%s ", renderName))
                .append(String.format(Locale.US, "Stream:%s ", AppJNI.videoTypeName(fpsCounter.streamIndex)));

            overlayView.setText(text.toString());
        }
        // Cleared after display, so each tick shows only what was added to fps since the previous
        // one, and streamIndex reads -1 until set again.
        fpsCounter.reset();
        scheduleNext(UPDATE_INTERVAL_MS);
    }
}
