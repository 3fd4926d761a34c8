/*
 * Hosts the main screen: a standby fragment that shows USB status, menu shortcuts, and a bound
 * AppService that handles video. The service is bound in onStart and unbound in onStop.
 * onServiceConnected registers a state listener whose callbacks are posted to a Handler, so the UI
 * reacts on the main thread: it shows a stop progress dialog and, after STOPPED, finishes when
 * finishOnStop is set. A receiver registered in onCreate and removed in onDestroy updates the
 * standby text from USB state broadcasts. onResume picks the video type from preferences and shows
 * either a USB debugging prompt or, after enough sessions, a rating dialog whose neutral button
 * starts a log-mail flow run through a ViewModel.
 */
package com.galsario.xdisplay;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import androidx.annotation.NonNull;

import mail.MailViewModel;
import mail.MailViewModelFactory;

import com.galsario.remote.tracking.TrackingConfig;
import com.galsario.xdisplay.dialog.EmailProgressDialog;
import com.galsario.xdisplay.dialog.RatingDialog;
import com.galsario.xdisplay.dialog.UsbDebuggingDialog;
import com.galsario.xdisplay.iap.MarketLauncher;
import com.galsario.xdisplay.mail.Resource;
import com.galsario.xdisplay.preference.AppPreferences;
import com.galsario.xdisplay.preference.PreferenceViewActivity;
import com.galsario.xdisplay.utils.ContactMailer;
import com.galsario.xdisplay.utils.DeviceInfo;
import com.galsario.xdisplay.wired.free.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MainActivity extends androidx.appcompat.app.AppCompatActivity {
    /**
     * Broadcast action whose boolean extras "adb" and "connected" are read in usbReceiver.
     */
    public static final String ACTION_USB_STATE = "android.hardware.usb.action.USB_STATE";
    private static final String TAG_STANDBY = "STANDBY";

    private static final int PERMISSION_REQUEST_NOTIFICATIONS = 100;
    /**
     * Id for the legacy showDialog/onCreateDialog API. It shares the value 100 with the permission
     * request code, but the two are looked up by different callbacks.
     */
    private static final int DIALOG_PROGRESS_STOP = 100;
    private static final int REQUEST_NONE = 0;
    private static final int REQUEST_ONE = 1;

    private final Logger log = LoggerFactory.getLogger("ST-XDisplay");

    private AppService appService = null;
    private AppServiceConnection serviceConnection = new AppServiceConnection();
    /**
     * When true, a STOPPED state closes the activity after the status refresh.
     */
    private boolean finishOnStop = true;
    /**
     * When true, onServiceConnected starts video if the service is neither running nor reports
     * itself stopped.
     */
    private boolean autoStartServer = true;

    private WaitingFragment standbyFragment;

    private Handler handler;
    /**
     * Runs on the main thread through handler. Message 0 carries a ServiceState in obj, posted by
     * serverStateListener; message 1 sends a feedback email through ContactMailer. Returning true
     * marks every message as handled.
     */
    private Handler.Callback handlerCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 0/*EVENT_SERVER_STATE*/:
                    final AppService.ServiceState state = (AppService.ServiceState) msg.obj;
                    if (state != null) {
                        log.trace("EVENT_SERVER_STATE s:{}", state);
                        switch (state) {
                            case STARTING:
                            case STARTED:
                                updateServerStatus();
                                break;
                            case STOPPING:
                                showDialog(DIALOG_PROGRESS_STOP);
                                break;
                            case STOPPED:
                                try {
                                    // dismissDialog throws when this id was never shown, for
                                    // example when STOPPED arrives without a prior STOPPING; that
                                    // case is swallowed.
                                    dismissDialog(DIALOG_PROGRESS_STOP);
                                } catch (Exception e) {
                                    // Ignored
                                }
                                updateServerStatus();
                                // The status is refreshed before finish so the service sees the
                                // refresh while still bound.
                                if (finishOnStop) {
                                    finish();
                                }
                                break;
                            default:
                                break;
                        }
                    } else {
                        log.warn("UI event EVENT_SERVER_STATE arg invalid");
                    }
                    break;
                case 1:
                    ContactMailer mailer = new ContactMailer(getApplicationContext());
                    mailer.sendFeedbackEmail();
                    break;
                default:
                    log.warn("Unsupported UI event {}", msg.what);
                    break;
            }
            return true;
        }
    };

    /**
     * Connectivity changes are only logged. For USB state, the connected text appears only when
     * ADB is enabled, the cable is connected and the standby fragment exists; every other
     * combination shows the not-connected text.
     */
    private BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                log.trace("CONNECTIVITY_ACTION");
            } else if (ACTION_USB_STATE.equals(intent.getAction())) {
                boolean adbEnabled = intent.getBooleanExtra("adb", false);
                boolean connected = intent.getBooleanExtra("connected", false);
                if (adbEnabled && connected && standbyFragment != null) {
                    standbyFragment.setStatusText(getString(R.string.usb_connect));
                } else {
                    standbyFragment.setStatusText(getString(R.string.usb_no_connect));
                }
            }
        }
    };

    private AppService.StateListener serverStateListener = new AppService.StateListener() {
        @Override
        public void onStateChanged(AppService.ServiceState state) {
            log.trace("s:{}", state);
            // Forwards the state as message 0 so it is handled on the handler's thread, not on the
            // caller's.
            handler.obtainMessage(0, state).sendToTarget();
        }
    };

    /**
     * Rebuilds the options menu and, only while the service is bound, asks it to refresh.
     */
    private void updateServerStatus() {
        invalidateOptionsMenu();
        if (appService != null)
            appService.refresh();
    }

    /**
     * stopPending holds a stop request (requestStop) made before the service is bound and replays
     * it in onServiceConnected. Once bound, the request stops video at once and clears the flag.
     */
    private class AppServiceConnection implements ServiceConnection {
        private boolean stopPending = false;

        public void requestStop() {
            log.trace("");
            stopPending = true;
            if (appService != null) {
                appService.stopVideo();
                stopPending = false;
            }
        }

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            log.trace("");
            // The LocalBinder cast gives a direct reference to the in-process service; it stays in
            // appService until onServiceDisconnected clears it.
            appService = ((AppService.LocalBinder) service).getService();
            appService.addStateListener(serverStateListener);

            invalidateOptionsMenu();
            // Video is started only when the service is not running and does not report itself
            // stopped, so a rebind leaves a stopped service alone.
            if (autoStartServer && !appService.isRunning()) {
                if (!appService.isStopped()) {
                    appService.startVideo();
                }
            }

            final Intent intent = getIntent();
            if (intent != null) {
                // A VIEW intent, which may have been replaced through onNewIntent, opens a
                // session, but only once video has started.
                if (appService.isVideoStarted() && Intent.ACTION_VIEW.equals(intent.getAction())) {
                    appService.openSession();
                }
            }

            if (stopPending)
                requestStop();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            log.trace("");
            // The system calls this when the service connection is lost, not when unbindService is
            // called, so the listener is removed and the menu rebuilt to reflect the missing
            // service.
            appService.removeStateListener(serverStateListener);
            appService = null;
            invalidateOptionsMenu();
        }
    }



    private MailViewModel emailViewModel;

    /**
     * ViewModelProvider returns the same MailViewModel across recreation. The result is observed
     * with this activity's lifecycle, and the job is started on the directory that contains the
     * app's log file.
     */
    private void showEmailDialog() {
        emailViewModel = new ViewModelProvider(this, new MailViewModelFactory()).get(MailViewModel.class);
        emailViewModel.result.observe(this, emailObserver);
        emailViewModel.start(((AppContext) getApplicationContext()).getLogFile().getParentFile());
    }

    private View.OnClickListener showEmailListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            showEmailDialog();
        }
    };

    /**
     * LOADING shows the progress dialog. SUCCESS dismisses it and sends a log mail whose body
     * lists app, build and locale details. Any other status only dismisses the progress dialog.
     */
    private Observer<Resource<String>> emailObserver = new Observer<Resource<String>>() {
        @Override
        public void onChanged(Resource<String> result) {
            switch (result.status) {
                case LOADING: {
                    showEmailProgressDialog();
                    break;
                }
                case SUCCESS: {
                    dismissProgressDialog("ProgressDialogFragment_Email");

                    Locale locale = Locale.getDefault();
                    // Locale.US keeps the digits ASCII whatever the device locale; the time part
                    // uses hyphens instead of colons.
                    SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.US);
                    final String subject = getString(R.string.contact_email_subject, time.format(new Date()));
                    final String body = getString(R.string.contact_email_body,
                            getString(R.string.app_title),
                            BuildConfig.VERSION_NAME,
                            BuildConfig.VERSION_CODE,
                            Build.MANUFACTURER,
                            Build.MODEL,
                            Build.VERSION.RELEASE,
                            Build.PRODUCT,
                            Build.DEVICE,
                            Build.HARDWARE,
                            locale.getLanguage(),
                            locale.getCountry());
                    // A null or empty result.data sends the mail with no attachment; otherwise the
                    // path is wrapped as a File.
                    LogMailer.sendLogMail(MainActivity.this, body, false, subject, TextUtils.isEmpty(result.data) ? null : new File(result.data));
                    break;
                }
                default: {
                    dismissProgressDialog("ProgressDialogFragment_Email");
                    break;
                }
            }
        }
    };

    /**
     * Returns early if the progress dialog is already showing, for example on a repeated LOADING.
     * Otherwise the dialog is made non-cancellable with the cancel listener wired, and the
     * transaction runs at once so the next lookup finds it. Exceptions are swallowed.
     */
    public void showEmailProgressDialog() {
        log.trace("");

        try {
            final androidx.fragment.app.FragmentManager manager = getSupportFragmentManager();
            final androidx.fragment.app.DialogFragment showing = (androidx.fragment.app.DialogFragment) manager.findFragmentByTag("ProgressDialogFragment_Email");
            if (showing != null) {
                log.trace("still show, go skip");
                return;
            }

            Bundle args = new Bundle();
            args.putString("message", getString(R.string.connect_email));
            args.putString("NegativeButton", getString(R.string.cancel_button));

            EmailProgressDialog fragment = new EmailProgressDialog();
            fragment.setNegativeListener(cancelListener);
            fragment.setArguments(args);
            fragment.setCancelable(false);
            fragment.show(manager, "ProgressDialogFragment_Email");
            manager.executePendingTransactions();
        } catch (Exception e) {
            // ignored
        }
    }

    /**
     * Dismisses the dialog with this tag if it is present; an absent dialog or any exception is
     * ignored.
     */
    private void dismissProgressDialog(String tag) {
        log.trace("tag:{}", tag);
        try {
            androidx.fragment.app.FragmentManager fm = getSupportFragmentManager();
            androidx.fragment.app.DialogFragment dialog = (androidx.fragment.app.DialogFragment) fm.findFragmentByTag(tag);
            if (dialog != null) {
                dialog.dismiss();
            }
        } catch (Exception e) {
            // ignored
        }
    }

    /**
     * Cancel forwards to the ViewModel set in showEmailDialog, or again in restoreDialogListeners.
     */
    private final DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            emailViewModel.cancel();
        }
    };

    /**
     * Shows the rating dialog once the session count reaches the stored threshold, then resets the
     * count to 0 so the next prompt waits another full threshold. For example, with a threshold of
     * 5 and a count of 5 the dialog appears and the count becomes 0. Returns whether it was shown.
     */
    private boolean showRatingDialogIfNeeded() {
        boolean showed = false;
        AppPreferences prefs = new AppPreferences(this);
        if (prefs.getSessionCount() >= prefs.getShowRatCount()) {
            prefs.setSessionCount(0);
            RatingDialog dialog = new RatingDialog();
            dialog.setNeutralListener(showEmailListener);
            dialog.show(getSupportFragmentManager(), "DIALOG_RATING");
            showed = true;
        }
        return showed;
    }
    /**
     * After recreation, dialog fragments come back without their listeners. A restored mail
     * progress dialog gets its cancel listener back and the ViewModel is observed again; a
     * restored rating dialog gets its neutral listener back. A null bundle means nothing was
     * restored.
     */
    private void restoreDialogListeners (final Bundle saved)
    {
        log.trace("");

        if (saved == null)
            return;

        final androidx.fragment.app.FragmentManager manager = getSupportFragmentManager();
        final androidx.fragment.app.DialogFragment progressDialog =
                (androidx.fragment.app.DialogFragment) manager.findFragmentByTag("ProgressDialogFragment_Email");
        if (progressDialog != null) {
            ((EmailProgressDialog) progressDialog).setNegativeListener(cancelListener);
            // The mail job outlives the activity in its ViewModel: cancel and the result reach it again.
            emailViewModel = new ViewModelProvider(this, new MailViewModelFactory()).get(MailViewModel.class);
            emailViewModel.result.observe(this, emailObserver);
        }

        final androidx.fragment.app.DialogFragment ratingDialog = (androidx.fragment.app.DialogFragment) manager.findFragmentByTag("DIALOG_RATING");
        if (ratingDialog != null) {
            ((RatingDialog) ratingDialog).setNeutralListener(showEmailListener);
        }
    }
    /**
     * Looks the views up by id on every call; it runs from onStart and again from
     * onConfigurationChanged.
     */
    private void setupMenuClicks()
    {
        findViewById(R.id.free_desc).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MarketLauncher.openMarketPage(MainActivity.this);
            }
        });
        findViewById(R.id.ic_menu_help).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, FirstOOBEActivity.class));
            }
        });
        findViewById(R.id.ic_menu_setting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, PreferenceViewActivity.class));
            }
        });
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        log.trace("");
        // requestStop stops video now if the service is bound; otherwise it marks the stop as
        // pending for onServiceConnected.
        serviceConnection.requestStop();
        finish();
    }
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        setupMenuClicks();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log.trace("");


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            View decorView = window.getDecorView();
            int uiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

            decorView.setSystemUiVisibility(uiVisibility);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        setContentView(R.layout.main_layout);


        restoreDialogListeners(savedInstanceState);

        // The handler must exist before onStart binds the service, because state callbacks post to
        // it.
        handler = new Handler(handlerCallback);

        final androidx.fragment.app.FragmentManager fragmentManager = getSupportFragmentManager();
        androidx.fragment.app.FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Reuses the standby fragment restored under TAG_STANDBY; only when none exists is a new
        // one added to the content container, which avoids stacking duplicates after recreation.
        standbyFragment = (WaitingFragment) fragmentManager.findFragmentByTag(TAG_STANDBY);
        if (standbyFragment == null) {
            standbyFragment = new WaitingFragment();
            transaction.add(R.id.content, standbyFragment, TAG_STANDBY);
        }
        transaction.show(standbyFragment);
        transaction.commit();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.addAction(ACTION_USB_STATE);
        // Paired with unregisterReceiver in onDestroy.
        registerReceiver(usbReceiver, intentFilter);


        TrackingConfig config = new TrackingConfig();
        config.setBrand(DeviceInfo.getBrand())
                .setModel(DeviceInfo.getSerialModelName())
                .setType(2);
        TrackingInitializer.initialize(config);



    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        log.trace("id:{}", id);
        final Dialog dialog;
        switch (id) {
            // This is the only id handled; any other id returns null.
            case DIALOG_PROGRESS_STOP:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setIndeterminate(true);
                progressDialog.setMessage(getString(R.string.progress));
                progressDialog.setCancelable(false);
                dialog = progressDialog;
                break;
            default:
                dialog = null;
                break;
        }
        return dialog;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        log.trace("");
        unregisterReceiver(usbReceiver);
    }

    @Override
    protected void onNewIntent(final android.content.Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so the next onServiceConnected reads the newest action.
        setIntent(intent);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Granted with the service bound refreshes the service and returns. Granted while
            // unbound falls through without a log entry. Denied logs a warning. An empty result
            // array, as for an interrupted request, does nothing.
            case PERMISSION_REQUEST_NOTIFICATIONS:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (appService != null) {
                        appService.refresh();
                        return;
                    }
                }

                if (grantResults.length > 0 &&
                        grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    log.warn("no permission POST_NOTIFICATIONS");
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppPreferences prefs = new AppPreferences(MainActivity.this);
        // Read on every resume so a setting changed elsewhere applies on return. JPEG is chosen when
        // the JPEG compatibility mode is on.
        if(prefs.isCompatibleModeJpeg()){
            AppJNI.initVideoType(AppJNI.TYPE_JPEG);
        } else{
            AppJNI.initVideoType(AppJNI.TYPE_H264);
        }
        // ADB_ENABLED is read with a default of 1, so a missing value counts as enabled. The
        // prompt appears only when ADB is off and developer settings are available; otherwise the
        // rating check runs instead, so the two dialogs never appear on the same resume.
        if(Settings.Secure.getInt(getContentResolver(), Settings.Global.ADB_ENABLED, 1) == 0 && UsbDebuggingDialog.isDevelopmentSettingsAvailable(getApplicationContext())) {
            UsbDebuggingDialog dialog = new UsbDebuggingDialog();
            dialog.show(getFragmentManager(), "DIALOG_USB");
        } else {
           showRatingDialogIfNeeded();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        setupMenuClicks();

        log.trace("");
        // On Android 13 and later the notification permission is requested on every start until it
        // is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {

                List<String> permissionsNeeded = new ArrayList<String>();
                //  Request the missing permissions
                permissionsNeeded.add(Manifest.permission.POST_NOTIFICATIONS);

                String[] permissions = permissionsNeeded.toArray(new String[0]);
                // Requesting the permission
                ActivityCompat.requestPermissions(this,
                        permissions,
                        PERMISSION_REQUEST_NOTIFICATIONS);
            }
        }

        final Intent serviceIntent = new Intent(this, AppService.class);
        // BIND_AUTO_CREATE creates the service if it is not already running; the binding is
        // released in onStop.
        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        log.trace("");
        try {
            if (appService != null) {
                appService.removeStateListener(serverStateListener);
            }
            // unbindService throws IllegalArgumentException when the connection is not bound; the
            // exception is caught and printed.
            unbindService(serviceConnection);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

}
