/*
 * Hosts the settings screens. It lets the status bar draw over its content and installs the
 * toolbar as the action bar with an up arrow. It then puts SettingsFragment into the
 * preference_content container, which the other screens in this package replace. The up arrow goes
 * through onBackPressed, so it pops those screens one at a time before leaving.
 */
package com.galsario.xdisplay.preference;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.galsario.xdisplay.wired.free.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PreferenceViewActivity extends AppCompatActivity {
    private final Logger logger = LoggerFactory.getLogger("ST-XDisplay");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logger.trace("");

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // LAYOUT_FULLSCREEN together with LAYOUT_STABLE lets the layout extend under the
            // status bar, which is then drawn transparent over it.
            window.getDecorView().setSystemUiVisibility(android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);

        } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            // setStatusBarColor only exists from Lollipop, so KitKat falls back to the translucent
            // status flag.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        WindowInsetsControllerCompat windowInsetsController = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        if (windowInsetsController != null) {
            // Flips the current light-status-bar setting instead of setting a fixed value, so the
            // icon colour ends up opposite to what the theme gave.
            windowInsetsController.setAppearanceLightStatusBars(!windowInsetsController.isAppearanceLightStatusBars());
        }

        setContentView(R.layout.activity_preference);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        // A recreated activity keeps the page that the fragment manager restored.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.preference_content, new SettingsFragment())
                    .commit();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        logger.trace("");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        logger.trace("");
        switch (item.getItemId()) {
            case android.R.id.home:
                // Back pops the top page of the fragment back stack, or finishes the activity when
                // only the settings page is left.
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
