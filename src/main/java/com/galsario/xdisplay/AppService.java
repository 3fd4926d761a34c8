/*
 * Runs a bound and started Android service that drives a native display server through AppJNI and
 * tracks its lifecycle and video state. Public methods, and the native layer that receives the
 * handler in onCreate, post messages to one handler thread, where MessageHandler applies them in
 * order. Server state and the video flags therefore change only on that thread. State changes go
 * out to StateListeners and video changes to VideoListeners, and each new listener is told the
 * current value when it registers. While video runs, a dim-screen wake lock and a busy
 * notification are held, and startServer sizes the stream from display and decoder limits before
 * calling AppJNI.serverStart.
 */
package com.galsario.xdisplay;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.media.CamcorderProfile;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.util.Range;
import android.view.Display;
import android.view.WindowManager;

import java.io.IOException;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.galsario.xdisplay.preference.AppPreferences;

/**
 * The Android service running the whole program
 */
public class AppService extends Service {

    /**
     * Values for Message.what; within each group, arg1 selects the action using the SERVER_ARG_ or
     * VIDEO_ARG_ constants below.
     */
    public static final int WHAT_SERVER = 1;
    public static final int WHAT_VIDEO = 2;

    public static final int SERVER_ARG_START = 1;
    public static final int SERVER_ARG_STOP = 2;
    public static final int SERVER_ARG_REFRESH = 3;

    /**
     * For VIDEO_ARG_PAUSE, arg2 carries the flag: 1 means paused, and any other value means
     * resumed.
     */
    public static final int VIDEO_ARG_START = 1;
    public static final int VIDEO_ARG_STOP = 2;
    public static final int VIDEO_ARG_PAUSE = 3;

    /**
     * Service status
     */
    public static enum ServiceState {
        /**
         * startServer moves INITIALIZED or STOPPED through STARTING to STARTED, and stopServer
         * moves STARTED through STOPPING to STOPPED.
         */
        INITIALIZED, STARTING, STARTED, STOPPING, STOPPED
    }

    public interface StateListener {
        void onStateChanged(ServiceState state);
    }

    /**
     * Callbacks run on the handler thread with the videoListeners lock held, except at
     * registration, where addVideoListener calls them on the caller's thread.
     */
    public interface VideoListener {
        void onVideoStarted();
        void onVideoStopped();
        void onVideoPaused(boolean isPaused);
    }

    /**
     * Returned by onBind, so in-process clients can reach this instance directly.
     */
    public class LocalBinder extends Binder {
        public AppService getService() {
            return AppService.this;
        }
    }

    private final Logger logger = LoggerFactory.getLogger("ST-XDisplay");

    /**
     * Both are set in onCreate, and every public method that posts a message relies on that having
     * run.
     */
    private volatile Handler messageHandler;
    private volatile Looper handlerLooper;
    private final ArrayList<StateListener> stateListeners = new ArrayList<>();
    private final ArrayList<VideoListener> videoListeners = new ArrayList<>();
    private final LocalBinder binder = new LocalBinder();

    /**
     * Written only through setState on the handler thread; isRunning and isStopped read it from
     * any caller.
     */
    private ServiceState state = ServiceState.INITIALIZED;
    /**
     * videoPaused only matters while videoRunning is true, and a video stop clears both.
     */
    private boolean videoRunning = false;
    private boolean videoPaused = false;

    private NotificationHelper notificationHelper;

    /**
     * Held for as long as video runs and null otherwise.
     */
    private PowerManager.WakeLock screenWakeLock;

