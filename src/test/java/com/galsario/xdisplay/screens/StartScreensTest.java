/*
 * Robolectric tests of the screens shown before the main screen: the first activity's warning
 * dialog, the guide's coloured links and its policy dialog, the policy web pages, and the guide's
 * OK and problem links. Each test builds its activities fresh. It drives dialogs through
 * Screens.press and reads started activities through nextStarted, and both idle the main looper so
 * clicks and starts have landed before the assertions. Agreeing to the policy is stored, so a
 * second guide built in the same test shows no policy dialog.
 */
package com.galsario.xdisplay.screens;

import static com.galsario.xdisplay.screens.Screens.app;
import static com.galsario.xdisplay.screens.Screens.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.galsario.xdisplay.FirstActivity;
import com.galsario.xdisplay.FirstOOBEActivity;
import com.galsario.xdisplay.MainActivity;
import com.galsario.xdisplay.PolicyActivity;
import com.galsario.xdisplay.preference.AppPreferences;
import com.galsario.xdisplay.wired.free.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartScreensTest {

    /** The genuineness check answers INVALID under the stand-in: only the warning shows. */
    @Test
    public void warningOkOpensStorePageAndCancelCloses() {
        // The warning dialog shows during setup, so it is the latest alert dialog right away.
        FirstActivity first = Robolectric.buildActivity(FirstActivity.class).setup().get();
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app().getString(R.string.cracked_warn_desc), Shadows.shadowOf(warning).getMessage().toString());
        // OK opens this package's store page by a market URI and finishes the activity.
        Screens.press(warning, DialogInterface.BUTTON_POSITIVE);
        Intent store = nextStarted();
        assertEquals("market://details?id=" + app().getPackageName(), store.getDataString());
        assertTrue(first.isFinishing());

        // A second instance checks the other button: Cancel finishes it without starting anything.
        first = Robolectric.buildActivity(FirstActivity.class).setup().get();
        Screens.press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(first.isFinishing());
        assertNull(nextStarted());
    }

    /**
     * Returns the policy dialog fragment by its tag, or null when no policy dialog was shown.
     */
    private static DialogFragment policyDialog(FirstOOBEActivity activity) {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("PolicyDialogFragmentForApp");
    }

    @Test
    public void guideKeepsColouredLinksAndPolicyAgreeIsKept() {
        FirstOOBEActivity guide = Robolectric.buildActivity(FirstOOBEActivity.class).setup().get();
        Spanned text = (Spanned) ((TextView) guide.findViewById(R.id.guide_one)).getText();
        URLSpan[] links = text.getSpans(0, text.length(), URLSpan.class);
        // At least one link must exist, so the loop below cannot pass on text without links.
        assertTrue(links.length > 0);
        for (URLSpan link : links) {
            // Takes the colour spans overlapping each link's range and checks that the first one
            // uses blue_new.
            ForegroundColorSpan[] colours = text.getSpans(text.getSpanStart(link), text.getSpanEnd(link), ForegroundColorSpan.class);
            assertEquals(app().getColor(R.color.blue_new), colours[0].getForegroundColor());
        }

        AlertDialog dialog = (AlertDialog) policyDialog(guide).getDialog();
        assertTrue(dialog.isShowing());
        // Agree keeps the guide open.
        Screens.press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertFalse(guide.isFinishing());

        FirstOOBEActivity again = Robolectric.buildActivity(FirstOOBEActivity.class).setup().get();
        // The second guide reads the stored agreement and shows no policy dialog.
        assertNull(policyDialog(again));
    }

    @Test
    public void policyDenyClosesGuide() {
        FirstOOBEActivity guide = Robolectric.buildActivity(FirstOOBEActivity.class).setup().get();
        // Deny on the policy dialog closes the guide.
        Screens.press((AlertDialog) policyDialog(guide).getDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(guide.isFinishing());
    }

    @Test
    public void policyLinksOpenTermsAndPrivacyPages() {
        FirstOOBEActivity guide = Robolectric.buildActivity(FirstOOBEActivity.class).setup().get();
        TextView message = policyDialog(guide).getDialog().findViewById(R.id.message);
        Spanned text = (Spanned) message.getText();
        // Each row pairs a title that appears in the dialog message with the URL its page must
        // load.
        int[][] pages = {{R.string.about_terms_of_service_title, R.string.tos_url},
                {R.string.about_privacy_policy_title, R.string.pp_url}};
        for (int[] page : pages) {
            String title = app().getString(page[0]);
            // The clickable span is located by the title's position in the message text.
            int start = text.toString().indexOf(title);
            text.getSpans(start, start + title.length(), ClickableSpan.class)[0].onClick(message);
            Intent intent = nextStarted();
            assertEquals(PolicyActivity.class.getName(), intent.getComponent().getClassName());

            // The shadow only records the start, so the recorded intent is used to build the
            // policy activity by hand.
            PolicyActivity policy = Robolectric.buildActivity(PolicyActivity.class, intent).setup().get();
            WebView web = policy.findViewById(R.id.webview);
            assertEquals(app().getString(page[1]), Shadows.shadowOf(web).getLastLoadedUrl());
            assertEquals(title, policy.getSupportActionBar().getTitle().toString());
            // up closes the terms page, Back the privacy page
            if (page == pages[0]) {
                policy.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
            } else {
                policy.onBackPressed();
            }
            assertTrue(policy.isFinishing());
        }
    }

    @Test
    public void okClearsFirstRunAndProblemLinkOpensHelpPage() {
        FirstOOBEActivity guide = Robolectric.buildActivity(FirstOOBEActivity.class).setup().get();
        guide.findViewById(R.id.problem).performClick();
        assertEquals(app().getString(R.string.problem_url), nextStarted().getDataString());

        // OK clears the first run flag, starts MainActivity and finishes the guide.
        guide.findViewById(R.id.ok).performClick();
        assertFalse(new AppPreferences(app()).isFirstRun());
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(guide.isFinishing());
    }
}
