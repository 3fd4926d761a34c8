/*
 * Upgrade hint fragment built from an AppCompat AlertDialog whose message is formatted from the
 * values 10 and 1. Continue only logs and dismisses. Upgrade dismisses and then forwards to an
 * optional listener set through a chainable setter. Unlike TimeoutDialog, it sets no cancel flags,
 * so the defaults apply.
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
 * Upgrade hint with continue and upgrade buttons. Both call dismiss(), and only upgrade forwards to
 * positiveListener.
 */
public class TimeoutHintDialog extends DialogFragment {

    private final Logger logger = LoggerFactory.getLogger("ST-XDisplay");
    public final static String TIMEOUT_HINT_TAG = "DIALOG_TIMEOUT_HINT";

    private OnClickListener positiveListener;

    public TimeoutHintDialog() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The format string receives 10 and then 1, in that order, for its placeholders.
        return new Builder(getActivity())
            .setTitle(R.string.upgrade_app)
            .setMessage(String.format(getString(R.string.free_hint),
                                     10,
                                     1))
            .setNegativeButton(R.string.continue_button, new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    logger.trace("Negative");
                    dismiss();
                }
             })
             .setPositiveButton(R.string.xdisplay_upgrade_button, new OnClickListener() {
                 @Override
                 public void onClick(DialogInterface dialogInterface, int i) {
                     logger.trace("POSITIVE");
                     // dismiss() runs before the optional listener.
                     dismiss();
                     if (positiveListener != null)
                        positiveListener.onClick(dialogInterface, i);
                 }
             })
            .create();
    }

    /**
     * Returns this for chaining; the listener is read only at click time, so it can be set any
     * time before a click.
     */
    public TimeoutHintDialog setPositiveListener(OnClickListener positiveListener) {
        this.positiveListener = positiveListener;
        return this;
    }
}
