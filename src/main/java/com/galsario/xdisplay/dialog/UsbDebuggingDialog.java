/*
 * Prompt that asks the user to enable USB debugging and, on Continue, opens the system developer
 * settings screen. The static isDevelopmentSettingsAvailable lets a caller check first whether any
 * activity handles that settings intent; the dialog never calls it itself. A SecurityException
 * raised when launching settings is shown to the user as a long toast.
 */
package com.galsario.xdisplay.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.widget.Toast;

import com.galsario.xdisplay.wired.free.R;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UsbDebuggingDialog extends DialogFragment {

    private static final Logger logger = LoggerFactory.getLogger("ST-XDisplay");

    public static final String USB_TAG = "DIALOG_USB";

    public static boolean isDevelopmentSettingsAvailable(Context context) {

        final Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS);
        // Flags of 0 add no extra match filtering; a null or empty result counts as unavailable,
        // and only that case logs a warning.
        List<ResolveInfo> resolves = context.getPackageManager().queryIntentActivities(intent, 0);
        if (resolves == null || resolves.isEmpty()) {
            logger.warn("Development settings not avaliable");
            return false;
        }
        return true;
    }
    public UsbDebuggingDialog() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logger.debug("Please allow USB debugging in Settings");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

       // Built with setCancelable(true), so Back or an outside tap can close the prompt without
       // opening settings.
       return  new AlertDialog.Builder(getActivity())
                .setTitle(R.string.app_name)
                .setMessage(R.string.usb_debugging_message)
                .setCancelable(true)
                .setPositiveButton(R.string.continue_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        logger.trace("POSITIVE");
                        // The dialog is dismissed before the launch is tried, so it closes whether
                        // or not settings opens.
                        dismiss();
                        // Only a SecurityException is caught here, and it is turned into a long
                        // toast.
                        try {
                            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS);
                            startActivity(intent);
                        } catch (SecurityException e) {
                            Toast.makeText(getActivity(), R.string.usb_debugging_permission_failed, Toast.LENGTH_LONG).show();
                        }
                    }
                })
                .create();
    }

}
