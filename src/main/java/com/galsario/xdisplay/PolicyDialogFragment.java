/*
 * Shows a non-cancelable consent dialog whose message turns the terms-of-service and
 * privacy-policy titles into links. newInstance serializes a PolicyArgs into the fragment
 * arguments, and onCreateDialog reads it back before building the dialog. The accept and deny
 * buttons forward to listeners set through setPositiveListener and setNegativeListener. Each link
 * opens PolicyActivity with index 0 for terms or 1 for privacy, plus the source URL from the args.
 * The listeners live only in fields and are not stored in the arguments bundle.
 */
package com.galsario.xdisplay;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.binding.PrivacyDialogBinding;

import com.galsario.xdisplay.wired.free.R;

import java.io.Serializable;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PolicyDialogFragment extends DialogFragment {
    public static final String TAG = "PolicyDialogFragmentForApp";

    private final Logger log = LoggerFactory.getLogger("ST-PrivacyDialog");

    private PolicyArgs args;

    /**
     * Immutable argument holder, created only through PolicyArgsBuilder and stored in a Bundle
     * under the class's canonical name as the key.
     */
    public static class PolicyArgs implements Serializable {
        private final boolean enabled;
        private final String sourceUrl;

        private PolicyArgs(PolicyArgsBuilder builder) {
            this.sourceUrl = builder.sourceUrl;
            this.enabled = builder.enabled;
        }

        public static PolicyArgs fromBundle(@NonNull Bundle bundle) {
            // Returns null when the bundle holds nothing under that key.
            return (PolicyArgs) bundle.getSerializable(PolicyArgs.class.getCanonicalName());
        }

        public void toBundle(@NonNull Bundle bundle) {
            bundle.putSerializable(PolicyArgs.class.getCanonicalName(), this);
        }

        public static class PolicyArgsBuilder {
            private String sourceUrl;
            private boolean enabled;

            public PolicyArgs build() {
                return new PolicyArgs(this);
            }

            public PolicyArgsBuilder setSourceUrl(String sourceUrl) {
                this.sourceUrl = sourceUrl;
                return this;
            }

            public PolicyArgsBuilder setEnabled(boolean enabled) {
                this.enabled = enabled;
                return this;
            }
        }
    }

    /**
     * The return type is DialogFragment, so callers must cast to PolicyDialogFragment to set the
     * listeners.
     */
    public static DialogFragment newInstance(@NonNull PolicyArgs args) {
        PolicyDialogFragment fragment = new PolicyDialogFragment();
        Bundle bundle = new Bundle();

        args.toBundle(bundle);
        fragment.setArguments(bundle);

        return fragment;
    }

    private void onPositiveClick(DialogInterface dialogInterface, int id) {
        // With no listener set, a click only dismisses the dialog, which AlertDialog buttons do by
        // default.
        if (positiveListener != null)
            positiveListener.onClick(dialogInterface, id);
    }

    private void onNegativeClick(DialogInterface dialogInterface, int id) {
        if (negativeListener != null)
            negativeListener.onClick(dialogInterface, id);
    }

    private PrivacyDialogBinding binding;
	
    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        log.trace("");
        Bundle bundle = getArguments();
        if (bundle != null) {
            args = PolicyArgs.fromBundle(bundle);
        }

        binding = PrivacyDialogBinding.inflate(getLayoutInflater(), null, false);

        // setCancelable(false) stops the back key and outside touches from closing the dialog, so
        // the user must pick one of the two buttons.
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.policy_dialog_title_for_app)
                .setView(binding.getRoot())
                .setCancelable(false)
                .setPositiveButton(getString(R.string.policy_ok), (dialogInterface, i) -> {
                    onPositiveClick(dialogInterface, i);
                })
                .setNegativeButton(getString(R.string.deny), (dialogInterface, i) -> {
                    onNegativeClick(dialogInterface, i);
                })
                .create();

        String tosUrl = getString(R.string.tos_url);
        String ppUrl = getString(R.string.pp_url);
        String tosText = getString(R.string.about_terms_of_service_title);
        String ppText = getString(R.string.about_privacy_policy_title);
        // The policy format string takes four arguments in this order: terms URL, terms title,
        // privacy URL, privacy title. Locale.US keeps the formatting independent of the device
        // locale.
        String policyHtml = String.format(Locale.US, getString(R.string.policy), tosUrl, tosText, ppUrl, ppText);
        Spanned policySpanned = Html.fromHtml(policyHtml);
        // The builder is made from the plain text of the rendered HTML, which drops any spans the
        // HTML produced, so only the two ClickableSpans added below act as links.
        SpannableStringBuilder builder = new SpannableStringBuilder(String.valueOf(policySpanned));
        int start;
        int end;
        ClickableSpan span;
        // This finds the first occurrence of the title in the rendered text, and the title must
        // appear there. For example, in "Read Terms and Privacy" with the title "Terms", start is
        // 5 and end is 10.
        start = String.valueOf(policySpanned).indexOf(tosText);
        end = start + tosText.length();

        span = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                log.trace("onClick TOS");
                // Index 0 asks PolicyActivity for the terms of service.
                PolicyActivity.startPolicyActivity(requireContext(), 0, args.sourceUrl);
            }
        };

        builder.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        start = String.valueOf(policySpanned).indexOf(ppText);
        end = start + ppText.length();
        span = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                log.trace("onClick Privacy");
                // Index 1 asks PolicyActivity for the privacy policy.
                PolicyActivity.startPolicyActivity(requireContext(), 1, args.sourceUrl);
            }
        };

        builder.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Without LinkMovementMethod the TextView would not deliver taps to the ClickableSpans.
        binding.messageText.setMovementMethod(LinkMovementMethod.getInstance());
        binding.messageText.setText(builder);
        return dialog;
    }

    @Nullable
    private DialogInterface.OnClickListener negativeListener;

    @Nullable
    private DialogInterface.OnClickListener positiveListener;

    public void setNegativeListener(DialogInterface.OnClickListener negativeListener) {
        this.negativeListener = negativeListener;
    }

    public void setPositiveListener(DialogInterface.OnClickListener positiveListener) {
        this.positiveListener = positiveListener;
    }
}
