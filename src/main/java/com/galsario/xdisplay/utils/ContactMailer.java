/*
 * Builds and launches a feedback email to the contact address from resources. The subject carries
 * the current date, the body describes the device, locale and versions, and the app's log file is
 * attached when it exists. sendFeedbackEmail first tries a send intent typed as an email message,
 * falls back to a mailto send-to intent if that attempt throws, and shows a toast if both fail.
 */
package com.galsario.xdisplay.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.galsario.xdisplay.AppContext;
import com.galsario.xdisplay.wired.free.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContactMailer {
    private final Logger LOG = LoggerFactory.getLogger("ST-XDisplay");

    private final Context context;

    public ContactMailer(Context context) {
        this.context = context;
    }

    private String getContactAddress() {
        return context.getString(R.string.contact_mail_address);
    }

    /**
     * Each resource template is filled with String.format, so those string resources must hold a
     * placeholder wherever a value is passed; the client and streamer versions are fixed literals
     * here.
     */
    private String buildMailBody() {

        StringBuilder builder = new StringBuilder();

        builder.append(context.getString(R.string.contact_mail_default_body));
        builder.append("\n\n");

        String clientDevice = String.format("%1$s %2$s/%3$s",
                Build.MANUFACTURER,
                Build.MODEL,
                Build.VERSION.RELEASE
        );

        builder.append(String.format(context.getString(R.string.contact_mail_default_body_client_device), clientDevice));
        builder.append("\n");

        builder.append(String.format("[Locale]: %1$s-%2$s\n", Locale.getDefault().getLanguage(), Locale.getDefault().getCountry()));
        builder.append("\n");

        builder.append(String.format(context.getString(R.string.contact_mail_default_body_client_version), "armGoogleFree 1.1.0.3"));
        builder.append("\n");

        builder.append(context.getString(R.string.contact_mail_default_body_streamer_os));
        builder.append("\n");

        builder.append(String.format(context.getString(R.string.contact_mail_default_body_streamer_version), "v1.1.1.4"));
        builder.append("\n");

        builder.append("\n");
        builder.append(context.getString(R.string.contact_mail_default_body_description));
        builder.append("\n");

        return builder.toString();
    }

    private Intent buildMailIntent(String action) {
        if (TextUtils.isEmpty(action))
            throw new IllegalArgumentException("Must provide valid action");

        // The date pattern comes from resources but is formatted with Locale.US, so the subject's
        // digits and month names do not follow the device language.
        String timeSign = new SimpleDateFormat(context.getString(R.string.contact_mail_date_format), Locale.US).format(new Date());

        Intent email = new Intent(action);
        email.putExtra(Intent.EXTRA_EMAIL, new String[]{getContactAddress()});
        email.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.contact_mail_subject, timeSign));
        email.putExtra(Intent.EXTRA_TEXT, buildMailBody());

        // Requires the application object to be an AppContext; otherwise the cast throws, and
        // sendFeedbackEmail treats that as a failed attempt.
        AppContext appContext = (AppContext) context.getApplicationContext();
        File file = appContext.getLogFile();

        if (file != null && file.exists()) {
            // FileProvider.getUriForFile throws IllegalArgumentException unless a provider
            // registered under this authority covers the log file's location.
            String authority = context.getPackageName() + ".provider";
            Uri uri = FileProvider.getUriForFile(context, authority, file);

            email.putExtra(Intent.EXTRA_STREAM, uri);
        }

        email.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

        return email;
    }

    public boolean sendFeedbackEmail() {
        boolean result = false;

        try {
            Intent sendIntent = buildMailIntent(Intent.ACTION_SEND);

            sendIntent.setType("message/rfc822");
            List<ResolveInfo> activities = context.getPackageManager().queryIntentActivities(sendIntent, 0);

            // With exactly one matching app the intent starts directly; with none, startActivity
            // throws and control moves to the mailto fallback.
            if (activities.size() > 1) {
                sendIntent = Intent.createChooser(sendIntent, context.getString(R.string.contact_chooser_title));
            }

            context.startActivity(sendIntent);
            result = true;
        } catch (Exception ex) {
            LOG.warn("Failed to send email by ACTION_SEND <{}>", ex.toString());
            try {
                Intent sendIntent = buildMailIntent(Intent.ACTION_SENDTO);
                // The mailto data carries the address, so only apps that handle mailto URIs match,
                // unlike the typed send attempt above.
                sendIntent.setData(Uri.parse("mailto:" + getContactAddress()));
                context.startActivity(sendIntent);
                result = true;
            } catch (Exception ex2) {
                LOG.warn("Failed to send email by ACTION_SENDTO <{}>", ex2.toString());
            }
        }

        if (!result)
            Toast.makeText(context, R.string.contact_mail_failed, Toast.LENGTH_LONG).show();

        return result;
    }
}
