/*
 * Help dialog fragment built on the platform DialogFragment. onCreate sets the StThemeDialog
 * style, onCreateDialog builds the default dialog and hides its title divider when one is found,
 * and onCreateView sets the help title and inflates the help layout. onActivityCreated lets a tap
 * outside close the dialog. onCreateView and onActivityCreated call getDialog(), so they depend on
 * the dialog already having been built.
 */
package com.galsario.xdisplay.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galsario.xdisplay.wired.free.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HelpDialog extends DialogFragment {

    private final Logger logger = LoggerFactory.getLogger("ST-XDisplay");

    public static final String HELP_TAG = "DIALOG_HELP";

    public HelpDialog() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setTitle(R.string.help_title);
        return inflater.inflate(R.layout.fragment_help_working, container, false);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getDialog().setCanceledOnTouchOutside(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logger.trace("");
        // setStyle has to be applied before the dialog is created, which is why it runs in
        // onCreate.
        setStyle(STYLE_NORMAL, R.style.StThemeDialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Hide the platform title divider if the dialog has one
        View divider = dialog.findViewById(getResources().getIdentifier("android:id/titleDivider", null, null));
        // The lookup resolves to no view on dialogs without that divider, so the null check keeps
        // this step optional.
        if (divider != null) {
                divider.setVisibility(View.GONE);
        }
        return dialog;
    }
}
