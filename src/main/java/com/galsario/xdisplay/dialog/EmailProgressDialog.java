/*
 * Progress dialog fragment that shows a title and a message in a ProgressDialog, with an optional
 * negative button and a caller-supplied cancel callback. newInstance puts the title into the
 * arguments bundle. onCreateDialog reads the title, message and button text back from that bundle,
 * and adds the negative button only when a click listener was set beforehand. A cancel of the
 * dialog reaches onCancel, which passes it on to the cancel listener.
 */
package com.galsario.xdisplay.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.DialogFragment;

public class EmailProgressDialog extends DialogFragment {


    /**
     * Read only inside onCreateDialog, so it must be set before the dialog is built; setting it
     * later does not add the button.
     */
    private OnClickListener negativeListener;
    private OnCancelListener cancelListener;

    public static final String EMAIL_TAG = "ProgressDialogFragment_Email";

    /**
     * Only the title goes into the arguments bundle, under "title". setCancelable(true) is then called on the
     * new fragment.
     */
    public static EmailProgressDialog newInstance(String title) {

        Bundle bundle = new Bundle();
        bundle.putString("title" , title);
        EmailProgressDialog fragment = new EmailProgressDialog();
        fragment.setArguments(bundle);
        fragment.setCancelable(true);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Through newInstance alone, only "title" is present, so message and NegativeButton come
        // back null and the negative button is skipped.
        Bundle args = getArguments();
        String title = args.getString("title");
        String message = args.getString("message");
        String negativeButtonText =  args.getString("NegativeButton");

        ProgressDialog dialog = new ProgressDialog(getActivity());
        // Runs after the setCancelable(true) in newInstance, so the fragment ends up not
        // cancelable once the dialog is built.
        setCancelable(false);
        dialog.setTitle(title);
        dialog.setMessage(message);
        if (!TextUtils.isEmpty(negativeButtonText) && negativeListener != null)
            dialog.setButton(ProgressDialog.BUTTON_NEGATIVE, negativeButtonText, negativeListener);
        return dialog;
    }

    public void setCancelListener(OnCancelListener listener) {
        this.cancelListener = listener;
    }

    public void setNegativeListener(OnClickListener negativeListener) {
        this.negativeListener = negativeListener;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // The superclass handling runs first, and then the optional listener receives the same
        // dialog.
        super.onCancel(dialog);
        if (cancelListener != null)
            cancelListener.onCancel(dialog);
    }
}