    /**
     * Called after each video start or stop message. On start it takes a short extra lock whose
     * wakeup flag turns the screen on, then takes the session lock if none is held. On stop it
     * releases the session lock if one exists. Either way, the notification is marked busy or
     * idle.
     */
    private void updateScreenWakeLock() {
        if (videoRunning) {
            notificationHelper.markBusy();
            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);

            final long timeout = 6000; //6 seconds
            PowerManager.WakeLock wakeUpLock = powerManager.newWakeLock(
                    PowerManager.SCREEN_DIM_WAKE_LOCK |
                            PowerManager.ACQUIRE_CAUSES_WAKEUP |
                            PowerManager.ON_AFTER_RELEASE, "WXD:SCREEN");
            // The timed acquire releases itself, so this lock needs no matching release, even when
            // the method returns early below.
            wakeUpLock.acquire(timeout);

            // Hold a wake lock only once
            if (null != screenWakeLock) {
                return;
            }
            screenWakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "WXD:SESSION");
            screenWakeLock.acquire();
            logger.info("Try waking the screen up");
        } else {
            notificationHelper.markIdle();
            if (screenWakeLock == null) {
                return;
            }
            screenWakeLock.release();
            screenWakeLock = null;
            logger.info("Release the screen lock");
        }
    }

    /**
     * Runs on the HandlerThread created in onCreate, so server and video steps run one at a time
     * in the order they were posted.
     */
    private final class MessageHandler extends Handler {
        public MessageHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case WHAT_SERVER:
                    switch (msg.arg1) {
                        case SERVER_ARG_START:
                            logger.debug("SERVER_START");
                            startServer();
                            break;
                        case SERVER_ARG_STOP:
                            logger.debug("SERVER_STOP");
                            stopServer();
                            break;
                        case SERVER_ARG_REFRESH:
                            // Re-enables the notification only while the server is started, so a
                            // refresh that lands after a stop does nothing.
                            if (state == ServiceState.STARTED) {
                                notificationHelper.enable(AppService.this);
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case WHAT_VIDEO:
                    switch (msg.arg1) {
                        case VIDEO_ARG_START:
                            logger.debug("VIDEO_START");
                            // The flag is set and the listeners are told under the same lock that
                            // addVideoListener takes, so a listener registered concurrently gets a
                            // consistent replay.
                            synchronized (videoListeners) {
                                videoRunning = true;
                                for (VideoListener listener : videoListeners) {
                                    listener.onVideoStarted();
                                }
                            }
                            openSession();
                            break;
                        case VIDEO_ARG_STOP:
                            logger.debug("VIDEO_STOP");
                            synchronized (videoListeners) {
                                videoRunning = false;
                                videoPaused = false;
                                for (VideoListener listener : videoListeners) {
                                    listener.onVideoStopped();
                                }
                            }
                            break;
                        case VIDEO_ARG_PAUSE:
                            // Listeners are told before videoPaused is updated, and this case
                            // returns without touching the wake lock, which stays as the last
                            // start or stop left it.
                            boolean isPaused = (msg.arg2 == 1);
                            logger.debug("VIDEO_PAUSE isPaused:{}", isPaused);
                            synchronized (videoListeners) {
                                for (VideoListener listener : videoListeners) {
                                    listener.onVideoPaused(isPaused);
                                }
                                videoPaused = isPaused;
                            }
                            return;
                        default:
                            return;
                    }
                    // Reached only from the video start and stop cases; the server cases leave the
                    // outer switch before this point.
                    updateScreenWakeLock();
                    break;
                default:
                    logger.warn("Service handle unknown message " + msg.what);
                    super.handleMessage(msg);

            }
        }
    }

    /**
     * Does anything only from INITIALIZED or STOPPED, and returns false otherwise. It reads the
     * display size and density, may shrink the size to fit the decoder's limits while keeping the
     * display's aspect ratio, then starts the native server, enables the notification and moves to
     * STARTED.
     */
    private boolean startServer() {
        logger.trace("");
        if (ServiceState.INITIALIZED != state && ServiceState.STOPPED != state) {
            logger.trace("already started");
            return false;
        }
        setState(ServiceState.STARTING);
        // Starting itself makes this a started service, so it keeps running after clients unbind
        // until stopServer calls stopSelf.
        startService(new Intent(this, AppService.class));

        MediaCodecInfo.VideoCapabilities vCaps = null;
        Point codecSize = null;
        Point dispSize;
        DisplayMetrics metrics;

        // Query for the display data
        Display disp = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        Point dispRealSize = new Point();

        /**
         * Query display size
         */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // getRealSize includes system decoration areas; older releases only offer getSize,
            // which may leave them out.
            disp.getRealSize(dispRealSize);
            logger.info("DisplayRealSize {}x{}", dispRealSize.x, dispRealSize.y);
        } else {
            disp.getSize(dispRealSize);
            logger.info("DisplaySize {}x{}", dispRealSize.x, dispRealSize.y);
        }
        dispSize = dispRealSize;

        /**
         * Query display DPI
         */
        metrics = getResources().getDisplayMetrics();
        logger.info("DisplayMetrics {}x{} DPI:{}", metrics.widthPixels, metrics.heightPixels, metrics.densityDpi);

        /**
         * Query camcorder capability
         */
        CamcorderProfile camcorderProfile = null;
        try {
            // Can throw on devices without a usable camera profile. Failure only leaves camcorderProfile null,
            // which disables codec-based sizing on API 18-20.
            camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
            if (camcorderProfile != null) {
                logger.info("CamcorderProfile {}x{} FPS:{}",
                        camcorderProfile.videoFrameWidth, camcorderProfile.videoFrameHeight,
                        camcorderProfile.videoFrameRate);
            }
        } catch (RuntimeException e) {
            logger.warn("Failed to query codec capability from CamcorderProfile\n", e);
        }

        /**
         * Query media codec capability
         */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            MediaCodec codec = null;
            try {
                codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
                vCaps = codec.getCodecInfo().getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC).
                        getVideoCapabilities();

                Range<Integer> widthRange = vCaps.getSupportedWidths();
                Range<Integer> heightRange = vCaps.getSupportedHeights();
                logger.info("VideoCapabilities min:{}x{} max:{}x{} alignment:{}x{}",
                        widthRange.getLower(), heightRange.getLower(),
                        widthRange.getUpper(), heightRange.getUpper(),
                        vCaps.getWidthAlignment(), vCaps.getHeightAlignment());

                // The largest supported width and the largest supported height are taken
                // separately, and the pair serves as the codec's size limit below.
                codecSize = new Point(widthRange.getUpper(), heightRange.getUpper());
                codec.release();
            } catch (IOException e) {
                logger.error("Failed to create codec\n", e);
            } catch (IllegalArgumentException e) {
                logger.error("Failed to get codec capability\n", e);
            }
        }

        /**
         * Calculate display size
         */
        int width = dispSize.x;
        int height = dispSize.y;

        // A one-pass block whose breaks leave width and height at the display size. That happens
        // in compatible mode, below API 18, when no codec size is known, or when the codec exceeds
        // the display in both dimensions.
        do {
            AppPreferences appPreferences = new AppPreferences(getApplicationContext());
            if (appPreferences.isCompatibleMode() || Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                break;
            }

            int codecWidth = 0;
            int codecHeight = 0;

            // API 21 and later use the AVC decoder's limits; API 18 to 20 fall back to the
            // high-quality camcorder frame size.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (codecSize != null) {
                    codecWidth = codecSize.x;
                    codecHeight = codecSize.y;
                }
            } else {
                if (camcorderProfile != null) {
                    codecWidth = camcorderProfile.videoFrameWidth;
                    codecHeight = camcorderProfile.videoFrameHeight;
                }
            }

            if (codecWidth == 0 || codecHeight == 0) {
                break;
            }

            // Keep the display size when the codec exceeds it in both dimensions
            if (codecWidth > dispSize.x && codecHeight > dispSize.y) {
                break;
            }

            // Fits the display's aspect ratio inside the codec box. Example: a 2560x1600 display
            // (ratio 1.6) with a 1920x1088 codec (ratio about 1.76) has the wider codec, so height
            // = 1088 and width = (int)(1088 * 1.6) = 1740. A narrower codec instead keeps its
            // width and derives the height.
            float dispRatio = (float) dispSize.x / dispSize.y;
            float codecRatio = (float) codecWidth / codecHeight;

            if (codecRatio > dispRatio) {
                width = (int) (codecHeight * dispRatio);
                height = codecHeight;
            } else {
                width = codecWidth;
                height = (int) (codecWidth / dispRatio);
            }

        } while (false);

        logger.info("Resolution {}x{} DPI:{}", width, height, metrics.densityDpi);
        // The native server receives the computed size together with the density from the resource
        // display metrics.
        AppJNI.serverStart(width,height,metrics.densityDpi);

        // Enable the notification icon
        notificationHelper.enable(this);

        // Done
        setState(ServiceState.STARTED);
        return true;
    }

    /**
     * Disables the notification even when the server was not started. Only a STARTED server is
     * actually stopped: the service and the native server are stopped, ending in STOPPED.
     */
    private boolean stopServer() {
        logger.trace("");
        notificationHelper.disable();
        if (ServiceState.STARTED != state) {
            logger.trace("not started");
            return false;
        }
        setState(ServiceState.STOPPING);
        stopSelf();
        AppJNI.serverStop();
        setState(ServiceState.STOPPED);
        return true;
    }

    /**
     * Listeners run on the caller's thread, which for every call shown is the handler thread.
     */
    private void setState(ServiceState svrState) {
        state = svrState;
        synchronized (stateListeners) {
            for (StateListener listener : stateListeners) {
                listener.onStateChanged(state);
            }
        }
    }

    /**
     * The new listener is called at once with the current state, so it does not need to query it
     * separately.
     */
    public void addStateListener(StateListener listener) {
        logger.trace("listener:{}", listener);
        synchronized (stateListeners) {
            stateListeners.add(listener);
            listener.onStateChanged(state);
        }
    }

    /**
     * Replays the current video state to the new listener: started and then the pause flag when
     * video is running, otherwise stopped.
     */
    public void addVideoListener(VideoListener listener) {
        logger.trace("listener:{}", listener);
        synchronized (videoListeners) {
            videoListeners.add(listener);
            if (videoRunning) {
                listener.onVideoStarted();
                listener.onVideoPaused(videoPaused);
            } else {
                listener.onVideoStopped();
            }
        }
    }

    /**
     * Posts through messageHandler, so like the methods below it needs onCreate to have run.
     */
    public void refresh() {
        logger.trace("");
        messageHandler.obtainMessage(WHAT_SERVER, SERVER_ARG_REFRESH, 0).sendToTarget();
    }

    /**
     * Only calls AppJNI.sessionStop; an ACTION_INSERT start intent makes the same call.
     */
    public void requestKeyFrame() {
        logger.trace("");
        AppJNI.sessionStop();
    }

    /**
     * Posts a server start, not a video message. Pending server messages, including a queued stop
     * or refresh, are dropped first, so only the latest request is handled.
     */
    public void startVideo() {
        logger.trace("");
        messageHandler.removeMessages(WHAT_SERVER);
        messageHandler.obtainMessage(WHAT_SERVER, SERVER_ARG_START, 0).sendToTarget();
    }

    /**
     * Same as startVideo, but queues a server stop.
     */
    public void stopVideo() {
        logger.trace("");
        messageHandler.removeMessages(WHAT_SERVER);
        messageHandler.obtainMessage(WHAT_SERVER, SERVER_ARG_STOP, 0).sendToTarget();
    }

    @Override
    public IBinder onBind(Intent intent) {
        logger.trace("");
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        logger.trace("");

        // All message handling runs on this thread; its looper is kept so that onDestroy can quit
        // it.
        HandlerThread handlerThread = new HandlerThread("WiredXDisplayServiceHandler");
        handlerThread.start();

        handlerLooper = handlerThread.getLooper();
        messageHandler = new MessageHandler(handlerLooper);
        // The native layer receives the same handler that the public methods post to.
        AppJNI.setHandler(messageHandler);

        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        notificationHelper = new NotificationHelper();
        notificationHelper.init(getApplicationContext());
        notificationHelper.attachService(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        logger.trace("");

        // A running or starting server is stopped through the queue; quitSafely below still lets
        // that already queued message run.
        if (isRunning()) {
            stopVideo();
        }
        notificationHelper.release();

        unregisterReceiver(connectivityReceiver);
        // Ends the handler thread once the stop queued above has run.
        handlerLooper.quitSafely();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        logger.trace("intent:{} flags:{} startId:{}", intent, flags, startId);
        if (intent != null) {
            // ACTION_DELETE queues a server stop and ACTION_INSERT calls AppJNI.sessionStop; any
            // other intent gets only the default handling.
            if (Intent.ACTION_DELETE.equals(intent.getAction())) {
                stopVideo();
            } else if (Intent.ACTION_INSERT.equals(intent.getAction())) {
                AppJNI.sessionStop();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * STARTING counts as running, so onDestroy queues a stop even while a start is in progress.
     */
    public boolean isRunning() {
        return ServiceState.STARTED == state || ServiceState.STARTING == state;
    }

    public boolean isStopped() {
        return ServiceState.STOPPING == state || ServiceState.STOPPED == state;
    }

    public boolean isVideoStarted() {
        return videoRunning;
    }

    /**
     * Brings SessionActivity forward. NEW_TASK is required when starting an activity from a
     * service context, and SINGLE_TOP reuses an instance already on top instead of stacking
     * another. Each call also adds one to the stored session count.
     */
    public void openSession() {
        logger.trace("");
        Intent intent = new Intent(this, SessionActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);

        // Update session count
        AppPreferences pref = new AppPreferences(getApplicationContext());
        int count = pref.getSessionCount();
        pref.setSessionCount(count + 1);
    }

    /**
     * Removing a listener that was never added has no effect.
     */
    public void removeStateListener(StateListener listener) {
        logger.trace("listener:{}", listener);
        synchronized (stateListeners) {
            stateListeners.remove(listener);
        }
    }

    public void removeVideoListener(VideoListener listener) {
        logger.trace("listener:{}", listener);
        synchronized (videoListeners) {
            videoListeners.remove(listener);
        }
    }

    /**
     * Logs connectivity changes
     */
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {

        // Registered in onCreate and unregistered in onDestroy; it changes no service state.
        @Override
        public void onReceive(Context context, Intent intent) {
            logger.trace("action:{}", intent.getAction());
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo info = connMgr.getActiveNetworkInfo();
                if (info != null && info.isConnected()) {
                    logger.debug("connected info:" + info);
                } else {
                    logger.debug("no active network");
                }
            }
        }
    };
}
