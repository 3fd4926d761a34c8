/*
 * Shows the first-run guide screen and, while the policy-pending preference is set, a policy
 * dialog over it that cannot be cancelled. onCreate styles the window, inflates the layout and
 * wires the OK button and the underlined problem link to onClick. It also rebuilds the guide text
 * so each link keeps its URL but is drawn in the app's blue. Agreeing clears the pending flag and
 * initializes the application context; denying pops the framework back stack and finishes. OK
 * clears the first-run flag and returns to MainActivity, while the problem link opens a URL from
 * resources in a viewer app.
 */
package com.galsario.xdisplay;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import app.binding.OobeActivityBinding;

import com.galsario.xdisplay.preference.AppPreferences;
import com.galsario.xdisplay.wired.free.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FirstOOBEActivity extends androidx.appcompat.app.AppCompatActivity implements View.OnClickListener
{
    private final Logger log = LoggerFactory.getLogger("ST-XDisplay");
    private OobeActivityBinding binding;


    public FirstOOBEActivity() {
    }

    /**
     * Pops the back stack of the framework FragmentManager (android.app), which is separate from
     * the support manager that holds the policy dialog. Any exception is only logged, so the deny
     * path still reaches finish().
     */
    private void dismissFragment()
    {
        try {
            android.app.FragmentManager manager = getFragmentManager();
            manager.popBackStack();
        } catch (Exception e) {
            log.warn("dismissFrag exception:\n", e);
        }
    }

    /**
     * Stores that the policy is no longer pending, so later onCreate calls skip the dialog, then
     * asks AppContext to initialize. The dialog and button arguments are not read.
     */
    private void onPolicyAgreeClick(DialogInterface dlg, int which)
    {
        log.trace("onPolicyAgreeClick");
        final AppPreferences appPrefs = new AppPreferences(getApplicationContext());
        appPrefs.setPolicyPending(false);
        ((AppContext) getApplicationContext()).initialize();
    }

    /**
     * Leaves the pending flag set, so the dialog appears again on the next launch, and closes this
     * activity; a failing finish() is logged rather than thrown.
     */
    private void onPolicyDenyClick (DialogInterface dlg, int which)
    {
        log.trace("onPolicyDenyClick");
        dismissFragment();
        try {
            finish();
        } catch (Exception e) {
            log.warn("DenyListener exception:\n", e);
        }
    }

    /**
     * Listeners are not kept across recreation, so a policy dialog that the FragmentManager
     * rebuilt after rotation or process restore gets both handlers attached again here. A null
     * bundle means a fresh start, with no restored dialog to patch.
     */
    private void restoreDialogListeners (final Bundle saved)
    {
        log.trace("");

        if (saved == null)
            return;

        final androidx.fragment.app.FragmentManager manager = getSupportFragmentManager();
        final androidx.fragment.app.DialogFragment policyDialogFragment =
                (androidx.fragment.app.DialogFragment) manager.findFragmentByTag(PolicyDialogFragment.TAG);
        if (policyDialogFragment != null) {
            PolicyDialogFragment fragment = (PolicyDialogFragment)policyDialogFragment;
            fragment.setPositiveListener(agreeListener);
            fragment.setNegativeListener(denyListener);
        }
    }

    private void showPolicyDialog()
    {
        log.trace("");
        final androidx.fragment.app.FragmentManager manager = getSupportFragmentManager();
        final androidx.fragment.app.DialogFragment policyDialogFragment =
                (androidx.fragment.app.DialogFragment) manager.findFragmentByTag(PolicyDialogFragment.TAG);
        // A dialog already present under TAG, for example one restored after recreation, is not
        // shown a second time.
        if (policyDialogFragment != null)
            return;

        PolicyDialogFragment.PolicyArgs policyArgs = new PolicyDialogFragment.PolicyArgs.PolicyArgsBuilder()
                .setSourceUrl(null)
                .setEnabled(false).build();

        final androidx.fragment.app.DialogFragment dialog =
                PolicyDialogFragment.newInstance(policyArgs);
        // With cancelling off, back presses and outside taps cannot close the dialog; only the
        // agree or deny buttons can.
        dialog.setCancelable(false);
        PolicyDialogFragment fragment = (PolicyDialogFragment)dialog;
        fragment.setPositiveListener(agreeListener);
        fragment.setNegativeListener(denyListener);
        try {
            dialog.show(manager, PolicyDialogFragment.TAG);
            // Runs the show transaction at once so a later findFragmentByTag sees the dialog;
            // failures of show, such as after state was saved, are swallowed.
            manager.executePendingTransactions();
        } catch (Exception e) {
            // ignored
        }
    }

    /**
     * Held in fields so the same listener instances go to both a newly shown dialog and a restored
     * one.
     */
    private final DialogInterface.OnClickListener agreeListener = this::onPolicyAgreeClick;
    private final DialogInterface.OnClickListener  denyListener = this::onPolicyDenyClick;

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.ok) {
                new AppPreferences(getApplicationContext()).setFirstRun(false);
                Intent okIntent = new Intent(this, MainActivity.class);
                // FLAG_ACTIVITY_CLEAR_TOP reuses a MainActivity already in the task and clears
                // activities above it; finish() then closes this guide.
                okIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(okIntent);
                finish();
        } else if (id == R.id.problem) {
            try {
                Intent problemIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.problem_url)));
                problemIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(problemIntent);

            } catch (android.content.ActivityNotFoundException e) {
                log.error("startActivity ACTION_VIEW error:\n", e);

            } catch (Exception e) {
                log.error("startActivity ACTION_VIEW error:\n", e);

            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        log.trace("");

        // On Lollipop and later the layout extends behind a transparent status bar; on KitKat the
        // translucent status flag is used instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            View decorView = window.getDecorView();
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        WindowInsetsControllerCompat windowInsetsController = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        if (windowInsetsController != null) {
            // Inverts whatever light-status-bar setting is current, so the status icon color is
            // the opposite of the theme's default.
            windowInsetsController.setAppearanceLightStatusBars(!windowInsetsController.isAppearanceLightStatusBars());
        }

        binding = OobeActivityBinding.inflate(LayoutInflater.from(this));
        setContentView(binding.getRoot());
        binding.problemText.setPaintFlags(binding.problemText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        binding.okButton.setOnClickListener(this);
        binding.problemText.setOnClickListener(this);
        // LinkMovementMethod makes the URL spans in the guide text respond to taps.
        binding.guideOne.setMovementMethod(LinkMovementMethod.getInstance());
        final CharSequence message = binding.guideOne.getText();
        // Only Spannable text is rebuilt. clearSpans drops all existing styling, then each URLSpan
        // is re-added over its old range together with a blue ForegroundColorSpan. For example, a
        // link spanning characters 10 to 20 ends up with a fresh URLSpan and the blue color over
        // 10 to 20.
        if (message instanceof Spannable) {
            final int end = message.length();
            Spannable oldMsg = (Spannable) binding.guideOne.getText();
            URLSpan[] urlSpans = oldMsg.getSpans(0, end, URLSpan.class);
            SpannableStringBuilder style = new SpannableStringBuilder(message);
            style.clearSpans();
            for (URLSpan urlSpan : urlSpans) {
                URLSpan span = new URLSpan(urlSpan.getURL());
                style.setSpan(span, oldMsg.getSpanStart(urlSpan),
                        oldMsg.getSpanEnd(urlSpan), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                style.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.blue_new)),
                        oldMsg.getSpanStart(urlSpan), oldMsg.getSpanEnd(urlSpan),
                        Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            }
            binding.guideOne.setText(style);
        }

        // The dialog is shown before listeners are restored. On recreation showPolicyDialog
        // returns early because the dialog exists, and restoreDialogListeners then reattaches the
        // handlers.
        AppPreferences appPrefs = new AppPreferences(getApplicationContext());
        if (appPrefs.isPolicyPending())
            showPolicyDialog();
        restoreDialogListeners(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
