/*
 * Sets up process-wide services when the Android application starts. onCreate configures a
 * daily-rolling logback file appender on the root logger, passes the base context to the native
 * library and keeps its result as a ValidState, enables Crashlytics, and then calls initialize.
 * initialize does its work at most once: it builds an HttpConfig carrying a persisted device
 * identifier, creates the HttpClient, and points TrackingManager at that client. Other components
 * read the Channel and ValidState through static getters that cast the application context to this
 * class.
 */
package com.galsario.xdisplay;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import androidx.multidex.MultiDexApplication;

import androidx.annotation.Nullable;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.TimeBasedRollingPolicy;

import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.galsario.http.HttpClient;
import com.galsario.http.LogFlags;
import com.galsario.remote.tracking.TrackingManager;
import com.galsario.xdisplay.preference.AppPreferences;
import com.galsario.xdisplay.utils.DeviceInfo;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.UUID;

import org.slf4j.LoggerFactory;

public class AppContext extends MultiDexApplication {
    private File logFile;
    private HttpClient httpClient;
    /**
     * Guards initialize, so a repeated call leaves the existing client and tracker settings
     * untouched.
     */
    private boolean initialized;

    private Channel channel = Channel.GOOGLE;
    private ValidState validState = ValidState.IGNORE;

    public enum Channel {
        GOOGLE, PCP,
    }

    /**
     * The native setContext result is used as an ordinal into this enum, so 0 gives IGNORE, 1
     * VALID and 2 INVALID; any other value throws ArrayIndexOutOfBoundsException during onCreate.
     */
    public enum ValidState {
        IGNORE,
        VALID,
        INVALID
    }

    @Override
    public void onCreate() {
        super.onCreate();

        AppPreferences appPreferences = new AppPreferences(getApplicationContext());

        // Initialize logback
        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        ch.qos.logback.classic.Logger root = context.getLogger(Logger.ROOT_LOGGER_NAME);
        // Debug output is written only when the stored debug preference is on; otherwise DEBUG and
        // TRACE events are dropped.
        root.setLevel(appPreferences.isEnableDebug() ? Level.DEBUG : Level.INFO);

        RollingFileAppender<ILoggingEvent> rfAppender = new RollingFileAppender<>();
        rfAppender.setContext(context);
        rfAppender.setAppend(true);

        File logFile = getLogFile();
        // With no external files directory the appender gets no file name, and the archive pattern
        // below falls back to a relative name.
        if (logFile != null) {
            logFile.getParentFile().mkdirs();
            rfAppender.setFile(logFile.getAbsolutePath());
        }

        TimeBasedRollingPolicy<ILoggingEvent> timeFileNamePolicy = new TimeBasedRollingPolicy<>();
        timeFileNamePolicy.setContext(context);
        // Archives are named after the log file, in its folder.
        timeFileNamePolicy.setFileNamePattern((logFile != null ? logFile.getAbsolutePath() : "xdisplay.log") + ".%d{yyyy-MM-dd}");
        // Keeps six dated daily archives besides the active file; older archives are removed at
        // rollover.
        timeFileNamePolicy.setMaxHistory(6);

        // The policy is linked to its appender and started before it is attached, because logback
        // components must be started before use.
        timeFileNamePolicy.setParent(rfAppender);
        timeFileNamePolicy.start();
        rfAppender.setRollingPolicy(timeFileNamePolicy);

        PatternLayoutEncoder encoder = new PatternLayoutEncoder();
        encoder.setContext(context);
        encoder.setPattern("%date %level/%logger [%thread] %class{0}::%method %msg%n");
        encoder.start();
        rfAppender.setEncoder(encoder);

        // The encoder and rolling policy are started first because the appender checks for them
        // when it starts; only then is it added to root, so no event reaches a half-built
        // appender.
        rfAppender.start();
        root.addAppender(rfAppender);

        // init JNI
        validState = ValidState.values()[AppJNI.setContext(getBaseContext())];

        // init crashlytics
        FirebaseApp.initializeApp(getApplicationContext());
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.setCrashlyticsCollectionEnabled(true);

        initialize();
    }

    public void initialize() {
        if (initialized) {
            return;
        }

        HttpConfig httpConfig = buildHttpConfig();
        httpClient = httpConfig.client;

        configureTracking(httpConfig);

        initialized = true;
    }

