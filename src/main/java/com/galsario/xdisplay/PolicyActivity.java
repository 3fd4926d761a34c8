/*
 * Shows either the terms of service or the privacy policy in a WebViewFragment under a toolbar.
 * startPolicyActivity packs a type and an address into the intent extras. onCreate reads the type:
 * 0 selects the terms URL and title, and any other value selects the privacy policy ones. It also
 * passes the current UI mode to the fragment. The back button and the toolbar home button both
 * finish the activity.
 */
package com.galsario.xdisplay;

import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galsario.xdisplay.preference.WebViewFragment;
import com.galsario.xdisplay.wired.free.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PolicyActivity extends androidx.appcompat.app.AppCompatActivity
{
    private static final Logger log = LoggerFactory.getLogger("ST-Main");

    private static final String TYPE_KEY = "type";
    private static final String ADDRESS_KEY = "address";

    /**
     * A fragment already under this tag, for example one restored after recreation, is kept and
     * not replaced. Errors from creating the fragment or committing the transaction are swallowed.
     */
    private void showPolicyFragment(@NonNull WebViewFragment.WebViewArgs args) {

        final androidx.fragment.app.FragmentManager manager = getSupportFragmentManager();
        androidx.fragment.app.Fragment existing =
                manager.findFragmentByTag("FragmentPrefsWebView");
        if (existing != null)
            return;
        try {
            WebViewFragment fragment = args.newFragment();
            manager.beginTransaction()
                    .replace(R.id.content, fragment, "FragmentPrefsWebView")
                    .commit();
        } catch (Exception e) {
        }
    }

    @Override
    public void onBackPressed()
    {
        finish();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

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
            // Inverts the current light-status-bar setting, so the icon color is the opposite of
            // the theme's default.
            windowInsetsController.setAppearanceLightStatusBars(!windowInsetsController.isAppearanceLightStatusBars());
        }

        setContentView(R.layout.activity_policy);
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        final Bundle bundle = getIntent().getExtras();
        // Without extras no fragment is added and the screen stays empty apart from the toolbar.
        if (bundle != null) {
            final int type = bundle.getInt(TYPE_KEY, 0);
            final String url = getString((type == 0) ? R.string.tos_url : R.string.pp_url);
            final UiModeManager uiModeManager = (UiModeManager) getSystemService(Context.UI_MODE_SERVICE);
            // The UI mode type, such as normal, television or car, is passed on to the fragment as
            // its display mode.
            final int mode = uiModeManager.getCurrentModeType();
            final WebViewFragment.WebViewArgs args = new WebViewFragment.WebViewArgs()
                    .setUseDefaultClient(false)
                    .setTitleRes(((type == 0) ? R.string.about_terms_of_service_title : R.string.about_privacy_policy_title))
                    .setUrl(url)
                    .setDisplayMode(mode)
                    .setHideNavigation(true);
            showPolicyFragment(args);
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item)
    {
        // The toolbar's home button goes through onBackPressed, which simply finishes.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A type of 0 opens the terms of service and any other value opens the privacy policy. Start
     * failures are logged, not thrown to the caller.
     */
    public static void startPolicyActivity(Context context, int type, String address)
    {
        final Intent intent = new Intent(context, PolicyActivity.class);
        final Bundle args = new Bundle();
        args.putInt(TYPE_KEY, type);
        args.putString(ADDRESS_KEY, address);
        intent.putExtras(args);
        try {
            context.startActivity(intent);
        } catch (android.content.ActivityNotFoundException notFound) {
            log.error("start PolicyActivity error:\n", notFound);
        } catch (Exception exception) {
            log.error("start PolicyActivity error:\n", exception);
        }
    }
}
