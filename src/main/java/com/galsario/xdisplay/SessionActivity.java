/*
 * Runs a full-screen remote-display session. It binds to AppService, whose video callbacks build
 * or tear down the renderer, output, decoder and decoder input, while UI changes are posted to a
 * Handler on the main thread. A stop schedules a delayed disconnect that finishes the activity
 * unless a new start cancels it. Touches pass through a gesture handler to DisplayController,
 * whose state changes update the offset and scale in InputEventUtils. A free-trial countdown, kept
 * across pause and recreation, shows a hint and then a timeout dialog whose buttons upgrade or
 * quit, and onDestroy reports the session to tracking and releases everything.
 */
package com.galsario.xdisplay;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.galsario.remote.tracking.TrackingEvent;
import com.galsario.video.BaseVideoRender;
import com.galsario.video.CanvasVideoRenderer;
import com.galsario.video.Decoder;
import com.galsario.video.DecoderHook;
import com.galsario.video.DecoderImplFFmpeg;
import com.galsario.video.MediaCodecDecoder;
import com.galsario.video.RenderListener;
import com.galsario.video.SurfaceRender;
import com.galsario.video.TextureViewRender;
import com.galsario.xdisplay.dialog.TimeoutDialog;
import com.galsario.xdisplay.dialog.TimeoutHintDialog;
import com.galsario.xdisplay.display.DisplayController;
import com.galsario.xdisplay.display.DisplayState;
import com.galsario.xdisplay.gesture.MouseButtonTouchListener;
import com.galsario.xdisplay.gesture.TouchGestureHandler;
import com.galsario.xdisplay.iap.MarketLauncher;
import com.galsario.xdisplay.preference.AppPreferences;
import stats.StatsOverlay;
import com.galsario.xdisplay.utils.DeviceInfo;
import com.galsario.xdisplay.utils.InputEventUtils;
import com.galsario.xdisplay.video.BitmapVideoDecoder;
import com.galsario.xdisplay.wired.free.R;