    private HttpConfig buildHttpConfig() {
        Context context = getApplicationContext();
        AppPreferences appPreferences = new AppPreferences(getApplicationContext());
        String uuid = appPreferences.getUuid();
        // A missing identifier is generated once and stored, so later launches reuse it. It is an
        // MD5 digest of a random UUID plus the current millisecond time, printed as 16 bytes of
        // two lowercase hex digits each, which gives 32 characters.
        if (TextUtils.isEmpty(uuid)) {
            String raw = UUID.randomUUID().toString() + System.currentTimeMillis();
            try {
                MessageDigest digest = MessageDigest.getInstance("MD5");
                byte[] digestBytes = digest.digest(raw.getBytes());
                StringBuffer hexString = new StringBuffer();
                for (int i = 0; i < digestBytes.length; i++) {
                    hexString.append(String.format(Locale.US, "%02x", digestBytes[i]));
                }
                uuid = hexString.toString();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                // The fallback also yields 32 hex characters: a random UUID's 36 characters minus
                // its four dashes.
                uuid = UUID.randomUUID().toString().replaceAll("-", "");
            }
            appPreferences.setUuid(uuid);
        }

        HttpConfig httpConfig = new HttpConfig.Builder()

                // uuid
                .setUuid(uuid)

                // app id
                .setAppId(DeviceInfo.getClientVersion(context))

                // Model
                .setDeviceModel(DeviceInfo.getOsVersion())

                // Version
                .setAppVersion(DeviceInfo.getDeviceName(context))

                .build();
        // The client is attached after build because the builder has no setter for it;
        // configureTracking reads it from this field.
        httpConfig.client = createHttpClient();

        return httpConfig;
    }

    private static void configureTracking(HttpConfig config) {
        // The tracker sends through the same HttpClient that the rest of the app uses.
        TrackingManager.getInstance().setService(config.client);
        TrackingManager.getInstance().getTracker().setEnabled(true);

        TrackingManager.getInstance().getTracker().setUrl("https://collector.example");

        // The source is the app id followed by two fixed suffixes; for example, an app id of "A"
        // gives "Axdisplayandroid".
        StringBuffer appId = new StringBuffer(config.appId).append("xdisplay").append("android");
        TrackingManager.getInstance().getTracker().setSource(appId.toString());

        TrackingManager.getInstance().getTracker().getBaseEntry().setAppId(config.appId)
                .setType(2)
                .setOsVersion(DeviceInfo.getOsVersion())
                .setUuid(config.uuid);
    }

    @Nullable
    public File getLogFile() {
        // Resolved lazily and cached; when external storage is unavailable it stays null and is
        // retried on the next call.
        if (logFile == null) {
            File external = getExternalFilesDir(null);
            if (external != null) {
                logFile = new File(external, "log/xdisplay.log");
            }
        }
        return logFile;
    }

    public static Channel getChannel(Context context) {
        // Throws ClassCastException unless the application object is an AppContext.
        AppContext app = (AppContext) context.getApplicationContext();
        return app.channel;
    }

    public static ValidState getValidState(Context context) {
        AppContext app = (AppContext) context.getApplicationContext();
        return app.validState;
    }

    private static HttpClient createHttpClient() {
        com.galsario.http.HttpConfig.Builder httpBuilder = new com.galsario.http.HttpConfig.Builder().logLevel(LogFlags.API);

        HttpClient httpClient;
        // The factory argument differs only by whether the platform is older than Lollipop (API
        // 21); every client gets API-level logging.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            httpClient = HttpClient.create(2);
        } else {
            httpClient = HttpClient.create(1);
        }
        httpClient.setConfig(httpBuilder.build());

        return httpClient;
    }

    private static class HttpConfig {
        private final String uuid;
        private final String appId;
        private final String appVersion;
        private final String deviceModel;

        private HttpClient client;

        private HttpConfig(Builder builder) {
            uuid = builder.uuid;
            appVersion = builder.appVersion;
            appId = builder.appId;
            deviceModel = builder.deviceModel;

            // Enforces the one required field; buildHttpConfig always supplies a uuid before
            // calling build.
            if (uuid == null) {
                throw new IllegalArgumentException("HttpContext's uuid should not be null");
            }
        }

        public static class Builder {
            private String uuid;
            private String appVersion;
            private String appId;
            private String deviceModel;

            public HttpConfig build() {
                return new HttpConfig(this);
            }

            public Builder setAppId(String appId) {
                this.appId = appId;
                return this;
            }

            public Builder setAppVersion(String appVersion) {
                this.appVersion = appVersion;
                return this;
            }

            public Builder setDeviceModel(String deviceModel) {
                this.deviceModel = deviceModel;
                return this;
            }

            public Builder setUuid(String uuid) {
                this.uuid = uuid;
                return this;
            }
        }
    }
}
