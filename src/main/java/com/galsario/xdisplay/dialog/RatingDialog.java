/*
 * Rating prompt fragment that inflates the rating layout, hides its dialog title divider and wires
 * its three buttons once the activity exists. The good button tries the store app and falls back
 * to the store web page. The other two buttons only record a count. A single AppPreferences
 * created in onActivityCreated is shared by all three handlers. The optional neutralListener is
 * reached only from the bad button.
 */
package com.galsario.xdisplay.dialog;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import com.galsario.xdisplay.AppContext;
import com.galsario.xdisplay.preference.AppPreferences;
import com.galsario.xdisplay.wired.free.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Rating prompt. Every button stores a show-rating count through AppPreferences and then calls
 * dismiss(): good stores 20, bad stores 10 and cancel stores 20.
 */
public class RatingDialog extends DialogFragment {

    private final Logger logger = LoggerFactory.getLogger("ST-XDisplay");

    public static final String RATING_TAG = "DIALOG_RATING";
    private android.view.View.OnClickListener neutralListener;

    public RatingDialog() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        logger.trace("");
         // One AppPreferences is created for each onActivityCreated call and captured by all three
         // click handlers.
         final AppPreferences appPreferences = new AppPreferences(getActivity());
        // The views rating_btn_good, rating_btn_bad and cancel must exist in the view from getView().
        // Otherwise findViewById returns null and setOnClickListener throws.
        getView().findViewById(R.id.rating_btn_good)
                                            .setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logger.trace("POSITIVE");
                Uri marketUri = null;
                Uri webUri;
                // Only the GOOGLE channel sets store links; for any other channel marketUri and
                // webUri both stay null.
                switch (AppContext.getChannel(RatingDialog.this.getActivity().getApplicationContext())) {

                    case GOOGLE: {
                        String packageName = getActivity().getPackageName();
                        // The market scheme targets a store app, while webUri is the http page for
                        // the same package id, used as the fallback.
                        marketUri = Uri.parse("market://details?id=" + getActivity().getPackageName());
                        webUri = Uri.parse("http://play.google.com/store/apps/details?id=" + packageName);
                        break;
                    }
                    default:
                        webUri = null;
                        break;
                }
                // For a channel other than GOOGLE the intent carries null data, and if
                // startActivity throws, webUri is also null, so nothing further is tried.
                Intent intent = new Intent(Intent.ACTION_VIEW, marketUri);
                // FLAG_ACTIVITY_NO_HISTORY keeps the opened store or browser screen out of the
                // history stack once the user leaves it.
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                try {
                    startActivity(intent);
                } catch (Exception e) {
                    //Can't find the market application, open it from a browser instead!
                    if (webUri != null) {
                        // The same intent, flags included, is reused with only its data swapped to
                        // the web URL.
                        intent.setData(webUri);
                        try {
                            startActivity(intent);
                        } catch (Exception e2) {
                            e2.printStackTrace();
                        }
                    }
                }
                // Reached whether or not a store or browser opened, because both launch failures
                // are caught above.
                appPreferences.setShowRatCount(20);
                dismiss();
            }
        });

        getView().findViewById(R.id.rating_btn_bad)
                                            .setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logger.trace("NEUTRAL");
                // Stores 10 where the good and cancel buttons store 20.
                appPreferences.setShowRatCount(10);
                dismiss();
                // The optional neutralListener runs after dismiss(). It must be set through
                // setNeutralListener before the button is clicked.
                if (neutralListener != null)
                    neutralListener.onClick(view);
            }
        });

        getView().findViewById(R.id.cancel)
                                     .setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                appPreferences.setShowRatCount(20);
                dismiss();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logger.trace("");
        // Called in onCreate so that the style is in place before onCreateDialog builds the
        // dialog.
        setStyle(STYLE_NORMAL, R.style.StThemeAlertDialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Hide the platform title divider if the dialog has one
        View divider = dialog.findViewById(getResources().getIdentifier("android:id/titleDivider", null, null));
        if (divider != null) {
                divider.setVisibility(View.GONE);
        }
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        logger.trace("");
        // The view returned here is what getView() returns in onActivityCreated, so the three
        // button ids must live in this layout.
        return inflater.inflate(R.layout.fragment_dialog_rating, container, false);
    }

    public void setNeutralListener(View.OnClickListener listener) {
        // Kept only in this field, so it must be set on the same instance before the bad button is
        // clicked.
        neutralListener = listener;
    }
}
