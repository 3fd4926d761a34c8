/*
 * Upgrade prompt fragment whose title, formatted message and two buttons come from an AppCompat
 * AlertDialog builder. Each button logs and forwards its click to a listener that the caller sets
 * through chainable setters. When no listener is set, a click does nothing beyond the dialog's own
 * button handling. Cancelling is blocked both on the fragment in onCreate and on the dialog once
 * it is built.
 */
package com.galsario.xdisplay.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog.Builder;
import androidx.fragment.app.DialogFragment;

import com.galsario.xdisplay.wired.free.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Upgrade prompt with two buttons whose actions come from caller-supplied listeners. Back and
 * outside taps are turned off: the fragment is not cancelable and the dialog ignores outside
 * touches.
 */
public class TimeoutDialog extends DialogFragment {

    private final Logger logger = LoggerFactory.getLogger("ST-XDisplay");

    public static final String TIMEOUT_TAG = "DIALOG_TIMEOUT";

    private OnClickListener negativeListener;
    private OnClickListener positiveListener;

    public TimeoutDialog() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logger.trace("");
        // The fragment's own flag is applied to the dialog it shows, so Back is turned off here.
        setCancelable(false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        logger.trace("");
        // The message fills its format placeholder with the fixed value 10.
        final Dialog alert =  new Builder(getActivity())
                           .setTitle(R.string.upgrade_app)
                           .setMessage(String.format(getString(R.string.free_timeout),
                                                             10))
                           .setPositiveButton(R.string.xdisplay_upgrade_button, new OnClickListener() {
                           @Override
                           public void onClick(DialogInterface dialogInterface, int i) {
                               logger.trace("POSITIVE");
                               // Listeners are optional, so each button checks for null before
                               // forwarding the same dialog and button index.
                               if (positiveListener != null)
                                  positiveListener.onClick(dialogInterface, i);
                           }
                       })
                    .setNegativeButton(R.string.xdisplay_upgrade_not_now, new OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            logger.trace("NEGATIVE");
                             if (negativeListener != null)
                                negativeListener.onClick(dialog, which);
                        }
                    })
                    .create();
         // Applied to the dialog as well as to the fragment and, together with
         // setCanceledOnTouchOutside(false), neither Back nor an outside tap closes it.
         alert.setCancelable(false);
         alert.setCanceledOnTouchOutside(false);
        return alert;
    }

    /**
     * Returns this so that the setters can be chained; listeners are held only in fields and must
     * be set before a click.
     */
    public TimeoutDialog setNegativeListener(OnClickListener negativeListener) {
        this.negativeListener = negativeListener;
        return this;
    }

    public TimeoutDialog setPositiveListener(OnClickListener positiveListener) {
        this.positiveListener = positiveListener;
        return this;
    }
}