import java.util.Observable;
import java.util.Observer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SessionActivity extends AppCompatActivity {
    /**
     * Message codes for handlerCallback: the video codes come from serviceCallback, the trial
     * codes from the countdown timer and dialog buttons, and EVENT_DISCONNECTED is sent delayed
     * after a stop.
     */
    private static final int EVENT_VIDEO_START = 1;
    private static final int EVENT_VIDEO_STOP = 2;
    private static final int EVENT_VIDEO_PAUSE = 3;

    private static final int EVENT_TRIAL_HINT = 11;
    private static final int EVENT_TRIAL_TIMEOUT = 12;
    private static final int EVENT_TRIAL_QUIT = 13;
    private static final int EVENT_TRIAL_UPGRADE = 14;

    private static final int EVENT_DISCONNECTED = 99;

    /**
     * Id of the legacy managed dialog that onBackPressed shows and onCreateDialog builds.
     */
    private static final int DIALOG_QUIT = 0x64;
    public static final int RESULT_OK = 1;
    public static final int RESULT_QUIT = 10;
    private final Logger logger = LoggerFactory.getLogger("ST-XDisplay");

    private Handler handler;
    private ViewGroup parentView;
    private TextureView videoView;
    private ImageView pausedImage;
    private DisplayController displayController;
    private TouchGestureHandler gestureListener;
    private BaseVideoRender videoRenderer;
    private Decoder decoder;
    private RenderListener videoOutput;
    private DecoderHook decoderInput;
    private Surface videoSurface;
    private StatsOverlay statsOverlay;
    /**
     * Holds the creation time in milliseconds until onDestroy overwrites it with the elapsed
     * session length.
     */
    private long startTime;
    /**
     * Last non-zero video size from the renderer; it stays 0 if none was reported and is sent in
     * the tracking event.
     */
    private int videoWidth;
    private int videoHeight;

    private AppServiceConnection serviceConnection = new AppServiceConnection();
    private AppService appService;
    private boolean isVideoStarted = false;
    /**
     * Remaining trial time in milliseconds, starting at ten minutes. Each countdown tick writes
     * back here and the value is saved with instance state, so pausing or recreating continues the
     * trial instead of restarting it.
     */
    private long freeTrialTimeout = 10 * DateUtils.MINUTE_IN_MILLIS;
    private boolean freeTrialHintShown = false;
    private CountDownTimer freeTrialTimer;

    // 0: JPEG, 1: H.264
    private int decoderType = 1;
    /**
     * Chosen once in onCreate; it decides which output and decoder onVideoStarted builds.
     */
    private RenderMode renderMode;

    private enum RenderMode {
        CANVAS, TEXTURE
    }

    /**
     * While bound, appService is set and serviceCallback is registered with it, so the service can
     * report video events.
     */
    private class AppServiceConnection implements ServiceConnection {
        private boolean pendingStop = false;

        /**
         * Calls stopVideo on the service if bound. Otherwise it sets pendingStop, and
         * onServiceConnected repeats the call.
         */
        public void stopVideo() {
            logger.trace("");
            pendingStop = true;
            if (appService != null) {
                appService.stopVideo();
                pendingStop = false;
            }
        }

        public void onServiceConnected(ComponentName className, IBinder service) {
            logger.trace("");
            // The cast requires the binder to be an AppService.LocalBinder.
            appService = ((AppService.LocalBinder) service).getService();
            appService.addVideoListener(serviceCallback);
            if (pendingStop) {
                stopVideo();
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            logger.trace("");
            appService.removeVideoListener(serviceCallback);
            // With appService gone, a later stopVideo stays pending until the next connection.
            appService = null;
        }
    }

    private Handler.Callback handlerCallback = new Handler.Callback() {
        public boolean handleMessage(Message msg) {
            // The handler was created in onCreate, so this runs on the main thread; view changes
            // and finish() happen here rather than in the service callbacks.
            switch (msg.what) {
                case EVENT_VIDEO_START:
                    logger.trace("EVENT_VIDEO_START");
                    handler.removeMessages(EVENT_DISCONNECTED);
                    pausedImage.setVisibility(View.GONE);
                    // isVideoStarted gates the paused image and is saved with instance state.
                    isVideoStarted = true;
                    break;
                case EVENT_VIDEO_STOP:
                    logger.trace("EVENT_VIDEO_STOP");
                    pausedImage.setVisibility(View.GONE);
                    isVideoStarted = false;
                    // Finishing is delayed one second rather than done at once. A new
                    // EVENT_VIDEO_START in that window cancels it, as the listener stays registered
                    // until the disconnect.
                    handler.sendEmptyMessageDelayed(EVENT_DISCONNECTED, 1 * DateUtils.SECOND_IN_MILLIS);
                    break;
                case EVENT_VIDEO_PAUSE:
                    logger.trace("EVENT_VIDEO_PAUSE isPaused:{}", msg.arg1 == 1);
                    boolean isPaused = msg.arg1 == 1;
                    // Example: a pause with arg1 1 before any start leaves the image hidden; after
                    // a start it shows until a resume with arg1 0 or a stop.
                    pausedImage.setVisibility((isVideoStarted && isPaused) ? View.VISIBLE : View.GONE);
                    break;
                case EVENT_TRIAL_HINT:
                    logger.trace("EVENT_TRIAL_HINT");
                    // Showing a DialogFragment after the activity state is saved throws; the
                    // exception is printed and the dialog is skipped rather than letting the
                    // exception propagate.
                    try {
                        new TimeoutHintDialog()
                                .setPositiveListener(upgradeClickListener)
                                .show(getSupportFragmentManager(), "DIALOG_TIMEOUT_HINT");
                        break;
                    } catch (Exception e) {
                        e.printStackTrace();
                        break;
                    }
                case EVENT_TRIAL_TIMEOUT:
                    logger.trace("EVENT_TRIAL_TIMEOUT");
                    try {
                        new TimeoutDialog()
                                .setPositiveListener(upgradeClickListener)
                                .setNegativeListener(quitClickListener)
                                .show(getSupportFragmentManager(), "DIALOG_TIMEOUT");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case EVENT_TRIAL_QUIT:
                    logger.trace("EVENT_TRIAL_QUIT");
                    // Quit asks the service to stop and finishes at once; if the service is not
                    // bound, the stop is kept pending in the connection.
                    serviceConnection.stopVideo();
                    finish();
                    break;
                case EVENT_TRIAL_UPGRADE:
                    logger.trace("EVENT_TRIAL_UPGRADE");
                    // Upgrade opens the store page first, then stops the video and closes the
                    // session the same way quit does.
                    MarketLauncher.openMarketPage(SessionActivity.this);
                    serviceConnection.stopVideo();
                    finish();
                    break;
                case EVENT_DISCONNECTED:
                    logger.info("Session disconnected");
                    // Unregisters so no more video events reach the finishing activity; onDestroy
                    // removes the listener again if the service is still bound.
                    if (appService != null) {
                        appService.removeVideoListener(serviceCallback);
                    }
                    finish();
                    break;
                default:
                    logger.warn("Unsupported UI event " + msg.what);
                    break;
            }
            return true;
        }
    };

    private AppService.VideoListener serviceCallback = new AppService.VideoListener() {
        public void onVideoStarted() {
            // UI work goes through the handler, but the pipeline below is assembled directly in
            // this callback.
            handler.obtainMessage(EVENT_VIDEO_START, 0, 0).sendToTarget();
            // Each start builds a fresh renderer on the same TextureView, replacing the one from
            // any earlier start.
            videoRenderer = new TextureViewRender(videoView);
            videoRenderer.setSessionListener(new BaseVideoRender.OnSessionViewStatusChangeListener() {
                @Override
                public void onViewSizeChanged(int width, int height, int videoWidth, int videoHeight, int offsetX, int offsetY) {
                    // Zero sizes are skipped so an empty report cannot wipe the size kept for
                    // tracking.
                    if (videoWidth != 0 && videoHeight != 0) {
                        SessionActivity.this.videoWidth = videoWidth;
                        SessionActivity.this.videoHeight = videoHeight;
                    }
                }

                @Override
                public void onViewStatusChanged(int windowWidth,int windowHeight,int screenWidth, int screenHeight,float baseScale, int videoWidth, int videoHeight, int offsetX, int offsetY) {

                }
            });
            videoView.setVisibility(View.VISIBLE);
            videoRenderer.setSession(displayController);

            // CANVAS draws through CanvasVideoRenderer, with a bitmap decoder for JPEG or
            // DecoderImplFFmpeg otherwise; TEXTURE uses SurfaceRender with MediaCodecDecoder and
            // also hands the decoder to the output. Both tell AppJNI the chosen decoder type.
            switch (renderMode) {
                case CANVAS:
                    videoOutput = new CanvasVideoRenderer(videoRenderer);
                    if (decoderType != 0) {
                        videoRenderer.setTransformInterceptor(null);
                    }
                    decoder = (decoderType == 0) ? new BitmapVideoDecoder() : new DecoderImplFFmpeg();
                    decoder.setOutput(videoOutput);
                    AppJNI.switchVideoType(decoderType);
                    break;
                case TEXTURE:
                    videoOutput  = new SurfaceRender(videoRenderer);
                    decoder = new MediaCodecDecoder();
                    decoder.setOutput(videoOutput);
                    ((SurfaceRender)videoOutput).setDecoder(decoder);
                    AppJNI.switchVideoType(decoderType);
                    break;
            }

            // The input is sized from the device screen in pixels, not from the video, and its
            // timeout is left at 0.
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            decoderInput = new DecoderInputBuilder.DefaultDecoderInputBuilder()
                    .setDecoderType(decoderType)
                    .setWidth(displayMetrics.widthPixels)
                    .setHeight(displayMetrics.heightPixels)
                    .build();
            // The input is opened against the decoder before it becomes the decoder's input;
            // onVideoStopped and onDestroy close it before closing the decoder.
            decoderInput.open(decoder);
            decoder.setInput(decoderInput);
            // The decoder opens here only when a surface from an earlier callback is already
            // known; otherwise it opens in onSurfaceAvailable below. Type 1 opens in SURFACE mode,
            // any other type in BUFFER mode.
            if (videoSurface != null) {
                decoder.setSurface(videoSurface);
                videoOutput.onSurfaceAvailable(videoSurface);
                decoder.open((decoderType == 1) ? Decoder.DecoderMode.SURFACE : Decoder.DecoderMode.BUFFER);
            }

            // videoSurface is kept after the first callback, so on a later start the decoder opens
            // at once above.
            videoRenderer.setSurfaceCallback(new BaseVideoRender.SurfaceCallback() {
                @Override
                public void onSurfaceAvailable(Surface surface) {
                    videoSurface = surface;
                    if (decoder != null) {
                        decoder.setSurface(videoSurface);
                        videoOutput.onSurfaceAvailable(videoSurface);
                        decoder.open((decoderType == 1) ? Decoder.DecoderMode.SURFACE : Decoder.DecoderMode.BUFFER);
                    }
                }

                @Override
                public void onSurfaceDestroyed(Surface surface) {
                }
            });
        }

        // Closes the input before the decoder it was opened on and releases the output's surface,
        // then posts EVENT_VIDEO_STOP for the delayed disconnect.
        public void onVideoStopped() {
            logger.trace("");
            if (decoderInput != null) {
                decoderInput.close(decoder);
            }
            if (videoOutput != null) {
                videoOutput.onSurfaceDestroyed(null);
            }
            if (decoder != null) {
                decoder.close();
            }
            handler.obtainMessage(EVENT_VIDEO_STOP, 0, 0).sendToTarget();
        }

        public void onVideoPaused(boolean isPaused) {
            logger.trace("isPaused:" + isPaused);
            // The pause flag travels as arg1: 1 for paused, 0 for resumed.
            handler.obtainMessage(EVENT_VIDEO_PAUSE, isPaused ? 1 : 0, 0).sendToTarget();
        }
    };

    private Observer statusObserver = new Observer() {
        @Override
        public void update(Observable o, Object data) {
            // Display-state changes feed only the touch mapping, never the tracking report: touches
            // are mapped back through the video's offset and scale in the view.
            DisplayState state = (DisplayState) o;
            int offsetX = state.getOffsetX();
            int offsetY = state.getOffsetY();
            float scale = state.getScale();

            InputEventUtils.setOffset(offsetX, offsetY);
            InputEventUtils.setScale(scale);
        }
    };

    /**
     * Dialog buttons only post messages, so upgrade and quit run in handlerCallback;
     * restoreDialogListeners reattaches these listeners to dialogs restored after recreation.
     */
    private android.content.DialogInterface.OnClickListener upgradeClickListener =
            new android.content.DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    handler.obtainMessage(EVENT_TRIAL_UPGRADE).sendToTarget();
                }
            };

    private android.content.DialogInterface.OnClickListener quitClickListener =
            new android.content.DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    handler.obtainMessage(EVENT_TRIAL_QUIT).sendToTarget();
                }
            };

    /**
     * Restored dialog fragments lose their listeners, which belonged to the old activity instance;
     * this finds the dialogs by the tags used in handlerCallback and attaches this instance's
     * listeners. On a fresh start nothing is restored, so it returns at once.
     */
    private void restoreDialogListeners(Bundle savedInstanceState) {
        logger.trace("");
        if (savedInstanceState == null) {
            return;
        }

        FragmentManager fragmentManager = getSupportFragmentManager();

        final DialogFragment mTimeoutDialog =
                (DialogFragment) fragmentManager.findFragmentByTag("DIALOG_TIMEOUT");
        if (mTimeoutDialog != null) {
            ((TimeoutDialog) mTimeoutDialog)
                    .setPositiveListener(upgradeClickListener)
                    .setNegativeListener(quitClickListener);
        }

        final DialogFragment mTimeoutHintDialog =
                (DialogFragment) fragmentManager.findFragmentByTag("DIALOG_TIMEOUT_HINT");
        if (mTimeoutHintDialog != null) {
            ((TimeoutHintDialog) mTimeoutHintDialog)
                    .setPositiveListener(upgradeClickListener);
        }
    }

    @Override
    public void onBackPressed() {
        // Only asks for confirmation; super is not called, so back alone never finishes the
        // session.
        showDialog(DIALOG_QUIT);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logger.trace("");
        // super.onCreate has already restored saved fragments, so the tag lookups can find the
        // dialogs.
        restoreDialogListeners(savedInstanceState);

        // requestWindowFeature must be called before setContentView below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        AppPreferences preferences = new AppPreferences(getApplicationContext());
        if (preferences.isDisableScreenDim()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_session);

        // Created on the main thread in onCreate, so every message sent to it is handled there.
        handler = new Handler(handlerCallback);
        displayController = new DisplayController();
        gestureListener = new TouchGestureHandler(getApplicationContext());
        gestureListener.setViewController(displayController);

        parentView = findViewById(R.id.session_parent);
        // Touches on the parent view go through MouseButtonTouchListener to the gesture handler,
        // which has been given displayController.
        parentView.setOnTouchListener(new MouseButtonTouchListener(gestureListener));

        videoView = findViewById(R.id.session_video_surface);

        // The JPEG preference sets decoder type 0, which also forces CANVAS below.
        if (preferences.isCompatibleModeJpeg()) {
            decoderType = 0;
        }

        // Example: H.264 with compatible mode off on Android 4.3 or later gives TEXTURE;
        // compatible mode on, JPEG, or an older release gives CANVAS.
        renderMode = (preferences.isCompatibleMode() || decoderType == 0 || Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) ? RenderMode.CANVAS : RenderMode.TEXTURE;

        pausedImage = findViewById(R.id.session_paused);
        pausedImage.setVisibility(View.GONE);

        if (preferences.isLegacyMode()) {
            statsOverlay = new StatsOverlay();
            statsOverlay.show(getBaseContext(), parentView, renderMode.toString());
        }
        // From here on, display-state changes reach InputEventUtils; onDestroy removes the
        // observer.
        displayController.addObserver(statusObserver);

        startTime = System.currentTimeMillis();
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        switch (id) {
            case (DIALOG_QUIT):
                return new AlertDialog.Builder(SessionActivity.this)
                        .setIcon(R.drawable.ic_dialog_alert_holo_light)
                        .setTitle(R.string.session_quit_title)
                        .setMessage(R.string.session_quit_message)
                        .setPositiveButton(R.string.session_quit_ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        logger.trace("user request quit");
                                        // This listener only asks the service to stop; it does not
                                        // call finish() itself.
                                        serviceConnection.stopVideo();
                                    }
                                })
                        .setNegativeButton(R.string.session_quit_cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                    }
                                })
                        .create();
        }
        return null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        logger.trace("");
        if (statsOverlay != null) {
            statsOverlay.pause();
        }
        if (displayController != null) {
            displayController.removeObserver(statusObserver);
        }

        // startTime becomes the elapsed time; for example, 125400 ms gives a duration of 125
        // seconds after the integer division below.
        startTime = System.currentTimeMillis() - startTime;
        TrackingEvent trackingEvent = new TrackingEvent();
        // Decoder type 0 is reported as jpeg and any other type as h264; the video size is the
        // last non-zero one from the renderer, or 0.
        trackingEvent.setBrand(DeviceInfo.getBrand())
                .setModel(DeviceInfo.getSerialModelName())
                .setCategory(2)
                .setDuration((int) (startTime / DateUtils.SECOND_IN_MILLIS))
                .setSource(1)
                .setVideoWidth(videoWidth)
                .setVideoHeight(videoHeight)
                .setCodec((decoderType == 0) ? "jpeg" : "h264");
        TrackingHelper.report(trackingEvent);

        // unbindService throws IllegalArgumentException when the connection is not registered; the
        // catch lets onDestroy complete.
        try {
            if (appService != null) {
                appService.removeVideoListener(serviceCallback);
            }
            // The removed listener hears no stop, so a running video path is closed here as a stop
            // closes it; after a stop these find nothing left open.
            if (decoderInput != null) {
                decoderInput.close(decoder);
            }
            if (videoOutput != null) {
                videoOutput.onSurfaceDestroyed(null);
            }
            if (decoder != null) {
                decoder.close();
            }
            unbindService(serviceConnection);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Cancelling leaves the remaining time from the last tick in freeTrialTimeout, and onResume
     * starts a new timer from it.
     */
    protected void onPause() {
        super.onPause();
        logger.trace("");
        if (freeTrialTimer != null) {
            freeTrialTimer.cancel();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // The keys match those in onSaveInstanceState. This runs before onResume, so the restored
        // remaining time is what the new timer counts down.
        isVideoStarted = savedInstanceState.getBoolean("mIsVideoStart");
        freeTrialTimeout = savedInstanceState.getLong("mFreeTrialTimeout");
        freeTrialHintShown = savedInstanceState.getBoolean("mFreeTrialHintShown");
        super.onRestoreInstanceState(savedInstanceState);
    }

    protected void onResume() {
        super.onResume();

        logger.trace("mFreeTrialTimeout:{}", freeTrialTimeout);
        if (freeTrialTimeout > 0) {
            // Ticks once a second. Example: resuming with 240000 ms left posts the hint at the
            // first tick at or below 60000 ms, and posts EVENT_TRIAL_TIMEOUT when the count ends.
            freeTrialTimer = new CountDownTimer(freeTrialTimeout, DateUtils.SECOND_IN_MILLIS) {
                @Override
                public void onFinish() {
                    logger.trace("");
                    handler.sendEmptyMessage(EVENT_TRIAL_TIMEOUT);
                }

                @Override
                public void onTick(long millisUntilFinished) {
                    freeTrialTimeout = millisUntilFinished;
                    // Because the flag is set before posting and is saved with instance state, the
                    // hint is posted at most once per trial, even across recreation.
                    if (!freeTrialHintShown && millisUntilFinished <= DateUtils.MINUTE_IN_MILLIS) {
                        freeTrialHintShown = true;
                        handler.sendEmptyMessage(EVENT_TRIAL_HINT);
                    }
                }
            }.start();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Writes the three values that onRestoreInstanceState reads back, under the same keys.
        outState.putBoolean("mIsVideoStart", isVideoStarted);
        outState.putLong("mFreeTrialTimeout", freeTrialTimeout);
        outState.putBoolean("mFreeTrialHintShown", freeTrialHintShown);
        super.onSaveInstanceState(outState);
    }

    protected void onStart() {
        super.onStart();
        logger.trace("");
        applyFullscreenFlags();
        // BIND_AUTO_CREATE creates the service if needed; the binding is released with
        // unbindService in onDestroy.
        bindService(new Intent(this, AppService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    protected void onStop() {
        super.onStop();
        logger.trace("");
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        logger.trace("hasFocus:{}", hasFocus);
        // Regaining focus, for example after a dialog closes, sets the system UI flags again.
        if (hasFocus) {
            applyFullscreenFlags();
        }
    }

    /**
     * Below Android 4.4 this only dims the system bars; from 4.4 on it hides the status and
     * navigation bars in sticky immersive mode, where bars revealed by a swipe hide again by
     * themselves.
     */
    private void applyFullscreenFlags() {
        logger.trace("");
        int flags = View.SYSTEM_UI_FLAG_LOW_PROFILE;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            flags |= View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }
        findViewById(android.R.id.content).setSystemUiVisibility(flags);
    }
}
