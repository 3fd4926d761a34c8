/*
 * Acts as the launch screen. Up to API 30 it shows a logo, starts a scale animation 1.6 seconds
 * after each onStart and moves on when the animation ends; on newer releases it moves on straight
 * from onCreate. Moving on first checks the app's valid state and shows a dialog when it is
 * INVALID. Otherwise it opens FirstOOBEActivity on first run or MainActivity after that, then
 * finishes.
 */
package com.galsario.xdisplay;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.appcompat.app.AppCompatActivity;

import com.galsario.xdisplay.preference.AppPreferences;
import com.galsario.xdisplay.wired.free.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FirstActivity extends AppCompatActivity {
    private static final boolean DEBUG = false;
    private final Logger logger = LoggerFactory.getLogger("ST-XDisplay");
    private final Handler handler = new Handler();

    private Animation logoAnimation;

    /**
     * Only the end callback acts, and it is what leaves the splash once the animation finishes.
     */
    private Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            jumpToNext();
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    };

    /**
     * If the logo view or the animation cannot be used, it calls jumpToNext anyway, so a failure
     * still moves on.
     */
    private Runnable logoAnimationRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                View view = findViewById(R.id.first_logo);
                view.startAnimation(logoAnimation);
            } catch (Exception e) {
                logger.warn("Can not start animation, jump directly", e);
                jumpToNext();
            }
        }
    };

    /**
     * Reached when the animation ends, when starting the animation fails, or straight from
     * onCreate above API 30.
     */
    private void jumpToNext() {
        logger.trace("");
        try {
            // Above API 30 no layout was set, so the lookup returns null and the resulting
            // exception is caught here.
            findViewById(R.id.first_logo).setVisibility(View.GONE);
        }catch (Exception e) {
            e.printStackTrace();
        }
        // An INVALID state stops here with a dialog. The positive button opens this package's page
        // in the store and finishes; if no activity can handle that, the error is logged and this
        // activity stays. The negative button dismisses and finishes.
        if (AppContext.ValidState.INVALID == AppContext.getValidState(getApplicationContext())) {

            // Show open the market warning
            new AlertDialog.Builder(this).
                    setTitle(R.string.cracked_warn_header).setMessage(R.string.cracked_warn_desc).
                    setPositiveButton(R.string.cracked_warn_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            try {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                startActivity(intent);
                                finish();
                            } catch (ActivityNotFoundException e) {
                                logger.error("startActivity ACTION_VIEW error:\n", e);
                            } catch (Exception e) {
                                logger.error("startActivity ACTION_VIEW error:\n", e);
                            }
                        }
                    }).
                    setNegativeButton(R.string.cracked_warn_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            finish();
                        }
                    }).create().show();
            return;
        }

        Context context = getApplicationContext();
        Class activityClass;
        AppPreferences pref = new AppPreferences(context);
        if (pref.isFirstRun()) {
            activityClass = FirstOOBEActivity.class;
        } else {
            activityClass = MainActivity.class;
        }

        Intent intent = new Intent(FirstActivity.this, activityClass);
        // CLEAR_TOP removes any activities above an existing instance of the target in the task.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish(); // Prevent from backing here
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logger.trace("");

        // Above API 30 no layout or animation is loaded, and onStart posts nothing either.
        if ( Build.VERSION.SDK_INT <= 30) {
            setContentView(R.layout.activity_first);

            logoAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.splash_scale);
            logoAnimation.setAnimationListener(animationListener);
        } else {
            jumpToNext();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        logger.trace("");

        if ( Build.VERSION.SDK_INT <= 30) {
            // Posted on every start and removed in onStop, so leaving within 1.6 seconds cancels
            // the animation, and coming back posts it again.
            handler.postDelayed(logoAnimationRunnable, 1600L);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        logger.trace("");
        handler.removeCallbacks(logoAnimationRunnable);
    }
}
