/*
 * Builds a support email and hands it to MailSender for sending through a chooser. sendLogMail
 * fills in a default subject from the app name and can put the device and version details from
 * buildDefaultBody before the caller's text. When the caller's text is empty, those details become
 * the whole body. A file is attached under a provider authority derived from the package name. Any
 * exception is logged and shown as a long toast instead of reaching the caller.
 */
package com.galsario.xdisplay;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import com.galsario.utils.mail.MailSender;
import com.galsario.xdisplay.wired.free.R;

import java.io.File;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogMailer {
    private static final Logger log = LoggerFactory.getLogger("ST-Main");

    public static void sendLogMail(Activity activity, String body, boolean withDeviceInfo, String subject, File attachment)
    {
		try {
			String appName = activity.getString(R.string.app_name);
			// A null or empty subject becomes the contact_mail_title format filled with the app
			// name.
			if (TextUtils.isEmpty(subject)) {
				subject = String.format(activity.getResources().getString(R.string.contact_mail_title), appName);
			}
			// Device details are added only to a non-empty body, separated from it by a blank
			// line.
			if (!TextUtils.isEmpty(body) && withDeviceInfo) {
				String deviceInfo = buildDefaultBody(activity) + "\n\n";
				body = deviceInfo + body;
			} else if (TextUtils.isEmpty(body)) {
				body = "";
			}
			// An empty body always becomes the default details, even when withDeviceInfo is false.
			String content = TextUtils.isEmpty(body) ? buildDefaultBody(activity) : body;

			MailSender.MailSenderBuilder builder = new MailSender.MailSenderBuilder(activity)
				.setTo(activity.getString(R.string.email_address))
				.setBody(content)
				.setChooserTitle(activity.getString(R.string.send_log_text))
				.setSubject(subject);
			// The file is attached only if it exists and is a regular file, so a directory or
			// missing path is silently skipped.
			if (attachment != null && attachment.exists() && attachment.isFile()) {
				// The authority passed is the package name plus ".provider".
				builder.setAttachment(attachment, activity.getApplicationInfo().packageName + ".provider");
			}
			builder.build().send();
		} catch (Exception e) {
			log.error("send email Exception\n", e);
			Toast.makeText(activity, R.string.app_not_avaliable, Toast.LENGTH_LONG).show();
		}
	}

	// Default mail body with app version and device details
	private static String buildDefaultBody(Context context) {
		// The result is a greeting, the OS and version prompts, a description prompt, then a
		// dashed block with the app version, device, language and country, one per line.
		String body = context.getString(R.string.contact_mail_default_body) + "\n";
		body = body + context.getString(R.string.contact_mail_default_body_streamer_os);
		body = body + "\n";
		body = body + context.getString(R.string.contact_mail_default_body_streamer_version);
		body = body + "\n\n\n";
		body = body + context.getString(R.string.contact_mail_default_body_description);
		body = body + "\n\n\n";
		body = body + "----------------------------------------------";
		body = body + "\n";
		// This placeholder stays in the body when the package lookup fails.
		String clientVersion = "*e.g. ExampleApp  v*.*.*.*";
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
			// For example, versionName "1.2.3" and versionCode 45 give "<app name> v1.2.3 r45".
			clientVersion = String.format("%1$s v%2$s r%3$s", context.getString(R.string.app_name), packageInfo.versionName,
					packageInfo.versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			// keep the placeholder version
		}
		body = body + String.format(context.getString(R.string.contact_mail_default_body_client_version), clientVersion);
		body = body + "\n";
		// The string takes the form "MANUFACTURER MODEL/RELEASE PRODUCT (DEVICE - HARDWARE)".
		String device = Build.MANUFACTURER + " " + Build.MODEL + "/" + Build.VERSION.RELEASE + " " + Build.PRODUCT + " ("
				+ Build.DEVICE + " - " + Build.HARDWARE + ")";
		body = body + String.format(context.getString(R.string.contact_mail_default_body_client_device), device);
		body = body + "\n";
		body = body + String.format(context.getString(R.string.contact_mail_default_body_language),
				Locale.getDefault().getLanguage());
		body = body + "\n";
		// The country comes from the resources' configuration locale, while the language above
		// comes from Locale.getDefault(), so the two can come from different locales.
		String displayCountry = context.getResources().getConfiguration().locale.getDisplayCountry();
		body = body + String.format(context.getString(R.string.contact_mail_default_body_location), displayCountry);
		body = body + "\n";
		body = body + "----------------------------------------------";
		return body + "\n";
	}
}
