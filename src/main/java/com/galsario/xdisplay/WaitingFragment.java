/*
 * Shows a standby screen with a looping image group, a status text and a link. onCreateView
 * returns a FrameLayout container, and initViews inflates the layout into it, so a configuration
 * change can swap in a freshly inflated layout without recreating the fragment's view. onStart
 * hides three of the four images and starts animations staggered one second apart. onStop cancels
 * pending starts and running animations. onConfigurationChanged rebuilds the layout, carries the
 * status text over and restarts the animations.
 */
package com.galsario.xdisplay;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import app.binding.MainStandbyBinding;

import com.galsario.xdisplay.utils.DisplayUtils;
import com.galsario.xdisplay.wired.free.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WaitingFragment extends Fragment {

    private final Logger log = LoggerFactory.getLogger("ST-XDisplay");

    private FrameLayout container;
    private MainStandbyBinding binding;
    /**
     * The Handler is bound to the looper of the thread that creates the fragment, which is where
     * the delayed starts run.
     */
    private Handler handler = new Handler();

    /**
     * The four animations are separate instances loaded from the same resource, so each view runs
     * its own timing.
     */
    private Animation animation1;
    private Animation animation2;
    private Animation animation3;
    private Animation animation4;

    private void initViews() {
        // The layout is inflated without a parent; it is attached to the container below.
        binding = MainStandbyBinding.inflate(LayoutInflater.from(getActivity()));

        int minScreen = Math.min(
                DisplayUtils.getScreenWidth(getActivity()),
                DisplayUtils.getScreenHeight(getActivity())
        );

        ViewGroup.LayoutParams lp = binding.imageLayout.getLayoutParams();
        // The image group is a square whose side is 60% of the shorter screen side; 1080x1920
        // gives 648.
        int size = (int)(0.6 * minScreen);
        lp.width = size;
        lp.height = size;

        binding.bannerLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                // With FLAG_ACTIVITY_NO_HISTORY, the opened activity is not kept in the back stack
                // once the user leaves it.
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                intent.setData(Uri.parse(getString(R.string.problem_url)));
                try {
                    // A failed start, for example when no app can open the URL, is only logged.
                    startActivity(intent);
                } catch (Exception e) {
                    log.error("start activity error:\n",e);
                }
            }
        });

        DisplayUtils.setStrikeThrough(binding.bannerLink);

        // Removing the old views first means a rebuild replaces the layout rather than stacking a
        // second copy.
        container.removeAllViews();
        container.addView(binding.getRoot());

        DisplayUtils.setStrikeThrough(binding.freeDescText);
    }

    private void startAnimations() {
        // binding is null until onCreateView has run.
        if(binding == null)
            return;

        // The first image animates at once; the others appear at 1000, 2000 and 3000 ms.
        binding.imageLayout.startAnimation(animation1);

        handler.postDelayed(new Runnable(){
            @Override
            public void run()
            {
                binding.loopImage2.setVisibility(View.VISIBLE);
                binding.loopImage2.startAnimation(animation2);
            }
        }, 1000);

        handler.postDelayed(new Runnable(){
            @Override
            public void run()
            {
                binding.loopImage3.setVisibility(View.VISIBLE);
                binding.loopImage3.startAnimation(animation3);
            }
        }, 2000);

        handler.postDelayed(new Runnable(){
            @Override
            public void run()
            {
                binding.loopImage4.setVisibility(View.VISIBLE);
                binding.loopImage4.startAnimation(animation4);
            }
        }, 3000);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log.trace("");
        // This needs the fragment to be attached, since getActivity() is dereferenced.
        animation1 = AnimationUtils.loadAnimation(getActivity().getApplicationContext(),R.anim.image_loop1);
        animation2 = AnimationUtils.loadAnimation(getActivity().getApplicationContext(),R.anim.image_loop1);
        animation3 = AnimationUtils.loadAnimation(getActivity().getApplicationContext(),R.anim.image_loop1);
        animation4 = AnimationUtils.loadAnimation(getActivity().getApplicationContext(),R.anim.image_loop1);
    }

    public void setStatusText(String text) {
        // Calls made before the view exists are ignored.
        if(binding != null) {
            binding.stateText.setText(text);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        log.trace("");
        // The container is the fragment's view and stays the same across initViews calls.
        this.container = new FrameLayout(requireContext());

        initViews();

        return this.container;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        log.trace("");
    }

    @Override
    public void onStart() {
        super.onStart();
        // This relies on onCreateView having set binding.
        binding.getRoot().setVisibility(View.VISIBLE);

        // The three images stay hidden until their delayed start makes them visible.
        binding.loopImage2.setVisibility(View.GONE);
        binding.loopImage3.setVisibility(View.GONE);
        binding.loopImage4.setVisibility(View.GONE);

        startAnimations();
    }

    @Override
    public void onStop() {
        super.onStop();
        binding.getRoot().setVisibility(View.GONE);
        // Staggered starts still pending would run after the stop.
        handler.removeCallbacksAndMessages(null);

        binding.imageLayout.clearAnimation();
        binding.loopImage2.clearAnimation();
        binding.loopImage3.clearAnimation();
        binding.loopImage4.clearAnimation();

        animation1.cancel();
        animation2.cancel();
        animation3.cancel();
        animation4.cancel();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        log.trace("");
        String status = null;
        if(binding != null) {
            // The text is saved here because initViews replaces the binding with new views holding
            // their initial text.
            status = binding.stateText.getText().toString();
            binding.imageLayout.clearAnimation();
            binding.loopImage2.clearAnimation();
            binding.loopImage3.clearAnimation();
            binding.loopImage4.clearAnimation();
        }
        animation1.cancel();
        animation2.cancel();
        animation3.cancel();
        animation4.cancel();
        // Pending starts are dropped so they do not touch views that initViews is about to
        // replace.
        handler.removeCallbacksAndMessages(null);

        initViews();

        setStatusText(status);

        startAnimations();
    }
}
